/*
 * Hosts a live-streaming web page in a WebView and connects it to native features: sharing to
 * WeChat or Sina Weibo, launching native video and live-stream screens, and showing fullscreen
 * HTML5 video. onCreate builds the WebView through doWebViewSetup, loads the page and holds a
 * loading dialog until the first page finishes or 800 ms pass. Page scripts call into the
 * JavaScriptNextTv bridge, which runs off the UI thread and posts its work back through the shared
 * static handler. Floating-player state (mIsFloatViewShow, mPlayerView, mFloatLayout, wmParams) is
 * read together by the lifecycle callbacks, the back key and page navigation. Back key presses
 * leave fullscreen video first, then go back in history, and finally need a double press within
 * 2000 ms to exit.
 */
package com.ixtavan.sp2;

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
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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

/**
 * The activity also serves as the click listener for the share popup, so onClick receives the
 * popup's WeChat, WeChat friend and Sina Weibo row ids.
 */
public class LiveActivity extends Activity implements View.OnClickListener {

    private WebView
            mWebView;
    private SharePopupWindow
            mPopWindow;
    private FrameLayout
            customViewContainer;
    private WebChromeClient.CustomViewCallback
            customViewCallback;
    /**
     * Kept in a field, not just handed to the WebView, so that hideCustomView and the back key can
     * call its onHideCustomView directly.
     */
    private myWebChromeClient
            mWebChromeClient;
    /**
     * Static, so it is one queue shared by every instance of this activity; the delayed dialog
     * timer and all bridge callbacks post to it.
     */
    private static Handler
            handler = new Handler();
    private Boolean
            mIsFullScreen = false;
    /**
     * Non-null only while the WebView's fullscreen video view is in customViewContainer;
     * inCustomView, onKeyDown and onDestroy all use it to decide whether that view must be hidden
     * first.
     */
    private View
            mCustomView;
    private String
            mCookies = null;
    private String
            mVideoURL;
    private String
            mUrl;
    private Typeface
            mTypeface;
    /**
     * Reset to 0 when a page starts, when playerReady delivers new player settings, and when the
     * back key removes the floating player.
     */
    private float
            mcurrentPlaybackTime = 0;
    /**
     * Gates every use of mWindowManager, mFloatLayout, wmParams and mPlayerView; each such block
     * also checks !isFinishing().
     */
    private boolean
            mIsFloatViewShow = false;
    /**
     * muiConfId, mpartnerId, mentryId, mserverURL, mPlayerWidth, mPlayerHeight and mKs are all
     * filled in by playerReady from page script arguments.
     */
    private String
            muiConfId;
    private String
            mpartnerId;
    private String
            mentryId;
    private String
            mserverURL;
    private SwipeRefreshLayout
            mSwipeRefreshLayout;
    private ProgressDialog
            mProgressDialog;
    private PlayerViewController
            mPlayerView;
    private int
            mgbheight = 0;
    private int
            mPlayerHeight = 0;
    private int
            mPlayerWidth = 0;
    private WindowManager
            mWindowManager;
    private LinearLayout
            mFloatLayout;
    private String
            mKs;
    /**
     * The portrait layout of the floating player; onConfigurationChanged and the back key pass it
     * back to updateViewLayout to undo the full-screen landscape layout.
     */
    private WindowManager.LayoutParams
            wmParams;
    private ImageView
            mBackImg;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long
            mExitTime = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the no-title feature must happen before setContentView, or the window throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_live);

        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/yahei.ttf");

        // Portrait is locked at start; the fullscreen video path switches to landscape and
        // hideCustomView switches back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        mWebView = (WebView) findViewById(R.id.livewebview);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.liveswipe_container);

        // Must run after the three findViewById calls, because doWebViewSetup uses mWebView and
        // mSwipeRefreshLayout, and before loadUrl so the clients and bridge are in place for the
        // first page.
        doWebViewSetup();

        // The page path "mobile-live/" is appended to the configured server base, so SERVER_URL
        // must end with a slash; otherwise a fixed beta base is used.
        if (Constants.SERVER_URL != null) {
            mUrl = Constants.SERVER_URL + "mobile-live/";

        }
        else {
            mUrl = "https://beta.streaming.example/mobile-live/";
        }

        mWebView.loadUrl(mUrl);

        // The WebView stays disabled while the dialog shows; whichever finishes first,
        // onPageFinished or the timer below, dismisses it, sets the field to null and re-enables
        // the view, so the other finds null and does nothing.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(LiveActivity.this);
            mProgressDialog.setMessage(getString(R.string.loading_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            //disable touch event
            mWebView.setEnabled(false);
        }

        // Caps the wait at 800 ms even if the page is slow, so the user gets touch input back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    if (mWebView != null)
                        mWebView.setEnabled(true);
                }
            }
        }, 800);
    }

    /**
     * Positions the share popup so its bottom edge sits on the top of parent: with parent at
     * screen y 1500 and a height of 300 px, the popup is placed at y 1200.
     */
    private void showPopupWindow(View parent) {
        mPopWindow = new SharePopupWindow(this, this);
        View popupView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int height = 300;
        mPopWindow.setHeight(height);
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        mPopWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                location[0], location[1] - mPopWindow.getHeight());

        // Clearing the field on dismiss lets a later call create a new popup.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopWindow = null;
            }
        });
    }

    // Asks the app's service to perform a simulated back action.
    private void onSimulateBack() {
        // The action string is the app's package name and setPackage limits resolution to this
        // app, so only a service inside the same package can receive the "param" extra.
        Intent startServiceIntent = new Intent(this.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("param", "onSimulateBack");
        startServiceIntent.putExtras(bundle);
        startServiceIntent.setPackage(this.getPackageName());
        startService(startServiceIntent);
    }

    @Override
    public void onClick(View v) {
        // Each branch dismisses the popup first, then shares the WebView's current title and URL;
        // a null WebView shows a toast and returns instead.
        switch (v.getId()) {
            case R.id.ll_wechat:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(LiveActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Scene value 0 here and 1 in the friend branch are passed straight through to
                // req.scene in share2webchat.
                share2webchat(0, mWebView.getTitle(), mWebView.getUrl());
                break;
            case R.id.ll_wechat_friend:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(LiveActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                }
                share2webchat(1, mWebView.getTitle(), mWebView.getUrl());
                break;
            case R.id.ll_sinaweibo:
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(LiveActivity.this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                }
                share2SinaWeibo(mWebView.getTitle(), mWebView.getUrl());
                break;
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only while the floating player is shown; portrait puts back the saved wmParams,
        // while landscape builds new full-screen overlay params and sets the window fullscreen.
        if (mIsFloatViewShow && !isFinishing()) {

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            } else {
                WindowManager.LayoutParams mFloatViewLayoutParams = new WindowManager.LayoutParams();
                // TYPE_PHONE places the overlay above app windows, and FLAG_NOT_FOCUSABLE keeps
                // key input, including the back key, going to this activity.
                mFloatViewLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                mFloatViewLayoutParams.format = PixelFormat.RGBA_8888;
                mFloatViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mFloatViewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                mFloatViewLayoutParams.x = 0;
                mFloatViewLayoutParams.y = 0;
                mFloatViewLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
                mFloatViewLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
                mWindowManager.updateViewLayout(mFloatLayout, mFloatViewLayoutParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Hiding the fullscreen video first runs the WebView's custom view callback and takes the
        // view out of customViewContainer.
        if (inCustomView()) {
            hideCustomView();
        }

        // The player is released before its container is removed from the WindowManager.
        if (mIsFloatViewShow && !isFinishing()) {
            if (mPlayerView != null) {
                mPlayerView.removePlayer();
                mPlayerView = null;
            }
            mWindowManager.removeView(mFloatLayout);
        }
    }

    /**
     * Creates the shared WeChat API object once and keeps it in Constants.api for later calls;
     * registration happens only when the app is installed and supports the API, otherwise a toast
     * is shown and nothing is registered.
     */
    private void regToWx() {

        if (Constants.api == null) {
            Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        }

        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
        else if (!Constants.api.isWXAppSupportAPI()) {
            Toast.makeText(this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
        }
        else {
            Constants.api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    /**
     * Builds a web page message for WeChat: the URL is the link, the title is used for both title
     * and description, and the launcher icon becomes the thumbnail.
     */
    private void share2webchat(int flag, String title, String url) {

        regToWx();

        Logger.d("share2webchat=" + flag);
        // Installed is checked again after regToWx because regToWx only shows a toast and does not
        // stop the caller.
        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        }
        else {

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = title;
            msg.description = title;

            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id string, so two shares
            // in the same millisecond get the same id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            Constants.api.sendReq(req);
        }
    }

    /**
     * Hands the share to WBShareActivity through extras; key_share_type 1, "Title" and "URL" are
     * the keys that activity reads.
     */
    private void share2SinaWeibo(String title, String url) {
        Intent i = new Intent(this, WBShareActivity.class);
        i.putExtra("key_share_type", 1);
        i.putExtra("Title", title);
        i.putExtra("URL", url);
        startActivity(i);
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Delegates to the chrome client so that exiting fullscreen from the back key or onDestroy
     * follows the same steps as when the WebView itself asks to hide.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Configures mWebView settings, clients, the pull-to-refresh handler and the "NextTv" script
     * bridge; it is called once from onCreate.
     */
    private void doWebViewSetup() {

        assert mWebView != null;
        assert mSwipeRefreshLayout != null;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        Constants.setWebViewUserAgentString(mWebView);

        // Pull-to-refresh reloads the current URL; the cache mode is chosen first so that offline
        // refreshes fall back to cached content.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Constants.isNetworkAvailable(LiveActivity.this))
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                else
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Before KitKat, automatic image loading is turned off so page text renders first;
                // onPageFinished turns it back on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                else
                    mWebView.getSettings().setLoadsImagesAutomatically(false);
                // With no current URL the spinner is stopped here, because no page load will
                // follow to stop it in onPageFinished.
                if (mWebView.getUrl() == null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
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

                                          // Calls two functions that the loaded page is expected
                                          // to define, hiding the page's own header menu and back
                                          // button inside the app.
                                          mWebView.loadUrl("javascript: asian_hide_header_menu()");
                                          mWebView.loadUrl("javascript: asian_hide_back_button()");

                                          // Stops the pull-to-refresh spinner that onRefresh
                                          // started.
                                          mSwipeRefreshLayout.setRefreshing(false);

                                          if (Constants.isNetworkAvailable(LiveActivity.this))
                                              mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                          else
                                              mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                                          // Undoes the pre-KitKat image deferral once the page is
                                          // done, so images load after the text.
                                          if (!mWebView.getSettings().getLoadsImagesAutomatically())
                                              mWebView.getSettings().setLoadsImagesAutomatically(true);

                                          // Same dismissal as the onCreate timer; the null check
                                          // makes the two paths run only once between them.
                                          if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                              mProgressDialog.dismiss();
                                              mProgressDialog = null;
                                              mWebView.setEnabled(true);
                                          }
                                      }

                                      @Override
                                      public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                          Logger.d("page start loading!");
                                          super.onPageStarted(view, url, favicon);

                                          // A new page means a new video context, so the saved
                                          // playback time and any floating player from the
                                          // previous page are discarded.
                                          mcurrentPlaybackTime = 0;

                                          if (mIsFloatViewShow && !isFinishing()) {
                                              if (mPlayerView != null) {
                                                  mPlayerView.removePlayer();
                                                  mPlayerView = null;
                                              }
                                              mWindowManager.removeView(mFloatLayout);
                                              mIsFloatViewShow = false;

                                              // Portrait is locked again, since the floating
                                              // player is what allowed other orientations.
                                              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                          }
                                      }

                                      @Override
                                      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                          // The fallback message is shown only when the device is
                                          // offline; other load errors keep the WebView's default
                                          // handling.
                                          if (!Constants.isNetworkAvailable(LiveActivity.this)) {
                                              String data = "<style>\n" +
                                                      "   .content{   \n" +
                                                      "   position:absolute;  \n" +
                                                      "   top:50%;  \n" +
                                                      "   width:100%;  \n" +
                                                      "   height:100px; \n" +
                                                      "   text-align:center; \n" +
                                                      "</style>\n" +
                                                      "<div class='content'>OOPS,连接失败,请检查网络状态......</div>";
                                              // Newlines are escaped to \n so the markup fits on
                                              // one line inside a double-quoted script string, for
                                              // example "<style>\n" becomes "<style>\\n"; the
                                              // markup uses only single quotes so the script
                                              // string is not cut short.
                                              view.loadUrl("javascript:document.body.innerHTML=\"" + data.replace("\n", "\\n") + "\"");

                                              // The tag marks the page as failed; onResume sees it
                                              // and reloads the current URL when the user returns.
                                              mWebView.setTag("NETWORK_ERROR");
                                          }
                                          super.onReceivedError(view, errorCode, description, failingUrl);
                                      }

                                      @Override
                                      public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error) {
                                          final SslErrorHandler handlerFinal = handler;

                                          AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);

                                          String message = LiveActivity.this.getString(R.string.ssl_error);

                                          // Starts from a generic SSL message and replaces it for
                                          // the four known primary errors; any other error keeps
                                          // the generic text, and the warning text is added in
                                          // every case.
                                          switch (error.getPrimaryError()) {
                                              case SslError.SSL_NOTYETVALID:
                                                  message = LiveActivity.this.getString(R.string.ssl_notyetvalid);
                                                  break;
                                              case SslError.SSL_EXPIRED:
                                                  message = LiveActivity.this.getString(R.string.ssl_expired);
                                                  break;
                                              case SslError.SSL_IDMISMATCH:
                                                  message = LiveActivity.this.getString(R.string.ssl_idmismatch);
                                                  break;
                                              case SslError.SSL_UNTRUSTED:
                                                  message = LiveActivity.this.getString(R.string.ssl_untrusted);
                                                  break;
                                          }

                                          message += LiveActivity.this.getString(R.string.ssl_warning);

                                          builder.setTitle(LiveActivity.this.getString(R.string.ssl_title));
                                          builder.setMessage(message);

                                          builder.setPositiveButton(LiveActivity.this.getString(R.string.ssl_continue), new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  handlerFinal.cancel();
                                              }
                                          });

                                          builder.setNegativeButton(LiveActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  handlerFinal.cancel();
                                              }
                                          });

                                          final AlertDialog dialog = builder.create();
                                          dialog.show();
                                      }
                                  }
        );

        mWebView.setWebChromeClient(new WebChromeClient() {
                                        @Override
                                        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                                            Toast.makeText(LiveActivity.this, message, Toast.LENGTH_SHORT).show();
                                            result.confirm();
                                            return true;
                                        }
                                    }
        );

        // Remote debugging of page content is turned on only for debuggable builds, and only on
        // KitKat and later, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            mWebView.setWebContentsDebuggingEnabled(true);
        }

        // LOAD_DEFAULT when online; when offline, cached pages are used even if stale, so the page
        // can still open.
        if (Constants.isNetworkAvailable(this))
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        else
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        mWebView.getSettings().setDatabaseEnabled(true);

        // The database and app cache directories are private to the app, obtained through getDir,
        // which creates them if they do not exist.
        String dbPath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        String appCaceDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();

        mWebView.getSettings().setDatabasePath(dbPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCachePath(appCaceDir);

        // Page scripts reach the JavaScriptNextTv methods marked @JavascriptInterface through a
        // global object named NextTv.
        mWebView.addJavascriptInterface(new JavaScriptNextTv(this), "NextTv");

        // Registered after the earlier chrome client, this client is the one the WebView uses from
        // now on, so fullscreen video goes through myWebChromeClient.
        mWebChromeClient = new myWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSaveFormData(true);

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pausing the WebView halts its timers and media while the activity is in the background.
        if (mWebView != null)
            mWebView.onPause();

        // The floating player saves its position and releases before its layout is hidden;
        // onResume shows the layout and resumes it in reverse order.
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

            // No URL means nothing has loaded yet, so the start page is loaded again; otherwise a
            // page marked NETWORK_ERROR by onReceivedError is reloaded at its own URL.
            if (mWebView.getUrl() == null) {
                mWebView.setTag(null);
                mWebView.loadUrl(mUrl);
            }
            else if (mWebView.getUrl() != null) {
                if (mWebView.getTag() != null && mWebView.getTag().equals("NETWORK_ERROR")) {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every back press is consumed here; other keys go to the default handling.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // In landscape with the floating player shown, back only shrinks the player to its
            // portrait layout and locks portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIsFloatViewShow && !isFinishing()) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mIsFullScreen = false;

                // After 5000 ms the sensor is allowed to pick the orientation again, so the user
                // can rotate back into landscape later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 5000);
            }
            else {

                // Otherwise back first removes any floating player, then hides fullscreen video,
                // goes back in WebView history, or starts the double-press exit, in that order.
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
                } else if ((mCustomView == null) && (mWebView != null) && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    showExitDialog(this);
                }
            }

        } else {

            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * A press more than 2000 ms after the last shows a toast and records the time; a press within
     * 2000 ms finishes. For example, presses at t=10000 and t=11500 differ by 1500, so the second
     * one exits.
     */
    private void showExitDialog (Context context) {

        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mExitTime = System.currentTimeMillis();
        }
        else{
            finish();
            getApplication().onTerminate();
        }
    }

    /**
     * Shows HTML5 fullscreen video by moving the WebView's custom view into customViewContainer in
     * landscape and putting it back in portrait; mCustomView and customViewCallback hold the
     * shared state.
     */
    class myWebChromeClient extends WebChromeClient
    {
        private Bitmap      mDefaultVideoPoster;
        private View        mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
        {
            // Ignores the requested orientation and uses the two-argument path, which always goes
            // to sensor landscape.
            onShowCustomView(view, callback);
        }
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // The orientation changes before the duplicate check, so a rejected second request
            // still leaves landscape set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Only one custom view is kept; a second request is refused at once through its own
            // callback so the WebView does not wait on it.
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

        @Override
        public View getVideoLoadingProgressView() {

            // Inflated once and reused for every video that is loading.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(LiveActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }

            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {

            // Portrait is restored even when no custom view is showing, since mCustomView is
            // checked only after this.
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
            // Tells the WebView the fullscreen view is gone so it can resume inline display;
            // mCustomView is cleared last so inCustomView stays true until this runs.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
        }
    }

    final class JavaScriptNextTv {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptNextTv(Context c) {
            mContext = c;
        }

        /** Reports whether the active network is Wi-Fi */
        @JavascriptInterface
        public boolean isWifiConnected() {
            // Returns false when there is no active network as well as when the active one is not
            // Wi-Fi.
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkINfo = cm.getActiveNetworkInfo();

            if (networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI)
                return true;

            return false;
        }

        @JavascriptInterface
        public void onSocialShare() {
            Logger.d("onSocialShare");
            // The nested post sends the work through the shared handler queue after reaching the
            // UI thread, so it runs after already queued messages.
            LiveActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(LiveActivity.this, SocialShareActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK starts SocialShareActivity in a new task;
                            // title and URL are attached only when the WebView exists.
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

        @JavascriptInterface
        public void onVideoClick(String url) {
            Logger.d("onVideoClick=" + url);

            // The URL goes into a field, not a final local, so the intent receives the value
            // mVideoURL holds when the posted task runs.
            mVideoURL = url;

            LiveActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(LiveActivity.this, VideoPlayerActivity.class);
                            i.putExtra("URL", mVideoURL);
                            startActivity(i);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void onILiveStreamClick(String url) {
            Logger.d("onILiveStreamClick=" + url);
            // Copied into a final local so the anonymous inner task can capture it.
            final String weburl = url;

            LiveActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(LiveActivity.this, ILiveStreamActivity.class);
                            i.putExtra("URL", weburl);
                            startActivity(i);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void onBackClick() {
            // Lets the page's own back control trigger the same service request as onSimulateBack.
            onSimulateBack();
        }

        @JavascriptInterface
        public void playerReady(String serverURL , String uiConfId, String partnerId, String entryId, int playerWidth, int playerHeight, String Ks) {

            // Stores the player settings the page passes in, clears the playback time and logs
            // most of them before moving playback to the native player.
            mserverURL = serverURL;
            muiConfId  = uiConfId;
            mpartnerId = partnerId;
            mentryId   = entryId;
            mcurrentPlaybackTime = 0;

            mPlayerWidth = playerWidth;
            mPlayerHeight = playerHeight;
            mKs = Ks;

            Logger.d("mserverURL=" + mserverURL);
            Logger.d("muiConfId=" + muiConfId);
            Logger.d("mpartnerId=" + mpartnerId);
            Logger.d("mentryId=" + mentryId);
            Logger.d("mPlayerWidth=" + mPlayerWidth);
            Logger.d("playerHeight=" + mPlayerHeight);

            LiveActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // Loading is stopped first so the current page does not keep going
                            // once playback moves elsewhere.
                            if (mWebView != null)
                                mWebView.stopLoading();

                            // The page's current URL is loaded into the vpwebview WebView of the
                            // shared Constants.mVPView, so that view must already exist when this
                            // runs.
                            WebView vb = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
                            vb.loadUrl(mWebView.getUrl());

                            onSimulateBack();

                            // VideoPlayerActivity receives the same URL under the "URL" extra,
                            // matching onVideoClick.
                            Intent i = new Intent(LiveActivity.this, VideoPlayerActivity.class);
                            if (mWebView != null)
                                i.putExtra("URL", mWebView.getUrl());
                            startActivity(i);
                        }
                    });
                }
            });
        }
    }

    /**
     * Treats a single-finger fling as a swipe when it moves more than 100 px along an axis at over
     * 800 px/s on that axis; multi-touch or missing events return false.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 == null || e2 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;

            try {

                // Horizontal checks use velocityX and vertical checks use velocityY; for example
                // e1.x 300, e2.x 150 and velocityX -900 give a 150 px move and speed 900, so it
                // returns true.
                if ((e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) || (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800))
                    return true;
                else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800)
                    return true;
                else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800)
                    return true;

            } catch (Exception e) {

            }
            // Reached when no threshold is met or a comparison throws.
            return false;
        }
    }
}
