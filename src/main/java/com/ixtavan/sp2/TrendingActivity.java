/*
 * Shows a mobile web page in a WebView with pull-to-refresh and lets the page call back into the
 * app through a JavaScript bridge named NextTv. Bridge calls arrive off the UI thread, so each one
 * is posted to the UI thread and then to the shared handler before it starts another activity,
 * such as the video player, live stream, social share or Weibo share screens. WebView callbacks
 * keep the cache mode in step with network availability, show an offline message, ask the user
 * about SSL errors, and move fullscreen HTML5 video into a separate container. A floating player
 * window, tracked by mIsFloatViewShow, is resized on rotation and torn down on a new page load, on
 * back or on destroy. Back steps out of fullscreen video, then WebView history, and finally needs
 * a second press within two seconds to exit.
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
 * Host screen; it is its own click listener so that the share popup's buttons are handled in
 * onClick.
 */
public class TrendingActivity extends Activity implements View.OnClickListener {
     private WebView mWebView;
     private LinearLayout mFloatLayout;
     private FrameLayout customViewContainer;
     private myWebChromeClient mWebChromeClient;
     private SharePopupWindow mPopWindow;
     private Typeface mTypeface;
     private String mVideoURL;
     /**
      * Updated when the floating player leaves fullscreen on back; nothing shown here reads it.
      */
     private Boolean mIsFullScreen = false;
     private String mCookies = null;
     private float mcurrentPlaybackTime = 0;
     /**
      * Time in milliseconds of the last back press that showed the exit toast; showExitDialog
      * compares against it.
      */
     private long mExitTime = 0;
     private PlayerViewController mPlayerView;
     /**
      * True while the floating player window is attached to mWindowManager; every use of
      * mFloatLayout, wmParams and mPlayerView here is guarded by it.
      */
     private boolean mIsFloatViewShow = false;
     private int mgbheight = 0;
     private int mPlayerHeight = 0;
     private int mPlayerWidth = 0;
     private ProgressDialog mProgressDialog;
     /**
      * Created once per class load and shared by all instances; bridge callbacks and the splash
      * timer queue their work on it.
      */
     private static Handler handler = new Handler();
     private WindowManager mWindowManager;
     /**
      * Layout of the floating window in its small, portrait form; restored on portrait rotation
      * and on back from landscape.
      */
     private WindowManager.LayoutParams wmParams;
     /**
      * Start page, also reloaded by onResume when the WebView has no URL yet.
      */
     private String mUrl;
     private ImageView mBackImg;
     /**
      * Non-null exactly while a fullscreen HTML5 video view is shown; inCustomView and onKeyDown
      * rely on this.
      */
     private View mCustomView;
     /**
      * Callback from the WebView that must be told when the fullscreen view goes away, so the page
      * can leave fullscreen.
      */
     private WebChromeClient.CustomViewCallback customViewCallback;

