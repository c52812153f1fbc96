/*
 * Hosts the app's bottom-bar navigation, where a RadioGroup of eight buttons drives a TabHost
 * whose tabs each run a separate activity. onCreate builds the shared video player WebView, styles
 * and shrinks the buttons, and registers the tabs under string tags. It then picks the me or login
 * button from the stored profile_openid. onCheckedChanged maps a checked button id to one of those
 * tags, so the tags in both places must match. A receiver registered in onCreate and removed in
 * onDestroy reacts to login and logout broadcasts through doChangeTab, which re-reads
 * profile_openid before switching tabs.
 */
package com.ixtavan.sp2;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * getTabHost works only because activity_main supplies the TabHost layout that TabActivity
 * expects; the radio buttons, not the tab indicators, are what the user taps to switch tabs.
 */
public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Each Intent starts the activity shown as one tab's content; the fields are set once in
     * onCreate.
     */
    private Intent iHome, iNews, iLive, iMe, iLogin, iTrending, iSearch, iInteract;
    private TabHost tabhost;
    private RadioGroup mainTab;
    private RadioButton radio_home, radio_news, radio_me, radio_login, radio_trending, radio_search, radio_interact, radio_live;
    private Typeface mTypeface;
    private CommandReceiver cmdReceiver;
    private IntentFilter intentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws,
        // so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // The video player's view: each page's playerReady loads into it, VideoPlayerActivity shows it.
        Constants.mVPView = getLayoutInflater().inflate(R.layout.video_player, null);
        WebView vpwebview = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
        // JavaScript is switched on and the user agent is set through Constants before any page
        // loads into this shared player view.
        vpwebview.getSettings().setJavaScriptEnabled(true);
        Constants.setWebViewUserAgentString(vpwebview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to another app.
        vpwebview.setWebViewClient(new WebViewClient());

        // The font is loaded from assets once and shared by all eight buttons below.
        mTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/yahei.ttf");

        mainTab = (RadioGroup) findViewById(R.id.main_tab);
        mainTab.setOnCheckedChangeListener(this);

        tabhost = getTabHost();
        radio_home = (RadioButton) findViewById(R.id.radio_home);
        radio_news = (RadioButton) findViewById(R.id.radio_news);
        radio_me = (RadioButton) findViewById(R.id.radio_me);
        radio_login = (RadioButton) findViewById(R.id.radio_login);
        radio_trending = (RadioButton) findViewById(R.id.radio_trending);
        radio_search = (RadioButton) findViewById(R.id.radio_search);
        radio_interact = (RadioButton) findViewById(R.id.radio_interact);
        radio_live = (RadioButton) findViewById(R.id.radio_live);

        radio_home.setTypeface(mTypeface);
        radio_news.setTypeface(mTypeface);
        radio_me.setTypeface(mTypeface);
        radio_login.setTypeface(mTypeface);
        radio_trending.setTypeface(mTypeface);
        radio_search.setTypeface(mTypeface);
        radio_interact.setTypeface(mTypeface);
        radio_live.setTypeface(mTypeface);

        //圖標尺寸縮小
        Drawable[] drawables1 = radio_home.getCompoundDrawables();

        // Index 1 is the top drawable, and the code relies on every button having one, or this
        // dereference fails. The right and bottom edges become half the width and height, so
        // bounds of (0, 0, 96, 96) become (0, 0, 48, 48).
        drawables1[1].setBounds(
                drawables1[1].getBounds().left,
                drawables1[1].getBounds().top,
                drawables1[1].getBounds().width()/2,
                drawables1[1].getBounds().height()/2);
        // setCompoundDrawables keeps the bounds just set, so it must come after setBounds; the
        // intrinsic-bounds variant would restore the full size.
        radio_home.setCompoundDrawables(
                drawables1[0], drawables1[1], drawables1[2], drawables1[3]);

        Drawable[] drawables2 = radio_news.getCompoundDrawables();

        drawables2[1].setBounds(
                drawables2[1].getBounds().left,
                drawables2[1].getBounds().top,
                drawables2[1].getBounds().width()/2,
                drawables2[1].getBounds().height()/2);
        radio_news.setCompoundDrawables(
                drawables2[0], drawables2[1], drawables2[2], drawables2[3]);

        Drawable[] drawables3 = radio_me.getCompoundDrawables();

        drawables3[1].setBounds(
                drawables3[1].getBounds().left,
                drawables3[1].getBounds().top,
                drawables3[1].getBounds().width()/2,
                drawables3[1].getBounds().height()/2);
        radio_me.setCompoundDrawables(
                drawables3[0], drawables3[1], drawables3[2], drawables3[3]);

        Drawable[] drawables4 = radio_login.getCompoundDrawables();

        drawables4[1].setBounds(
                drawables4[1].getBounds().left,
                drawables4[1].getBounds().top,
                drawables4[1].getBounds().width()/2,
                drawables4[1].getBounds().height()/2);
        radio_login.setCompoundDrawables(
                drawables4[0], drawables4[1], drawables4[2], drawables4[3]);

        Drawable[] drawables5 = radio_trending.getCompoundDrawables();

        drawables5[1].setBounds(
                drawables5[1].getBounds().left,
                drawables5[1].getBounds().top,
                drawables5[1].getBounds().width()/2,
                drawables5[1].getBounds().height()/2);
        radio_trending.setCompoundDrawables(
                drawables5[0], drawables5[1], drawables5[2], drawables5[3]);

        Drawable[] drawables6 = radio_search.getCompoundDrawables();

        drawables6[1].setBounds(
                drawables6[1].getBounds().left,
                drawables6[1].getBounds().top,
                drawables6[1].getBounds().width()/2,
                drawables6[1].getBounds().height()/2);
        radio_search.setCompoundDrawables(
                drawables6[0], drawables6[1], drawables6[2], drawables6[3]);

        Drawable[] drawables7 = radio_interact.getCompoundDrawables();

        drawables7[1].setBounds(
                drawables7[1].getBounds().left,
                drawables7[1].getBounds().top,
                drawables7[1].getBounds().width()/2,
                drawables7[1].getBounds().height()/2);
        radio_interact.setCompoundDrawables(
                drawables7[0], drawables7[1], drawables7[2], drawables7[3]);

        Drawable[] drawables8 = radio_live.getCompoundDrawables();

        drawables8[1].setBounds(
                drawables8[1].getBounds().left,
                drawables8[1].getBounds().top,
                drawables8[1].getBounds().width()/2,
                drawables8[1].getBounds().height()/2);
        radio_live.setCompoundDrawables(
                drawables8[0], drawables8[1], drawables8[2], drawables8[3]);

        iHome = new Intent(this, HomeActivity.class);
        // Tabs get index numbers in the order they are added, so home is index 0. The tag string
        // here is what onCheckedChanged looks up.
        tabhost.addTab(tabhost.newTabSpec("iHome").setIndicator(getResources().getString(R.string.homepage), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_home_btn, null)).setContent(iHome));

        iNews = new Intent(this, NewsActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iNews").setIndicator(getResources().getString(R.string.news), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_news_btn, null)).setContent(iNews));

        iMe = new Intent(this, MeLocalActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iMe").setIndicator(getResources().getString(R.string.me), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_me_btn, null)).setContent(iMe));
        iLogin = new Intent(this, LoginActivity2.class);
        // The me and login tabs are both always added and share an icon; only the visibility of
        // their radio buttons decides which one the user can reach.
        tabhost.addTab(tabhost.newTabSpec("iLogin").setIndicator(getResources().getString(R.string.login), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_me_btn, null)).setContent(iLogin));

        String openId = SharedPrefHelper.getString(getApplicationContext(), "profile_openid");
        // A missing or empty openid counts as logged out, so the login button replaces the me
        // button.
        if(openId == null || openId.equals("")){
            radio_me.setVisibility(View.GONE);
            radio_login.setVisibility(View.VISIBLE);
        }else{
            radio_me.setVisibility(View.VISIBLE);
            radio_login.setVisibility(View.GONE);
        }

        iTrending = new Intent(this, TrendingActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iTrending").setIndicator(getResources().getString(R.string.vip), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_trending_btn, null)).setContent(iTrending));

        iSearch = new Intent(this, SearchActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iSearch").setIndicator(getResources().getString(R.string.search), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_search_btn, null)).setContent(iSearch));

        iInteract = new Intent(this, InteractActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iInteract").setIndicator(getResources().getString(R.string.interact), ResourcesCompat.getDrawable(getResources(), R.drawable.tab_hudong_btn, null)).setContent(iInteract));

        iLive = new Intent(this, LiveActivity.class);
        tabhost.addTab(tabhost.newTabSpec("iLive").setIndicator(getResources().getString(R.string.live), ResourcesCompat.getDrawable(getResources(),R.drawable.tab_zhibo_btn, null)).setContent(iLive));

        // The news button is shown whatever the login state.
        radio_news.setVisibility(View.VISIBLE);

        // Showing index 0 matches the home button. Checking it also fires onCheckedChanged, which
        // selects iHome again without harm.
        tabhost.setCurrentTab(0);
        radio_home.setChecked(true);

        cmdReceiver = new CommandReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.wechat.login");
        intentFilter.addAction("android.intent.weibo.login");
        intentFilter.addAction("android.intent.8sianmedia.login");
        intentFilter.addAction("android.intent.facebook.login");
        intentFilter.addAction("android.intent.google.login");
        intentFilter.addAction("android.intent.logout");
        // With a permission given, only senders holding Constants.LOGIN_PERMISSION can reach the
        // receiver. A null handler runs onReceive on the main thread, so it can touch the views
        // directly.
        this.registerReceiver(cmdReceiver, intentFilter, Constants.LOGIN_PERMISSION, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids that match no case are ignored and the current tab stays.
        switch (checkedId) {
            case R.id.radio_home:
                tabhost.setCurrentTabByTag("iHome");
                break;
            case R.id.radio_news:
                tabhost.setCurrentTabByTag("iNews");
                break;
            case R.id.radio_trending:
                tabhost.setCurrentTabByTag("iTrending");
                break;
            case R.id.radio_interact:
                tabhost.setCurrentTabByTag("iInteract");
                break;
            case R.id.radio_live:
                tabhost.setCurrentTabByTag("iLive");
                break;
            case R.id.radio_me:
                tabhost.setCurrentTabByTag("iMe");
                break;
            case R.id.radio_login:
                tabhost.setCurrentTabByTag("iLogin");
                break;
            case R.id.radio_search:
                tabhost.setCurrentTabByTag("iSearch");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration in onCreate; dropping it would leave the receiver
        // registered after the activity is gone.
        this.unregisterReceiver(cmdReceiver);
        super.onDestroy();
    }

    // Switches between the "me" and "login" tabs on login and logout broadcasts
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive");
            if (intent != null) {
                // All five login actions lead to the same call. Any other action, or a null
                // intent, changes nothing.
                if (intent.getAction().equals("android.intent.wechat.login")) {
                    doChangeTab(true);
                } else if (intent.getAction().equals("android.intent.weibo.login")) {
                    doChangeTab(true);
                } else if (intent.getAction().equals("android.intent.8sianmedia.login")) {
                    doChangeTab(true);
                } else if (intent.getAction().equals("android.intent.facebook.login")) {
                    doChangeTab(true);
                } else if (intent.getAction().equals("android.intent.google.login")) {
                    doChangeTab(true);
                } else if (intent.getAction().equals("android.intent.logout")) {
                    // Logout always sends the user to the login tab.
                    doChangeTab(false);
                }
            }
        }
    }

    /**
     * The logined flag alone does not decide the tab: a login broadcast still ends on the login
     * tab unless a non-empty openid has been stored.
     */
    private void doChangeTab(boolean logined) {
        String openId = SharedPrefHelper.getString(getApplicationContext(), "profile_openid");
        // If a login broadcast arrives before profile_openid is saved, this falls to the else
        // branch and shows the login tab.
        if (logined && (openId != null && !openId.equals(""))) {
            radio_me.setVisibility(View.VISIBLE);
            radio_login.setVisibility(View.GONE);
            // The tab is switched directly because setChecked does not fire the group listener
            // when the button is already checked. Calling setChecked afterwards keeps the radio
            // state in step, and any listener call it causes selects the same tag again.
            onCheckedChanged(mainTab, R.id.radio_me);
            radio_me.setChecked(true);
        } else {
            // Hiding me and showing login mirrors the logged-out branch in onCreate.
            radio_me.setVisibility(View.GONE);
            radio_login.setVisibility(View.VISIBLE);
            onCheckedChanged(mainTab, R.id.radio_login);
            radio_login.setChecked(true);
        }
    }
}
