/*
 * Hosts a page in a WebView with pull-to-refresh, a short loading dialog, a cache fallback when
 * offline and an inline message on offline load errors, and bridges the page's scripts to native
 * screens. onCreate finds the views and runs doWebViewSetup, and onResume then loads the start URL
 * the first time and reloads after a network error. Page scripts call the NextTv bridge, whose
 * methods hop to the UI thread to open share, video, live-stream or player screens, or to send a
 * back request to a service in this package. Full-screen HTML video is swapped into
 * customViewContainer by myWebChromeClient. A floating player overlay, tracked by
 * mIsFloatViewShow, is resized on rotation and torn down when a page starts, on back and on
 * destroy. The back key unwinds in order: floating player, full-screen video, WebView history,
 * then a press-twice-to-exit prompt.
 */
package com.ixtavan.sp2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.kaltura.playersdk.PlayerViewController;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class InteractActivity extends Activity implements View.OnClickListener {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Typeface mTypeface;
    private WebView mWebView;
    private SharePopupWindow mPopWindow;
    private myWebChromeClient mWebChromeClient;
    private FrameLayout customViewContainer;
    /**
     * Non-null exactly while the page's full-screen video view is attached to customViewContainer;
     * inCustomView and the back key read it.
     */
    private View mCustomView;
    /**
     * Saved in onShowCustomView and invoked in onHideCustomView so the WebView learns the
     * full-screen view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private Boolean mIsFullScreen = false;

    private String mUrl;
    private String mVideoURL;
    private String mCookies = null;
    /**
     * Non-null only while the loading dialog is up; both the 800 ms timer and onPageFinished
     * dismiss it and set it back to null, so whichever runs second does nothing.
     */
    private ProgressDialog mProgressDialog;
    private PlayerViewController mPlayerView;
    /**
     * Playback position, reset to 0 when a page starts, when the page reports a player ready, and
     * when back closes the floating player.
     */
    private float mcurrentPlaybackTime = 0;
    /**
     * Each use of mWindowManager, mFloatLayout and mPlayerView below is guarded by this flag
     * together with isFinishing.
     */
    private boolean mIsFloatViewShow = false;
    private WindowManager mWindowManager;
    /**
     * Small layout of the floating player, restored on portrait rotation and on back in landscape
     * while the full-screen layout is used temporarily.
     */
    private LayoutParams wmParams;
    private LinearLayout mFloatLayout;
    private int mgbheight = 0;
    /**
     * Static, so one handler is shared by all instances of this activity; the bridge methods queue
     * their UI work through it.
     */
    private static Handler handler = new Handler();
    private int mPlayerHeight = 0;
    private int mPlayerWidth = 0;
    private String mserverURL;
    private String muiConfId;
    private String mpartnerId;
    private String mentryId;
    private String mKs;
    private ImageView mBackImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hotspot);
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/yahei.ttf");

        // Held in portrait until full-screen video or the floating player changes it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        mWebView = (WebView) findViewById(R.id.hotspotwebview);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.hotspotswipe_container);

        // Must follow the three findViewById calls, since the setup asserts and dereferences
        // mWebView and mSwipeRefreshLayout.
        doWebViewSetup();

        // The URL is only stored here; onResume loads it the first time, when the WebView has no
        // URL yet.
        if (Constants.SERVER_URL != null){
            mUrl = Constants.SERVER_URL + "hotspot/";
        }else{
            mUrl = "https://beta.mediaportal.example/hotspot/";
        }

        // The dialog cannot be dismissed by the user, and disabling the WebView blocks touches
        // while it is up.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mWebView.setEnabled(false);
        }
        // Hides the dialog after at most 800 ms even if the page is still loading; onPageFinished
        // may dismiss it sooner.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    if (mWebView != null) {
                        mWebView.setEnabled(true);
                    }
                }
            }
        }, 800);


    }


    /**
     * Shows the share popup, 300 px tall, with its bottom edge at the top of parent: a button
     * whose top is at screen y 1500 gets the popup placed at y 1200. This activity is passed as
     * the click listener, so the popup's items land in onClick.
     */
    private void showPopupWindow(View parent) {
        mPopWindow = new SharePopupWindow(this, this);
        getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int height = 300;
        mPopWindow.setHeight(height);
        int[] location = new int[2];
        // 获得位置 这里是位置显示在按钮的上面
        parent.getLocationOnScreen(location);
        mPopWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0],
                location[1] - mPopWindow.getHeight());
        // Clearing the field on dismiss lets a later call create a fresh popup.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopWindow = null;
            }
        });

    }



    /**
     * Sends a start-service intent whose action is the package name, limited to this package by
     * setPackage, with param set to onSimulateBack; whichever service here handles that action
     * receives the back request.
     */
    private void onSimulateBack() {
        Intent startServiceIntent = new Intent(getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("param", "onSimulateBack");
        startServiceIntent.putExtras(bundle);
        startServiceIntent.setPackage(getPackageName());
        startService(startServiceIntent);
    }

    /**
     * Handles the share popup's three items; each expects mPopWindow to still be non-null,
     * dismisses it first, then shares the WebView's current title and URL.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wechat:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    break;
                }
                // WXSceneSession sends to a single chat, while the next case uses WXSceneTimeline
                // to post to the timeline.
                share2webchat(SendMessageToWX.Req.WXSceneSession, mWebView.getTitle(), mWebView.getUrl());
                break;
            case R.id.ll_wechat_friend:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    break;
                }
                share2webchat(SendMessageToWX.Req.WXSceneTimeline, mWebView.getTitle(), mWebView.getUrl());
                break;
            case R.id.ll_sinaweibo:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    break;
                }
                share2SinaWeibo(mWebView.getTitle(), mWebView.getUrl());
                break;
        }
    }

    /**
     * Runs only when the system delivers a configuration change to this activity instead of
     * recreating it, and resizes the floating player only while it is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mIsFloatViewShow && !isFinishing()) {
            // Portrait puts the overlay back to its saved small layout in wmParams.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow()
                        .setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {

                // Landscape uses a fresh non-focusable phone-type overlay anchored at the top-left
                // and stretched to the whole screen, with the activity window going full screen;
                // wmParams is left untouched so portrait can restore it.
                LayoutParams tmpParams;
                tmpParams = new LayoutParams();
                tmpParams.type = LayoutParams.TYPE_PHONE;
                tmpParams.format = PixelFormat.RGBA_8888;
                tmpParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
                tmpParams.gravity = Gravity.LEFT | Gravity.TOP;
                tmpParams.x = 0;
                tmpParams.y = 0;

                tmpParams.width = LayoutParams.MATCH_PARENT;
                tmpParams.height = LayoutParams.MATCH_PARENT;
                mWindowManager.updateViewLayout(mFloatLayout, tmpParams);

                getWindow()
                        .setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Full-screen video is hidden first so its callback is told before the activity goes away.
        if (inCustomView()) {
            hideCustomView();
        }
        // Removes the player and its overlay window when a floating player is showing.
        if (mIsFloatViewShow && !isFinishing()) {
            if (mPlayerView != null) {
                mPlayerView.removePlayer();
                mPlayerView = null;
            }
            mWindowManager.removeView(mFloatLayout);
        }
    }

    /**
     * Creates the shared Constants.api once and reuses it on later calls; registration is
     * attempted only when the client is installed and supports the API, otherwise a toast asks the
     * user to install or update it.
     */
    private void regToWx() {

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        if (Constants.api == null) {
            Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        }

        // 判断是否安装微信
        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        } else if (!Constants.api.isWXAppSupportAPI()) {
            Toast.makeText(this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
        } else {
            // 将该app注册到微信
            Constants.api.registerApp("YOUR_WX_APP_ID");
        }

    }

    /**
     * Calls regToWx first, so Constants.api is non-null afterwards even when registration was
     * skipped. The page title fills both the title and the description, the launcher icon is the
     * thumbnail, and flag picks the scene.
     */
    private void share2webchat(int flag, String title, String url) {

        regToWx();
        Logger.d("share2webchat=" + flag);
        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = title;

            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.setThumbImage(thumb);


            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds tags the request so a later response can be matched
            // to it.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            Constants.api.sendReq(req);
        }
    }

    /**
     * Passes the title and URL to WBShareActivity with share type 1 and leaves the sharing itself
     * to that activity.
     */
    private void share2SinaWeibo(String title, String url) {

        Intent i = new Intent(this, WBShareActivity.class);
        i.putExtra("key_share_type", 1);
        i.putExtra("Title", title);
        i.putExtra("URL", url);
        startActivity(i);

    }

    /**
     * Tested by onDestroy and the back key before they call hideCustomView.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Depends on mWebChromeClient, which doWebViewSetup assigns during onCreate.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Configures settings, refresh, page callbacks and the NextTv bridge in one pass; called once
     * from onCreate before any URL is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void doWebViewSetup() {
        assert mWebView != null;
        assert mSwipeRefreshLayout != null;

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(RenderPriority.HIGH);
        Constants.setWebViewUserAgentString(mWebView);

        // A pull reloads the current URL, first choosing the cache mode by connectivity: network
        // normally, the cached copy when offline.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (Constants.isNetworkAvailable(InteractActivity.this)) {
                            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                        } else {
                            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        }

                        // Before KitKat, images are held back so text renders first;
                        // onPageFinished turns image loading back on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebView.getSettings().setLoadsImagesAutomatically(true);
                        } else {
                            mWebView.getSettings().setLoadsImagesAutomatically(false);
                        }

                        // With no page loaded yet, the spinner is stopped here rather than left
                        // for onPageFinished.
                        if(mWebView.getUrl() == null){
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        mWebView.loadUrl(mWebView.getUrl());
                    }
                });

        mWebView.setWebViewClient(new WebViewClient() {

            // Ends each load: asks the page to hide its own header menu and back button through
            // its script functions, stops the refresh spinner, resets cache mode and image loading
            // for the next load, and dismisses the loading dialog if the timer has not.
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                Logger.d("UserAgentString=" + view.getSettings().getUserAgentString());
                Logger.d("url=" + url);
                Logger.d("page finished loading!");
                mWebView.loadUrl("javascript: asian_hide_header_menu()");
                mWebView.loadUrl("javascript: asian_hide_back_button()");

                mSwipeRefreshLayout.setRefreshing(false);
                if (Constants.isNetworkAvailable(InteractActivity.this)) {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                } else {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }


                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    mWebView.setEnabled(true);
                }


            }

            // A new page removes any floating player and its overlay and returns to portrait, so a
            // player from the previous page does not stay on screen.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.d("page start loading!");
                super.onPageStarted(view, url, favicon);
                mcurrentPlaybackTime = 0;
                if (mIsFloatViewShow && !isFinishing()) {
                    if (mPlayerView != null) {
                        mPlayerView.removePlayer();
                        mPlayerView = null;
                    }
                    mWindowManager.removeView(mFloatLayout);
                    mIsFloatViewShow = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }


            }

            // Only when offline is the failed page's body replaced with a centred inline message
            // and the WebView tagged NETWORK_ERROR, which makes onResume reload the URL; errors
            // while online keep the WebView's own handling.
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                if (!Constants.isNetworkAvailable(InteractActivity.this)) {
                    String data = "<style>\n" +
                            "   .content{   \n" +
                            "   position:absolute;  \n" +
                            "   top:50%;  \n" +
                            "   width:100%;  \n" +
                            "   height:100px; \n" +
                            "   text-align:center; \n" +
                            "</style>\n" +
                            "<div class='content'>OOPS,连接失败,请检查网络状态......</div>";
                    // Newlines become backslash-n escapes and the markup uses only single quotes,
                    // so the whole block stays one valid double-quoted JavaScript string.
                    view.loadUrl("javascript:document.body.innerHTML=\"" + data.replace("\n", "\\n") + "\"");
                    mWebView.setTag("NETWORK_ERROR");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            // The dialog text is one message chosen by the primary error plus a shared warning;
            // codes not listed, such as SSL_DATE_INVALID, keep the generic ssl_error text.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // 证书有误时不继续加载，只提示用户
                final SslErrorHandler handlerFinal = handler;

                AlertDialog.Builder builder = new AlertDialog.Builder(InteractActivity.this);
                String message = getString(R.string.ssl_error);
                switch (error.getPrimaryError()) {

                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.ssl_notyetvalid);
                        break;

                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.ssl_expired);
                        break;

                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.ssl_idmismatch);
                        break;

                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.ssl_untrusted);
                        break;
                }

                message += getString(R.string.ssl_warning);


                builder.setTitle(getString(R.string.ssl_title));
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ssl_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlerFinal.cancel();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlerFinal.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            // 设置setWebChromeClient对象
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                Toast.makeText(InteractActivity.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

        });


        // Remote inspection of pages is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The initial cache mode follows the same connectivity rule as refresh and onPageFinished.
        if (Constants.isNetworkAvailable(this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }

        mWebView.getSettings().setDatabaseEnabled(true);

        // getDir returns private app directories, creating them if needed, for the WebView
        // databases and application cache.
        String dbPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        String appCaceDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(dbPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCachePath(appCaceDir);


        // Page scripts reach the bridge as window.NextTv; on API 17 and later only its
        // @JavascriptInterface methods are callable.
        mWebView.addJavascriptInterface(new JavaScriptNextTv(this), "NextTv");
        // Kept in a field so hideCustomView can call it directly.
        mWebChromeClient = new myWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSaveFormData(true);
    }

    /**
     * Moves HTML5 full-screen video into customViewContainer and back, switching orientation, and
     * shares mCustomView and customViewCallback with the activity.
     */
    class myWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;


        /**
         * The requested orientation is ignored; the two-argument form always forces sensor
         * landscape.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            //        。ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED     默认
            //        。ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE       强制横屏
            //        。ActivityInfo.SCREEN_ORIENTATION_PORTRAIT        强制竖屏
            //        。ActivityInfo.SCREEN_ORIENTATION_BEHIND          使用后台Activity的屏幕方向
            //        。ActivityInfo.SCREEN_ORIENTATION_SENSOR          由物理感应器决定显示方向
            //
            //        。ActivityInfo.SCREEN_ORIENTATION_NOSENSOR        忽略物理感应器
            //        。ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE    横屏（物理感应器）
            //        。ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT     竖屏（物理感应器）
            //        。ActivityInfo.SCREEN_ORIENTATION_USER            用户当前首选的方向

            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Only one custom view at a time: a second request is refused by telling its callback
            // it is already hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        //視頻加載時進程loading
        @Override
        public View getVideoLoadingProgressView() {

            // Inflated once and reused for every later video load.
            if (mVideoProgressView == null) {
                mVideoProgressView = LayoutInflater.from(InteractActivity.this).inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        /**
         * Always returns to sensor portrait, then, if a view is showing, restores the WebView,
         * detaches the view, notifies the saved callback and clears mCustomView so inCustomView
         * turns false.
         */
        @Override
        public void onHideCustomView() {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            super.onHideCustomView();

            if (mCustomView == null)
                return;
            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }

    }

    /**
     * Bridge object exposed to page scripts. Its methods run on a WebView background thread, not
     * the UI thread, so those that start activities or touch views first hop with runOnUiThread
     * and then queue the work on the shared handler.
     */
    final class JavaScriptNextTv {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptNextTv(Context c) {
            mContext = c;
        }

        /**
         * Returns false when there is no active network, and true only when the active one is
         * Wi-Fi.
         */
        @JavascriptInterface
        public boolean isWifiConnected() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkINfo = cm.getActiveNetworkInfo();

            return networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI;
        }

        /**
         * Opens SocialShareActivity in a new task; the title and URL extras are added only when
         * mWebView is non-null.
         */
        @JavascriptInterface
        public void onSocialShare() {
            Logger.d("onSocialShare");
            runOnUiThread(new Runnable() {
                public void run() {

                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(InteractActivity.this, SocialShareActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (mWebView != null) {
                                i.putExtra("Title", mWebView.getTitle());
                                i.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(i);
                        }
                    });


                }
            });

        }

        @JavascriptInterface
        public void onSearchClick() {
            Logger.d("onSearchClick");
        }

        /**
         * The URL passes through the mVideoURL field, which the queued runnable reads when it
         * runs, and VideoPlayerActivity receives it as the URL extra.
         */
        @JavascriptInterface
        public void onVideoClick(String url) {
            Logger.d("onVideoClick=" + url);
            mVideoURL = url;
            runOnUiThread(new Runnable() {
                public void run() {

                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(InteractActivity.this, VideoPlayerActivity.class);
                            i.putExtra("URL", mVideoURL);
                            startActivity(i);
                        }
                    });


                }
            });


        }

        /**
         * The URL is captured in a final local, so each queued runnable opens ILiveStreamActivity
         * with its own value.
         */
        @JavascriptInterface
        public void onILiveStreamClick(String url) {
            Logger.d("onILiveStreamClick=" + url);
            final String weburl = url;
            runOnUiThread(new Runnable() {
                public void run() {

                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(InteractActivity.this, ILiveStreamActivity.class);
                            i.putExtra("URL", weburl);
                            startActivity(i);
                        }
                    });


                }
            });


        }

        /**
         * Runs on the bridge thread; it only sends the service intent and touches no views.
         */
        @JavascriptInterface
        public void onBackClick() {
            onSimulateBack();
        }

        /**
         * Stores the player settings from the page in fields and resets the playback position,
         * then on the UI thread stops this page's load, loads the same URL into the vpwebview
         * inside Constants.mVPView, which must already be set, sends the back request to the
         * service and opens VideoPlayerActivity with that URL.
         */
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

            runOnUiThread(new Runnable() {
                public void run() {

                    handler.post(new Runnable() {
                        public void run() {

                            if (mWebView != null) {
                                mWebView.stopLoading();
                            }

                            WebView vb = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);

                            vb.loadUrl(mWebView.getUrl());

                            onSimulateBack();
                            Intent i = new Intent(InteractActivity.this, VideoPlayerActivity.class);
                            if (mWebView != null) {
                                i.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(i);

                        }
                    });


                }
            });

        }


    }

    /**
     * Reports a fling as handled only for single-pointer gestures that move more than 100 px and
     * exceed 800 px/s along the same axis, in any of the four directions. For example, start x
     * 500, end x 350 and velocityX -1200 give 150 > 100 and 1200 > 800, so it returns true; a 60
     * px move returns false whatever the speed.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (null != e1 && null != e2) {
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                } else {
                    try {
                        if ((e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800)// X轴左滑
                                || (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) // X轴右滑
                                || (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800)) { // Y轴上滑

                            return true;
                        } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) { // Y轴下滑
                            return true;
                        }
                    } catch (Exception e) {

                    }

                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Pauses the WebView and, with a floating player showing, saves its position, releases it and
     * hides the overlay; onResume reverses this.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mWebView != null)
            mWebView.onPause();

        if (mIsFloatViewShow && !isFinishing()) {
            mPlayerView.releaseAndSavePosition();
            mFloatLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after onCreate finds no URL and loads mUrl; later resumes reload only
        // when onReceivedError tagged the page NETWORK_ERROR, clearing the tag so the reload
        // happens once.
        if (mWebView != null) {
            mWebView.onResume();
            if (mWebView.getUrl() == null) {
                mWebView.setTag(null);
                mWebView.loadUrl(mUrl);
            } else if(mWebView.getUrl() != null){
                if(mWebView.getTag() != null && mWebView.getTag().equals("NETWORK_ERROR")){
                    mWebView.setTag(null);
                    mWebView.loadUrl(mWebView.getUrl());
                }
            }
        }


        if (mIsFloatViewShow && !isFinishing()) {
            mFloatLayout.setVisibility(View.VISIBLE);
            mPlayerView.resumePlayer();
        }


    }


    /**
     * Back is handled in stages and always consumed: a landscape floating player is shrunk back
     * and the press ends there; otherwise any floating player is removed and the press goes on to
     * full-screen video, then WebView history, then the exit prompt. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIsFloatViewShow && !isFinishing()) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow()
                        .setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mIsFullScreen = false;
                // After 5000 ms the portrait lock is lifted and the sensor decides the orientation
                // again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 5000);
                return true;

            }

            if (mIsFloatViewShow && !isFinishing()) {
                mcurrentPlaybackTime = 0;
                if (mPlayerView != null) {
                    mPlayerView.removePlayer();
                    mPlayerView = null;
                }
                mWindowManager.removeView(mFloatLayout);
                mIsFloatViewShow = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }


            if (inCustomView()) {

                hideCustomView();
                return true;

            } else if (mCustomView == null && mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {// webview没法后退了，再按一次返回键退出程序
                showExitDialog(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long mExitTime = 0;

    /**
     * Exits only on a second press within 2000 ms of the toast. First press at 10000 ms with
     * mExitTime 0: 10000 > 2000, so the toast shows and mExitTime becomes 10000; a press at 11500
     * gives 1500, so the activity finishes, while one at 12500 would show the toast again.
     */
    private void showExitDialog(Context context) {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mExitTime = System.currentTimeMillis();

        } else {
            finish();

            getApplication().onTerminate();
        }

    }

}
