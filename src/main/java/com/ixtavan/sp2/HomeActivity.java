/*
 * Shows a swipeable horizontal menu in which each page holds a WebView, and connects the selected
 * page's WebView to the activity's fields and settings. It also routes page-to-native calls
 * (share, video, live stream, player ready) through a JavaScript bridge into other activities.
 * Menu names, page views and URLs live in static lists on Constants. initView rebuilds the pages,
 * and it runs again whenever a broadcast with the header-menu action arrives. MenuAdapter's
 * getContentViews and onPageChanged reassign mWebView, mSwipeRefreshLayout and
 * customViewContainer, so most other methods act on whichever page was bound last. A floating
 * player window, tracked by mIsFloatViewShow, is removed on page start, page change, back key and
 * destroy.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ixtavan.sp2.HorizontalScrollMenu.BaseAdapter;
import com.ixtavan.sp2.HorizontalScrollMenu.HorizontalScrollMenu;
import com.kaltura.playersdk.PlayerViewController;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity implements View.OnClickListener {
    /**
     * Written by the bridge's onVideoClick and read later inside a posted runnable, so a second
     * click before that runnable runs replaces the URL that gets sent.
     */
    private String mVideoURL;
    private WebView mWebView;

    /**
     * Non-null only while the share popup is showing, because the dismiss listener clears it;
     * onClick dismisses it without a null check, so its cases rely on the popup being up.
     */
    private SharePopupWindow mPopWindow;
    /**
     * Shared by every bridge method as the second hop onto the main loop after runOnUiThread.
     */
    private static Handler handler = new Handler();

    private LinearLayout mFloatLayout;
    private WindowManager wm;
    /**
     * Portrait layout for the floating window; onConfigurationChanged and onKeyDown restore it
     * when leaving landscape.
     */
    private WindowManager.LayoutParams wmParams;
    private PlayerViewController mPlayerView;
    private String mserverURL;
    private String muiConfId;
    private String mpartnerId;
    private String mentryId;
    private Boolean mIsFullScreen = false;
    private String mCookies = null;
    private float mcurrentPlaybackTime = 0;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always finds more than 2000 ms elapsed and only shows the toast.
     */
    private long mExitTime = 0;
    /**
     * Gates every teardown of the floating window, so wm.removeView is only attempted while this
     * is true.
     */
    private boolean mIsFloatViewShow = false;
    private int mgbheight = 0;
    private int mPlayerHeight = 0;
    private int mPlayerWidth = 0;
    private String mKs;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private CommandReceiver cmdReceiver;
    private IntentFilter intentFilter;

    private HorizontalScrollMenu mhsm_container;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Counts a fling when the travel along one axis exceeds 100 px and the speed on that axis
     * exceeds 800. For example, x from 300 to 150 with velocityX -1000 gives x1 - x2 = 150 and
     * |velocityX| = 1000, so it is a left fling.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            float x1, x2, y1, y2;
            boolean isFling = false;
            // Either event may be null, and treating that as no fling avoids dereferencing it
            // below.
            if ((e1 == null || e2 == null)) {
                return isFling;
            }
            // 如果有多个触点则返回
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return isFling;
            }

            // Any exception is swallowed, and the method returns whatever isFling held at that
            // point.
            try {
                x1 = e1.getX();
                x2 = e2.getX();
                y1 = e1.getY();
                y2 = e2.getY();
                // 左
                if (x1 - x2 > 100 && Math.abs(velocityX) > 800) {
                    isFling = true;
                } else if (x2 - x1 > 100 && Math.abs(velocityX) > 800) {
                    isFling = true;
                } else if (y1 - y2 > 100 && Math.abs(velocityY) > 800) {
                    isFling = true;
                } else if (y2 - y1 > 100 && Math.abs(velocityY) > 800) {
                    isFling = true;
                }
            } catch (Exception e) {


            }
            return isFling;
        }

    }


    /**
     * The height is fixed at 300 px and the popup is placed so its bottom edge meets the parent's
     * top; a parent at screen y 1500 puts the popup's top at 1200.
     */
    private void showPopupWindow(View parent) {
        int[] location = new int[2];

        mPopWindow = new SharePopupWindow(HomeActivity.this, this);
        getWindow().findViewById(android.R.id.content);
        int rootHeight = 300;
        mPopWindow.setHeight(rootHeight);

        parent.getLocationOnScreen(location);

        mPopWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                location[0], location[1] - mPopWindow.getHeight());
        // Clearing the field on dismiss lets the next call build a fresh popup.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                mPopWindow = null;
            }
        });

    }
    /**
     * Starts a service through an implicit intent whose action is the package name and whose
     * "param" extra is "onSimulateBack"; the receiving service must declare that action.
     */
    private void onSimulateBack() {
        //simulate back press 
        Intent i  = new Intent(getPackageName());
        Bundle b = new Bundle();
        b.putString("param", "onSimulateBack");
        i.putExtras(b);
        // Limiting the intent to this package lets startService accept an implicit intent, which
        // Android 5.0 and later otherwise reject.
        i.setPackage(getPackageName());
        startService(i);
    }
    // implement the OnClickListener
    @Override
    public void onClick(View v) {
        // Each share case first dismisses the popup, then passes the current page's title and URL
        // on. The two WeChat cases differ only in the scene value, 0 or 1, that they hand to
        // share2webchat.
        switch (v.getId()) {
        case R.id.ll_wechat:

            mPopWindow.dismiss();
            if (mWebView == null) {

                Toast.makeText(HomeActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
            } else {
                share2webchat(0, mWebView.getTitle(), mWebView.getUrl());

            }
            break;
        case R.id.ll_wechat_friend:

            mPopWindow.dismiss();
            if (mWebView == null) {

                Toast.makeText(HomeActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
            } else {
                share2webchat(1, mWebView.getTitle(), mWebView.getUrl());
            }
            break;

        case R.id.ll_sinaweibo:
            mPopWindow.dismiss();
            if (mWebView == null) {

                Toast.makeText(HomeActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
            } else {
                share2SinaWeibo(mWebView.getTitle(), mWebView.getUrl());
            }
            break;
        default:
            break;
        }

    }


    //webchat
    private void regToWx() {
        // The API object is created once and kept in Constants, so later calls reuse it even when
        // an earlier call returned before registration.
        if (Constants.api == null) {
            Constants.api = WXAPIFactory.createWXAPI(HomeActivity.this, "YOUR_WECHAT_APP_ID", true);
        }
        // Registration happens only after both the install check and the support check pass; on
        // either early return the object exists but is not registered.
        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(HomeActivity.this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // 将应用的appId注册到微信
        if (!Constants.api.isWXAppSupportAPI()) {
            Toast.makeText(HomeActivity.this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
            return;
        }
        Constants.api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * flag becomes req.scene unchanged (0 from ll_wechat, 1 from ll_wechat_friend). regToWx runs
     * first so the API object exists before the install check below.
     */
    private void share2webchat(int flag, String Title, String mallAddress) {
        regToWx();
        Logger.d("share2webchat=" + flag);
        if (Constants.api.isWXAppInstalled() == false) {
            Toast.makeText(HomeActivity.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = mallAddress;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = Title;
            // No separate description exists, so the page title fills both title and description.
            msg.description = Title;
            // The launcher icon is decoded on every share to serve as the message thumbnail.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds labels the request; two shares within the same
            // millisecond would carry the same label.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;

            Constants.api.sendReq(req);
        }

    }
    //weibo

    private void share2SinaWeibo(String Title, String mallAddress) {
        // WBShareActivity does the actual posting; it receives share type 1 together with the
        // title and URL under the keys "Title" and "URL".
        Intent intent = new Intent(HomeActivity.this, WBShareActivity.class);

        intent.putExtra("key_share_type", 1);


        intent.putExtra("Title", Title);

        intent.putExtra("URL", mallAddress);

        startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initView, because initView looks up hsm_container in it.
        setContentView(R.layout.activity_hsmfullscreen);

        initView();
        // Sensor portrait allows both portrait rotations; the custom-view and floating-player code
        // switch to landscape and back from here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        cmdReceiver = new CommandReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("mobile-api/get-header-menu-items/");
        // After this, each broadcast with this action rebuilds the menu pages through initView.
        registerReceiver(cmdReceiver, intentFilter);
    }
    /**
     * Rebuilds one inflated page per menu name and installs a new adapter. The adapter then binds
     * page 0's WebView, so a rebuild from the receiver replaces every earlier page view and its
     * loaded content.
     */
    public void initView() {

        mhsm_container = (HorizontalScrollMenu) findViewById(R.id.hsm_container);
        mhsm_container.setSwiped(true);// 设置可以滑动
        // One page per menu item, index-aligned with Constants.mNames, for the adapter to show.
        Constants.mViews.clear();
        for (int i = 0; i < Constants.mNames.size(); i++)
            Constants.mViews.add(getLayoutInflater().inflate(R.layout.hsm_page, null));
        MenuAdapter adapter = new MenuAdapter();
        mhsm_container.setAdapter(adapter);

    }

    /**
     * Saved from onShowCustomView and called on hide, so the WebView learns that full-screen
     * content has ended.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private FrameLayout customViewContainer;


    private myWebChromeClient mWebChromeClient;

    private View mCustomView;

    /**
     * A non-null mCustomView is the only marker that full-screen web content is showing; back
     * handling and onDestroy check it first.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }


    /**
     * Shows HTML full-screen video by hiding the current page's WebView, adding the video view to
     * that page's customViewContainer, and rotating to landscape; onHideCustomView reverses each
     * of these steps.
     */
    class myWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The older overload forwards here, which ignores the requested orientation and always
            // uses sensor landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view,CustomViewCallback callback) {
            // Rotation happens before the duplicate check, so a rejected second request still
            // switches to landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // Only one custom view is kept; signalling hidden at once makes the WebView drop
                // the newer one.
                callback.onCustomViewHidden();

                return;
            }

            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {

            // Inflated once per client instance and then reused for later videos.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            // Portrait is requested even when no custom view is showing, before the null check
            // returns.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            super.onHideCustomView();
            if (mCustomView == null)
                return;

            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // The WebView is told the view is gone before mCustomView is cleared, so inCustomView
            // stays true until teardown finishes.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
        }

    }

    /**
     * Going through the current client instance ensures hiding follows the same steps as a hide
     * started by the page.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }






    /**
     * Any broadcast with the header-menu action triggers a full rebuild of the menu pages.
     */
    private class CommandReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive");

            if (intent != null && intent.getAction().equals("mobile-api/get-header-menu-items/")) {
                initView();
            }
        }

    }




    /**
     * Configures whichever WebView and swipe layout the adapter has just bound. It runs each time
     * a page is bound, so the listeners, clients and bridge are installed again on that same
     * WebView every time.
     */
    private void doWebViewSetup() {
        assert mWebView != null;
        assert mSwipeRefreshLayout != null;
        WebSettings wSetting = mWebView.getSettings();
        wSetting.setJavaScriptEnabled(true);
        Constants.setWebViewUserAgentString(mWebView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // When offline, LOAD_CACHE_ELSE_NETWORK lets the refresh show the cached copy
                // rather than fail.
                if (Constants.isNetworkAvailable(HomeActivity.this)) {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                } else {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // Below KitKat, images stay off during the load and onPageFinished switches them
                // on, so text appears first.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }else{
                    mWebView.getSettings().setLoadsImagesAutomatically(false);
                }
                // Reloads by loading the current URL again with the cache mode chosen above.
                mWebView.loadUrl(mWebView.getUrl());

            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d("UserAgentString=" + view.getSettings().getUserAgentString());
                Logger.d("url=" + url);
                Logger.d("page finished loading!");
                // After every load, the page's own asian_hide_header_menu function is called; a
                // page that lacks it only reports a script error.
                mWebView.loadUrl("javascript: asian_hide_header_menu()");
                // Stops the pull-to-refresh spinner whether the load came from a refresh or not.
                mSwipeRefreshLayout.setRefreshing(false);

                if (Constants.isNetworkAvailable(HomeActivity.this)) {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                } else {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                // Completes the deferred image loading set up for pre-KitKat devices.
                if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.d("page start loading!");
                super.onPageStarted(view, url, favicon);
                // Any navigation resets the stored playback time and closes the floating player,
                // if one is open.
                mcurrentPlaybackTime = 0;
                if (mIsFloatViewShow && !isFinishing()) {
                    if (mPlayerView != null) {
                        mPlayerView.removePlayer();
                        mPlayerView = null;
                    }
                    wm.removeView(mFloatLayout);
                    mIsFloatViewShow = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The error page is swapped in only when no network is available; the
                // NETWORK_ERROR tag lets onResume and onPageChanged reload the page once the
                // network returns.
                if (!Constants.isNetworkAvailable(HomeActivity.this)) {
                    String errorHtml = "<style>\n" +
                        "   .content{   \n" +
                        "   position:absolute;  \n" +
                        "   top:50%;  \n" +
                        "   width:100%;  \n" +
                        "   height:100px; \n" +
                        "   text-align:center; \n" +
                        "</style>\n" +
                        "<div class='content'>OOPS,连接失败,请检查网络状态......</div>";

                    // Newlines are escaped so the markup fits in one JavaScript string literal; it
                    // uses only single quotes, so it never closes the double-quoted literal.
                    view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml.replace("\n", "\\n") + "\"");
                    mWebView.setTag("NETWORK_ERROR");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                // SSL errors get the default WebViewClient handling.
                super.onReceivedSslError(view, handler, error);
            }

        });



        mWebView.setWebChromeClient(new WebChromeClient() {

                                        @Override
                                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                                            Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                                            result.confirm();
                                            return true;
                                        }



                                    }

        );

        // Remote debugging of web content is switched on only for debuggable builds on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Constants.isNetworkAvailable(this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // DOM storage, the database path and the app cache directories below are private
        // directories of the app.
        mWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }


        mWebView.getSettings().setDatabaseEnabled(true);
        String dbPath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        String appCaceDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(dbPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCachePath(appCaceDir);
        // Pages reach the bridge as window.NextTv; from API 17 on, only methods marked
        // @JavascriptInterface are callable.
        mWebView.addJavascriptInterface(new JavaScriptNextTv(this), "NextTv");


        // A new client is made on each setup, and hideCustomView uses the newest one; the
        // custom-view state lives in activity fields, so all instances share it.
        mWebChromeClient=new myWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);


        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSaveFormData(true);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == Constants.ACTIVITY_KALTURA && resultCode == RESULT_OK) {
                Bundle mBundle1 = data.getExtras();

                float mcurrentPlaybackTimeTmp = mBundle1.getFloat("currentPlaybackTime");
                Logger.d("currentPlaybackTime=" + mcurrentPlaybackTimeTmp);
                if (mWebView != null) {
                    if (mcurrentPlaybackTimeTmp != 0) {
                        // Concatenating null writes the literal JavaScript null as the
                        // notification argument.
                        mWebView.loadUrl("javascript:(function(){kdp.sendNotification('doPlay'," + null + ");})()");
                    }
                    mWebView.loadUrl("javascript:(function(){kdp.sendNotification('doSeek'," + mcurrentPlaybackTimeTmp + ");})()");
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("onConfigurationChanged=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // Only relevant while the floating player is up. Portrait puts it back to the saved
        // wmParams layout, and landscape stretches it to fill the screen from the top-left as a
        // non-focusable phone-type window.
        if (mIsFloatViewShow && !isFinishing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                wm.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                                     WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                params.format = PixelFormat.RGBA_8888;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.x = 0;
                params.y = 0;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;

                wm.updateViewLayout(mFloatLayout, params);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

    }
    @Override
    public void onBackPressed() {

        // Leaving the custom view first clears mCustomView, so the history checks below can apply.
        if (inCustomView()) {
            hideCustomView();

        }

        if (mCustomView == null && (mWebView != null) && mWebView.canGoBack()) {

            mWebView.goBack();

        }


        if (mCustomView == null && (mWebView != null) && mWebView.canGoBack()) {

            mWebView.goBack();
        } else {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No option items are handled; returning false passes every selection on.
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mIsFloatViewShow && !isFinishing()) {
            mPlayerView.releaseAndSavePosition();
            mFloatLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            // A page left on the offline error message is reloaded on resume; the URL check avoids
            // loading null, and clearing the tag stops a second retry.
            if (mWebView.getUrl() != null && mWebView.getTag() != null && mWebView.getTag().equals("NETWORK_ERROR")) {
                mWebView.setTag(null);
                mWebView.loadUrl(mWebView.getUrl());

            }
        }
        if (mIsFloatViewShow && !isFinishing()) {
            mFloatLayout.setVisibility(View.VISIBLE);
            mPlayerView.resumePlayer();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the receiver is registered for the activity's
        // whole lifetime.
        unregisterReceiver(cmdReceiver);
        if (inCustomView()) {
            hideCustomView();
        }
        if (mIsFloatViewShow && !isFinishing()) {
            if (mPlayerView != null) {
                mPlayerView.removePlayer();
                mPlayerView = null;
            }
            wm.removeView(mFloatLayout);
        }

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isReturn = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && mIsFloatViewShow && !isFinishing()) {
                wm.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                                     WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mIsFullScreen = false;
                // Portrait is forced at first, and after 5000 ms the sensor decides again, so the
                // device can rotate back to landscape later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 5000); // 5s.
            }

            else {
                if (mIsFloatViewShow && !isFinishing()) {
                    mcurrentPlaybackTime = 0;
                    if (mPlayerView != null) {
                        mPlayerView.removePlayer();
                        mPlayerView = null;
                    }
                    wm.removeView(mFloatLayout);
                    mIsFloatViewShow = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                if (inCustomView()) {
                    hideCustomView();
                } else if (mCustomView == null && (mWebView != null)
                           && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    // Reached only when there is no custom view and no history to go back through.
                    showExitDialog(this);
                }
            }



        } else {
            isReturn = super.onKeyDown(keyCode, event);
        }

        return isReturn;
    }

    /**
     * A press within 2000 ms of the last toast exits; otherwise it shows the toast again. A toast
     * at 10,000 ms then a press at 11,500 gives 1,500, which exits; a press at 12,500 gives 2,500,
     * which shows the toast again.
     */
    private void showExitDialog(Context context) {

        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mExitTime = System.currentTimeMillis();
        } else {

            finish();
            getApplication().onTerminate();
        }

    }




    /**
     * The WebView calls these methods on its bridge thread, not the UI thread, so each method that
     * touches views or starts activities first moves to the main thread.
     */
    final class JavaScriptNextTv {
        Context mContext;


        JavaScriptNextTv(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean isWifiConnected() {

            ConnectivityManager  cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkINfo = cm.getActiveNetworkInfo();
            // Returns false when there is no active network as well as when the active network is
            // not Wi-Fi.
            if (networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public void onSocialShare() {
            Logger.d("onSocialShare");

            // The work moves to the UI thread and is then posted once more, so the activity starts
            // on a later turn of the main loop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(HomeActivity.this, SocialShareActivity.class);
                            // NEW_TASK makes the share activity start in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (mWebView != null) {
                                intent.putExtra("Title", mWebView.getTitle());
                                intent.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(intent);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void onSearchClick() {
            // Only logs the call; nothing else happens on a search click.
            Logger.d("onSearchClick");
        }

        @JavascriptInterface
        public void onVideoClick(String url) {
            Logger.d("onVideoClick=" + url);

            // Stored in a field instead of a final local, so the posted runnable reads whatever
            // value is current when it runs.
            mVideoURL = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(HomeActivity.this, VideoPlayerActivity.class);
                            intent.putExtra("URL", mVideoURL);
                            startActivity(intent);


                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void onILiveStreamClick(String url) {
            Logger.d("onILiveStreamClick=" + url);
            // A final local copy keeps each call's URL with its own runnable.
            final String weburl = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(HomeActivity.this, ILiveStreamActivity.class);
                            intent.putExtra("URL", weburl);
                            startActivity(intent);


                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void playerReady(final String serverURL, final String uiConfId, final String partnerId, final String entryId, final int playerWidth, final int playerHeight, final String ks) {
            mserverURL = serverURL;
            muiConfId = uiConfId;
            mpartnerId = partnerId;
            mentryId = entryId;
            mcurrentPlaybackTime = 0;
            mPlayerWidth = playerWidth;
            mPlayerHeight = playerHeight;
            mKs = ks;
            Logger.d("mserverURL=" + mserverURL);
            Logger.d("muiConfId=" + muiConfId);
            Logger.d("mpartnerId=" + mpartnerId);
            Logger.d("mentryId=" + mentryId);
            Logger.d("mPlayerWidth=" + mPlayerWidth);
            Logger.d("playerHeight=" + mPlayerHeight);
            // the session token itself is not written to the log
            Logger.d("mKs set=" + (mKs != null));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (mWebView != null) {
                                // Stopping the current load first keeps this page from continuing
                                // to load while the video screen takes over the URL.
                                mWebView.stopLoading();
                            }
                            WebView vb = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
                            vb.loadUrl(mWebView.getUrl());
                            onSimulateBack();
                            Intent intent = new Intent(HomeActivity.this, VideoPlayerActivity.class);
                            if (mWebView != null) {
                                intent.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(intent);


                        }
                    });



                }
            });
        }

    }

    /**
     * Supplies the menu names and page views from Constants, and rebinds the activity's WebView
     * fields when pages are built and whenever the selected page changes.
     */
    class MenuAdapter extends BaseAdapter {

        public List<String> getMenuItems() {
            return Constants.mNames;
        }

        @Override
        public List<View> getContentViews() {
            List<View> contentViews = new ArrayList<View>();

            // The list is sized by mNames and indexes mViews, so mViews must hold at least as many
            // entries; initView keeps the two the same length.
            for (int i = 0; i < Constants.mNames.size(); i++) {
                View contentTextView;
                contentTextView = Constants.mViews.get(i);
                contentViews.add(contentTextView);

            }
            // Binds and configures page 0 when pages are built, so the first page has a set-up
            // WebView before any page change; no URL is loaded here.
            if (Constants.mViews.size() != 0) {
                View contentTextView = Constants.mViews.get(0);
                mWebView = (WebView) contentTextView.findViewById(R.id.hsmwebview);
                mSwipeRefreshLayout = (SwipeRefreshLayout) contentTextView.findViewById(R.id.hsmswipe_container);
                customViewContainer =(FrameLayout) contentTextView.findViewById(R.id.hsmcustomViewContainer);
                doWebViewSetup();
            }
            return contentViews;
        }

        @Override
        public void onPageChanged(int postion, boolean visitStatus) {
            Logger.d("postion=" + postion);
            Logger.d("visitStatus=" + visitStatus);
            if (mIsFloatViewShow && !isFinishing()) {
                mcurrentPlaybackTime = 0;
                if (mPlayerView != null) {
                    mPlayerView.removePlayer();
                    mPlayerView = null;
                }
                wm.removeView(mFloatLayout);
                mIsFloatViewShow = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            if (Constants.mViews.size() != 0) {
                // postion indexes mViews and mUrls alike, so both lists must stay aligned with the
                // menu order.
                View contentTextView = Constants.mViews.get(postion);
                mWebView = (WebView) contentTextView.findViewById(R.id.hsmwebview);
                mSwipeRefreshLayout = (SwipeRefreshLayout) contentTextView.findViewById(R.id.hsmswipe_container);
                customViewContainer =(FrameLayout) contentTextView.findViewById(R.id.hsmcustomViewContainer);
                doWebViewSetup();
                if (mWebView.getUrl() == null) {
                    mWebView.setTag(null);
                    mWebView.loadUrl(Constants.mUrls.get(postion));
                } else if (visitStatus == true) {
                    if (visitStatus == true && (!mWebView.getUrl().toString().equals(Constants.mUrls.get(postion)))) {
                        mWebView.setTag(null);
                        mWebView.loadUrl(Constants.mUrls.get(postion));
                    }

                }
                // A page tagged with the offline error is reloaded from its menu URL once the
                // network is back; the branches above clear the tag whenever they load, so this
                // retry does not repeat their load.
                if (mWebView.getTag() != null && mWebView.getTag().equals("NETWORK_ERROR") && Constants.isNetworkAvailable(HomeActivity.this) == true) {
                    mWebView.setTag(null);
                    mWebView.loadUrl(Constants.mUrls.get(postion));
                }


            }


        }




    }

}