    // kaltura
    private String mKs;
    /**
     * Player parameters copied from the page by playerReady; they are only stored and logged here.
     */
    private String mentryId;
    private String mpartnerId;
    private String mserverURL;
    private String muiConfId;
     /**
      * Pull-to-refresh wrapper; doWebViewSetup needs it assigned before it runs, which is why it
      * is looked up first.
      */
     private SwipeRefreshLayout mSwipeRefreshLayout;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          // Title removal has to come before setContentView, because window features cannot be
          // requested after content is set.
          super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.activity_trending);
          mTypeface = Typeface
                  .createFromAsset(getAssets(), "fonts/yahei.ttf");

          // Portrait with sensor flip; fullscreen video switches to landscape and back through
          // myWebChromeClient.
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

         mWebView = (WebView) findViewById(R.id.trendingwebview);
         customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

          mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.trendingswipe_container);

         // 基本设置
         doWebViewSetup();

          // The base URL is expected to end with a slash, because the page path is appended with
          // no separator.
          if (Constants.SERVER_URL != null){
              mUrl = Constants.SERVER_URL + "main-mobile/#todays-features";
         }
         else {
              mUrl = "https://www.media.example/main-mobile/#todays-features";
          }
          mWebView.loadUrl(mUrl);

          // 显示写载入图标
          if (mProgressDialog == null) {
              mProgressDialog = new ProgressDialog(this);
              mProgressDialog.setMessage(getString(R.string.loading_message));
              mProgressDialog.setCancelable(false);
              mProgressDialog.show();
              mWebView.setEnabled(false);
          }
          handler.postDelayed(new Runnable() {
               public void run() {
                    // The null and isShowing check makes this a no-op when onPageFinished has
                    // already closed the dialog first.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                         mProgressDialog.dismiss();
                         mProgressDialog = null;
                         if (mWebView != null) {
                             mWebView.setEnabled(true);
                         }
                    }
               }
          },500);
     }

     // 弹出下方菜单
     private void showPopupWindow(View parent) {
          // A new popup is built on each call; the dismiss listener clears the field so onClick's
          // dismiss targets the current one.
          mPopWindow = new SharePopupWindow(this, this);

          this.getWindow().findViewById(Window.ID_ANDROID_CONTENT);

          // Fixed height in pixels; it is also used to place the popup directly above the anchor.
          int height = 300;
          mPopWindow.setHeight(height);

          // 显示在 parent 的上方
          int[] location = new int[2];
          parent.getLocationOnScreen(location);
          // Places the popup's top edge one popup height above the parent's top edge; for example,
          // a parent at y=1500 puts the popup at y=1200, so it ends where the parent begins.
          mPopWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1]
                  - mPopWindow.getHeight());
          mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
               public void onDismiss() {
                    mPopWindow = null;
               }
          });
     }

     // 通知服务模拟返回
     private void onSimulateBack(){
          // The intent action is the package name and setPackage keeps delivery inside this app;
          // the service reads the "param" extra to learn that a back press is being simulated.
          Intent serviceIntent = new Intent(getPackageName());
          Bundle bundle = new Bundle();
          bundle.putString("param","onSimulateBack");
          serviceIntent.putExtras(bundle);
          serviceIntent.setPackage(getPackageName());
          startService(serviceIntent);
     }

     // 弹出菜单栏中的各项按钮的onClick 动作
     public void onClick(View v) {
          // Each share button first dismisses the popup, then shares the WebView's current title
          // and URL, or shows a toast if the WebView is gone.
          switch (v.getId()) {
               // Wechat Share
               case R.id.ll_wechat:
                    mPopWindow.dismiss();
                    if (mWebView == null) {
                         Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                         break;
                    }
                    // Scene 0 goes to the case labelled chat share, and scene 1 below to the
                    // timeline.
                    this.share2webchat(0, mWebView.getTitle(), mWebView.getUrl());
                    break;

               // Wechat Timeline Share
               case R.id.ll_wechat_friend:
                    mPopWindow.dismiss();
                    if (mWebView == null) {
                         Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                         break;
                    }
                    this.share2webchat(1, mWebView.getTitle(), mWebView.getUrl());
                    break;

               case R.id.ll_sinaweibo:
                    mPopWindow.dismiss();
                    if (mWebView == null) {
                         Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                         break;
                    }
                    this.share2SinaWeibo(mWebView.getTitle(), mWebView.getUrl());
                    break;
          }

     }

     @Override
     public void onConfigurationChanged(Configuration newConfig) {

          super.onConfigurationChanged(newConfig);
          // Only the floating player reacts to rotation; the WebView itself keeps its layout.
          if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
               if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Back to the saved small window; the flag call clears FORCE_NOT_FULLSCREEN
                    // and leaves the FULLSCREEN bit as it was, because setFlags only changes bits
                    // inside the mask.
                    mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
               } else {
                    // Fresh parameters let the floating window fill the whole screen at the
                    // top-left corner without taking key focus, so key events still reach the
                    // activity.
                    WindowManager.LayoutParams tmpParams = new WindowManager.LayoutParams();
                    tmpParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    tmpParams.format = PixelFormat.RGBA_8888;
                    tmpParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    tmpParams.gravity = Gravity.LEFT | Gravity.TOP;
                    tmpParams.x = 0;
                    tmpParams.y = 0;
                    tmpParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    tmpParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    mWindowManager.updateViewLayout(mFloatLayout, tmpParams);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
               }
          }
     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
          // Closes any fullscreen video first, so the WebView callback is told before the activity
          // goes away.
          if (inCustomView()) {
               hideCustomView();
          }

          // Removes the floating window and the player inside it so neither is left attached to
          // the window manager after the activity ends.
          if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
               if (mPlayerView != null) {
                    mPlayerView.removePlayer();
                    mPlayerView = null;
               }
               mWindowManager.removeView(mFloatLayout);
          }
     }

     // 注册code到微信sdk
     private void regToWx(){
          // The API object is created lazily and kept in Constants.api, so later calls and other
          // screens reuse the same instance.
          if (Constants.api == null) {
              Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
          }

          // Registration only happens when the app is installed and its API is supported;
          // otherwise a toast explains what to do and the API stays unregistered.
          if (!Constants.api.isWXAppInstalled()) {
               Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
          } else if (!Constants.api.isWXAppSupportAPI()) {
               Toast.makeText(this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
          } else {
               Constants.api.registerApp("YOUR_WECHAT_APP_ID");
          }
     }

     // 分享到微信消息
     private void share2webchat(int flag, String title, String url){

          // Registers first, so Constants.api is never null on the next line.
          this.regToWx();

          Logger.d("share2webchat="+flag);
          // Checked again here because regToWx only shows a toast and cannot stop the share.
          if (!Constants.api.isWXAppInstalled()) {
               Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
               return;
          }
          WXWebpageObject webpage = new WXWebpageObject();
          webpage.webpageUrl = url;
          WXMediaMessage msg = new WXMediaMessage(webpage);
          msg.title = title;
          msg.description = title;
          // The launcher icon serves as the thumbnail for the shared page.
          Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
          msg.setThumbImage(thumb);

          SendMessageToWX.Req req = new SendMessageToWX.Req();
          // The current time in milliseconds serves as a transaction id to tell one request's
          // reply from another's.
          req.transaction = String.valueOf(System.currentTimeMillis());
          req.message = msg;
          // 0 sends to a chat and 1 to the timeline, matching the two share buttons in onClick.
          req.scene = flag;
          Constants.api.sendReq(req);
     }

     // 分享到新浪微博
     private void share2SinaWeibo(String title, String url){
          // The Weibo share is done by WBShareActivity; share type 1 and the Title and URL extras
          // are what it receives.
          Intent i = new Intent(TrendingActivity.this, WBShareActivity.class);
          i.putExtra("key_share_type", 1);
          i.putExtra("Title", title);
          i.putExtra("URL", url);
          startActivity(i);
     }


     /**
      * True while a fullscreen video view is on screen.
      */
     public boolean inCustomView() {
          return (mCustomView != null);
     }

     /**
      * Goes through the chrome client so the same teardown runs as when the page itself leaves
      * fullscreen.
      */
     public void hideCustomView() {
          mWebChromeClient.onHideCustomView();
     }

     //h5 js interface
     final class JavaScriptNextTv {
          Context mContext;

          JavaScriptNextTv(Context c) {
               mContext = c;
          }

          @JavascriptInterface
          public boolean isWifiConnected() {
               // Returns false when there is no active network at all, and true only when the
               // active network is Wi-Fi.
               ConnectivityManager cm = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
               NetworkInfo networkINfo = cm.getActiveNetworkInfo();
               return (networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI);
          }

          @JavascriptInterface
          public void onSocialShare() {
               Logger.d("onSocialShare");
               // Bridge methods run on a WebView background thread, so the work is moved to the UI
               // thread and then queued again on the shared handler before the activity starts.
               TrendingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                         handler.post(new Runnable() {
                              public void run() {
                                   Intent i = new Intent(TrendingActivity.this, SocialShareActivity.class);
                                   // NEW_TASK is set for this start; the Title and URL extras are
                                   // left out when the WebView is gone.
                                   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                   if (mWebView!=null){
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
               Logger.d("onVideoClick="+url);
               // Stored in a field and read when the queued runnable runs, so a second click
               // before then replaces the first URL.
               mVideoURL = url;
               TrendingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                         handler.post(new Runnable() {
                              public void run() {
                                   Intent i = new Intent(TrendingActivity.this, VideoPlayerActivity.class);
                                   i.putExtra("URL", mVideoURL);
                                   startActivity(i);
                              }
                         });
                    }
               });
          }

         @JavascriptInterface
         public void onILiveStreamClick(final String url) {
             Logger.d("onILiveStreamClick="+url);
             // Unlike onVideoClick, the URL is captured as a final parameter, so each queued
             // launch keeps its own address.
             TrendingActivity.this.runOnUiThread(new Runnable() {
                 public void run() {
                     handler.post(new Runnable() {
                         public void run() {
                             Intent i = new Intent(TrendingActivity.this, ILiveStreamActivity.class);
                             i.putExtra("URL", url);
                             startActivity(i);
                         }
                     });
                 }
             });
         }

          @JavascriptInterface
          public void onBackClick() {
               TrendingActivity.this.onSimulateBack();
          }

          @JavascriptInterface
          public void playerReady(String serverURL, String uiConfId, String partnerId, String entryId,int playerWidth,
                                  int playerHeight, String ks) {

              // Keeps the page's player parameters and starts the playback position at zero for
              // the new entry.
              mserverURL = serverURL;
              muiConfId = uiConfId;
              mpartnerId = partnerId;
              mentryId = entryId;
              mcurrentPlaybackTime = 0;
              mPlayerWidth = playerWidth;
              mPlayerHeight = playerHeight;
              mKs = ks;

              Logger.d("mserverURL="+mserverURL);
              Logger.d("muiConfId="+muiConfId);
              Logger.d("mpartnerId="+mpartnerId);
              Logger.d("mentryId="+mentryId);
              Logger.d("mPlayerWidth="+mPlayerWidth);
              Logger.d("playerHeight="+mPlayerHeight);

              TrendingActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                      handler.post(new Runnable() {
                          public void run() {
                              if (mWebView != null) {
                                  // Stops this WebView loading so the current page is handed over
                                  // rather than replaced mid-load.
                                  mWebView.stopLoading();
                              }
                              // 在播放页的 WebView 中载入当前网址
                              WebView vb = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
                              vb.loadUrl(mWebView.getUrl());

                              // 回退
                              TrendingActivity.this.onSimulateBack();

                              Intent i = new Intent(TrendingActivity.this, VideoPlayerActivity.class);
                              if (mWebView!=null){
                                  i.putExtra("URL", mWebView.getUrl());
                              }
                              startActivity(i);
                          }
                      });
                  }
              });
          }
     }

     // 设置WebView
     private void doWebViewSetup() {
          // Asserts only run when Java assertions are enabled, so the real precondition is the
          // order of calls in onCreate.
          assert mWebView != null;
          assert mSwipeRefreshLayout != null;

          WebSettings webSettings = this.mWebView.getSettings();
          webSettings.setJavaScriptEnabled(true);
          webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
          // Constants sets the user-agent string, which onPageFinished logs.
          Constants.setWebViewUserAgentString(mWebView);

          mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
              public void onRefresh() {
                  // Online uses normal caching; offline serves cached copies even when stale, so a
                  // refresh without a network can still show something.
                  if (Constants.isNetworkAvailable(TrendingActivity.this)) {
                      mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                  } else {
                      mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                  }
                  // Before KitKat, images stay off during the load so text renders first;
                  // onPageFinished turns them back on.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                      mWebView.getSettings().setLoadsImagesAutomatically(true);
                  } else {
                      mWebView.getSettings().setLoadsImagesAutomatically(false);
                  }
                  // With no URL there is nothing to reload, so the spinner is stopped here,
                  // because onPageFinished will not run.
                  if (mWebView.getUrl() == null) {
                      mSwipeRefreshLayout.setRefreshing(false);
                      return;
                  }
                  mWebView.loadUrl(mWebView.getUrl());
              }
          });

          // 载入跳转
          mWebView.setWebViewClient(new WebViewClient() {

               @Override
               public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                   Logger.d("UserAgentString="+view.getSettings().getUserAgentString());

                   Logger.d("url="+url);
                   Logger.d("page finished loading!");
                   // Calls a function defined by the page to hide its own header menu, because the
                   // app supplies its own navigation.
                   mWebView.loadUrl("javascript: asian_hide_header_menu()");
                   // Ends the pull-to-refresh spinner that onRefresh left running.
                   mSwipeRefreshLayout.setRefreshing(false);
                   // Recomputed after each load, so a network that came or went during the load
                   // sets the mode for the next request.
                   if (Constants.isNetworkAvailable(TrendingActivity.this)) {
                       mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                   } else {
                       mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                   }

                   // Re-enables images held back on older devices, so they load now that the text
                   // is shown.
                   if (mWebView.getSettings().getLoadsImagesAutomatically() == false) {
                       mWebView.getSettings().setLoadsImagesAutomatically(true);
                   }

                   // Closes the splash dialog if the 500 ms timer in onCreate has not yet done so,
                   // and unlocks the WebView.
                   if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        mWebView.setEnabled(true);
                   }
               }

               @Override
               public void onPageStarted(WebView view, String url,
                                         Bitmap favicon) {
                   Logger.d("page start loading!");
                   super.onPageStarted(view, url, favicon);
                   // Each new page starts its playback position at zero.
                   mcurrentPlaybackTime = 0;
                   // A new page closes the floating player: the player is released, the window
                   // removed, the flag cleared and the screen locked back to portrait.
                   if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
                       // 关闭悬浮窗口
                       if (mPlayerView != null) {
                           mPlayerView.removePlayer();
                           mPlayerView = null;
                       }
                       mWindowManager.removeView(mFloatLayout);
                       mIsFloatViewShow = false;
                       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                   }
               }

              @Override
              public void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {
                      // The message is shown only when offline; other load errors fall through to
                      // the default handling.
                      if (!Constants.isNetworkAvailable(TrendingActivity.this)) {
                          // Single quotes inside the markup keep the double-quoted JavaScript
                          // string below from ending early.
                          String data = "<style>\n" +
                                  "   .content{   \n" +
                                  "   position:absolute;  \n" +
                                  "   top:50%;  \n" +
                                  "   width:100%;  \n" +
                                  "   height:100px; \n" +
                                  "   text-align:center; \n" +
                                  "</style>\n" +
                                  "<div class='content'>OOPS,连接失败,请检查网络状态......</div>";
                          // Newlines become the two characters \n so the markup fits in a
                          // single-line JavaScript string, which then replaces the page body.
                          view.loadUrl( "javascript:document.body.innerHTML=\"" + data.replace("\n", "\\n") + "\"");
                          // The tag marks the page as an error page, so onResume reloads the real
                          // URL and clears the tag.
                          mWebView.setTag("NETWORK_ERROR");
                      }
                  super.onReceivedError(view, errorCode, description, failingUrl);
              }

               @Override
               public void onReceivedSslError(WebView view,
                                              SslErrorHandler handler, SslError error) {
                    // Kept final so the dialog's button listeners can answer the WebView later;
                    // until one of them does, the load waits.
                    final SslErrorHandler handlerFinal = handler;
                    AlertDialog.Builder builder = new AlertDialog.Builder(TrendingActivity.this);
                    String message = getString(R.string.ssl_error);
                    // Picks a message for the four known primary errors; any other code keeps the
                    // generic ssl_error text.
                    switch (error.getPrimaryError()) {
                         case SslError.SSL_UNTRUSTED:
                              message = getString(R.string.ssl_untrusted);
                              break;
                         case SslError.SSL_EXPIRED:
                              message = getString(R.string.ssl_expired);
                              break;
                         case SslError.SSL_IDMISMATCH:
                              message = getString(R.string.ssl_idmismatch);
                              break;
                         case SslError.SSL_NOTYETVALID:
                              message = getString(R.string.ssl_notyetvalid);
                              break;
                    }
                    // The warning text is added after every message, the generic one included.
                    message += getString(R.string.ssl_warning);

                    builder.setTitle(getString(R.string.ssl_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.ssl_continue),
                            new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                      handlerFinal.cancel();
                                 }
                            });
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                      handlerFinal.cancel();
                                 }
                            });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
               }
          });

          // JS 弹窗以 Toast 显示
          mWebView.setWebChromeClient(new WebChromeClient() {

               @Override
               public boolean onJsAlert(WebView view, String url, String message,
                                        JsResult result) {
                    // Shows the alert text as a toast and confirms the result straight away, so
                    // the script never blocks on a dialog.
                    Toast.makeText(TrendingActivity.this, message, Toast.LENGTH_SHORT).show();
                    result.confirm();
                    return true;
               }

          }); // mWebView.setWebChromeClient(new WebChromeClient()

         // Remote debugging of page content is turned on only for debuggable builds on KitKat and
         // later.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
             WebView.setWebContentsDebuggingEnabled(true);
         }

        // Sets the first load's cache mode with the same rule used on refresh and after each page
        // finishes.
        if (Constants.isNetworkAvailable(TrendingActivity.this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

         mWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        }
        else {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }
        mWebView.getSettings().setDatabaseEnabled(true);
        // Both storage paths are private directories of the app.
        String dbPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        String appCaceDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(dbPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCachePath(appCaceDir);

         // After this call page scripts reach JavaScriptNextTv as window.NextTv.
         mWebView.addJavascriptInterface(new JavaScriptNextTv(this), "NextTv");

         // This client replaces the one set above; it takes over fullscreen video through
         // onShowCustomView and onHideCustomView.
         mWebChromeClient = new myWebChromeClient();
         mWebView.setWebChromeClient(mWebChromeClient);
         mWebView.getSettings().setJavaScriptEnabled(true);
         mWebView.getSettings().setAppCacheEnabled(true);
         mWebView.getSettings().setBuiltInZoomControls(false);

         mWebView.getSettings().setSaveFormData(true);

     }

     private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
               // Any fling longer than 100 px with more than 800 px/s speed on the same axis gives
               // true, in either direction.
               boolean result = false;
               try {
                    // Flings with a missing start event or more than one pointer are rejected at
                    // once.
                    if (e1 != null && e2 != null){
                         if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1)) {
                              return false;
                         }
                    }
                    else {
                         return false;
                    }

                    // Example: a start at x=400 and an end at x=250 is 150 px to the left; with
                    // velocityX of -900, its absolute value 900 passes 800, so it counts.
                    if ((e1.getX() - e2.getX()) > 100.0F && Math.abs(velocityX) > 800.0F) {
                         // 向左滑动
                         result = true;
                    } else if ((e2.getX() - e1.getX()) > 100.0F && Math.abs(velocityX) > 800.0F) {
                         // 向右滑动
                         result = true;
                    }

                    // Checked apart from the horizontal test, so a diagonal fling passing either
                    // axis still gives true.
                    if ((e1.getY() - e2.getY()) > 100.0F && Math.abs(velocityY) > 800.0F) {
                         // 向上滑动
                         result = true;
                    } else if ((e2.getY() - e1.getY()) > 100.0F && Math.abs(velocityY) > 800.0F) {
                         //向下滑动
                         result = true;
                    }
               } catch (Exception e) {
                    // nothing
               }
               // An exception anywhere above leaves result at its value so far, false unless a
               // check had already passed.
               return result;
          }
     }

     @Override
     protected void onPause() {
          super.onPause();
          if (mWebView != null) {
               // Pausing the WebView stops its timers and media while the activity is hidden.
               mWebView.onPause();
          }

          // The floating player saves its position and is hidden, and onResume reverses both.
          if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
               mPlayerView.releaseAndSavePosition();
               mFloatLayout.setVisibility(View.GONE);
          }
     }

     @Override
     protected void onResume() {
          super.onResume();
          if (mWebView != null){
              mWebView.onResume();
              // A WebView with no URL, for example after a failed first load, is sent to the start
              // page again.
              if (mWebView.getUrl() == null) {
                  mWebView.setTag(null);
                  mWebView.loadUrl(mUrl);
              }
              else if (mWebView.getUrl() != null && mWebView.getTag()!= null && mWebView.getTag().equals("NETWORK_ERROR")){
                  mWebView.setTag(null);
                  mWebView.loadUrl(mWebView.getUrl());
              }
          }

          // Shows the floating window again and resumes playback from the position saved in
          // onPause.
          if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
               mFloatLayout.setVisibility(View.VISIBLE);
               mPlayerView.resumePlayer();
          }
     }

     // 物理按键监听
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
          // Back is always consumed here; other keys go to the default handling.
          boolean ret = true;
          if (keyCode == KeyEvent.KEYCODE_BACK) {
               // In landscape, back first shrinks the fullscreen floating player to its small
               // portrait window instead of leaving the page.
               if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && mIsFloatViewShow && !TrendingActivity.this.isFinishing()) {
                    mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    mIsFullScreen = false;

                    // After 5000 ms the lock is lifted to full sensor rotation, which gives the
                    // portrait switch time to settle before the user can rotate again.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                         @Override
                         public void run() {
                              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                         }
                    };
                    handler.postDelayed(runnable,5000);
               }
               else {
                    // Otherwise back closes the floating player, then still goes on to the steps
                    // below in the same press.
                    if (mIsFloatViewShow && !TrendingActivity.this.isFinishing()){
                         // 关闭悬浮窗口
                         mcurrentPlaybackTime = 0;
                         if (mPlayerView != null) {
                              mPlayerView.removePlayer();
                              mPlayerView = null;
                         }
                         mWindowManager.removeView(mFloatLayout);
                         mIsFloatViewShow = false;
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    // Order matters: fullscreen video closes first, then WebView history goes back
                    // one page, and only at the first page does the exit prompt run.
                    if (inCustomView()) {
                         hideCustomView();
                    }
                    else if (mCustomView == null && mWebView != null && mWebView.canGoBack()) {
                         mWebView.goBack();
                    }
                    else {
                         showExitDialog(TrendingActivity.this);
                    }
               }
          } else {
               ret = super.onKeyDown(keyCode, event);
          }
          return ret;
     }

     private void showExitDialog(Context context) {
          // Two back presses within 2000 ms exit: a first press at t=10000 sets mExitTime, and a
          // second at 11500 (1500 ms later) finishes, while one at 12500 (2500 ms) only shows the
          // toast again.
          if ((System.currentTimeMillis() - mExitTime) > 2000) {
               Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.CENTER, 0, 0);
               toast.show();
               mExitTime = System.currentTimeMillis();
          } else {
               finish();
               getApplication().onTerminate();
          }
     }

     /**
      * Moves HTML5 fullscreen video out of the WebView into customViewContainer and restores it
      * afterwards; mCustomView records which state is active.
      */
     class myWebChromeClient extends WebChromeClient {
          private View mVideoProgressView;
          private Bitmap mDefaultVideoPoster;

          @Override
          public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
               // The requested orientation is ignored; the two-argument version always forces
               // landscape.
               this.onShowCustomView(view,callback);
          }

          //播放网络视频时全屏会被调用的方法
          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
               // A second request while one view is already shown is refused by telling its
               // callback it has been hidden.
               if(mCustomView != null)
               {
                    callback.onCustomViewHidden();
                    return;
               }
               mCustomView = view;
               // The WebView is hidden while the video view fills the container in its place.
               mWebView.setVisibility(View.GONE);
               customViewContainer.setVisibility(View.VISIBLE);
               customViewContainer.addView(view);
               customViewCallback = callback;
          }

          @Override
          public View getVideoLoadingProgressView() {

               // Inflated once on first use and reused for every later video load.
               if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(TrendingActivity.this);
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
               }
               return mVideoProgressView;
          }

          //视频播放退出全屏会被调用的
          @Override
          public void onHideCustomView() {
               // Returns to portrait and calls super before the null check, so both happen even
               // when no custom view is shown.
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
               super.onHideCustomView();
               if (mCustomView == null)
                    return;

               // Hide the custom view.
               mCustomView.setVisibility(View.GONE);
               // Remove the custom view from its container.
               mWebView.setVisibility(View.VISIBLE);
               customViewContainer.setVisibility(View.GONE);
               customViewContainer.removeView(mCustomView);
               // Tells the WebView the fullscreen view is gone, and then clears mCustomView so
               // inCustomView returns false.
               customViewCallback.onCustomViewHidden();

               mCustomView = null;
          }
     }
}
