/*
 * Runs two third-party sign-in flows that end in the same server step. A Google tap launches the
 * sign-in intent under GOOGLE_RC_SIGN_IN, and a Facebook tap registers a fresh CallbackManager
 * before starting the SDK login; both results come back through onActivityResult. The provider
 * token then goes to a login processor, whose success callback broadcasts an action limited to
 * this package and carrying the JSON reply, then saves the reply's fields. CommandReceiver,
 * registered in onCreate and unregistered in onDestroy, hears those broadcasts and closes the
 * progress dialog referenced by loginProgress.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.FacebookLoginProcessor;
import com.ixtavan.sp2.server.processors.GoogleLoginProcessor;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen offering Facebook and Google sign-in, and a row that opens the phone-number login
 * (LoginActivity). The provider token is exchanged with the
 * server, and the returned profile and session are stored through SharedPrefHelper. The session is
 * also pushed into the first WebView held in Constants.mViews.
 */
public class LoginActivity2 extends AppCompatActivity implements
        View.OnTouchListener,GoogleApiClient.OnConnectionFailedListener {
    private LinearLayout llGoogle;
    private LoginHeaderView mHeaderView;
    private LinearLayout llFacebook;
    private LinearLayout llPhone;

    /**
     * Built in onCreate, and it must stay the same instance so onDestroy can unregister what was
     * registered.
     */
    private CommandReceiver cmdReceiver;
    private IntentFilter intentFilter;

    private GoogleSignInOptions gso;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the ID token from the last successful Google sign-in and stays empty until one
     * succeeds.
     */
    private String googleToken = "";
    /**
     * onActivityResult uses this code to pick out the Google result, because Facebook results
     * arrive through the same method.
     */
    private int GOOGLE_RC_SIGN_IN = 1003;


    /**
     * Refers to the dialog from the latest displayLoadingDialog call and is null until the first
     * one, which is why closeLoadingDialog checks for null.
     */
    private ProgressDialog loginProgress;
    private String FILE_NAME = "LoginActivity2";



    /**
     * Stays null until the first Facebook tap, and onActivityResult forwards results to it only
     * once it exists.
     */
    private CallbackManager mFBCallbackManager = null;

    /**
     * A first Back press shows a toast and stamps mExitTime, and a second press within 2000 ms
     * finishes the activity. For example, with presses at t and t+1500 the second one exits, but a
     * second press at t+2500 only shows the toast again.
     */
    private void showExitDialog(Context context) {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast toast = Toast.makeText(LoginActivity2.this.getApplicationContext(),
                    getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mExitTime = System.currentTimeMillis();
        } else {
            LoginActivity2.this.finish();
            getApplication().onTerminate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_activity2);

        cmdReceiver = new CommandReceiver();
        intentFilter = new IntentFilter();
        // These two action names must match the ones googleLoginToServer and facebookLoginToServer
        // broadcast, or the receiver never closes the dialog.
        intentFilter.addAction("android.intent.facebook.login");
        intentFilter.addAction("android.intent.google.login");


        // The Facebook SDK is initialised here so that LoginManager is ready when facebookLogin
        // runs.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestServerAuthCode(getString(R.string.google_server_client_id))
                .build();
// Build a GoogleApiClient with access to the Google Sign-In API and the
// options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */,
                        this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


        mHeaderView = (LoginHeaderView) findViewById(R.id.login_HeaderView);
        mHeaderView.setHeaderTitle(R.string.account_login);

        llFacebook=(LinearLayout)findViewById(R.id.ll_facebook);
        llFacebook.setClickable(true);
        llFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                facebookLogin();
            }
        });

        llGoogle=(LinearLayout)findViewById(R.id.ll_google);
        llGoogle.setClickable(true);
        llGoogle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                googleSignIn();

            }
        });

        llPhone=(LinearLayout)findViewById(R.id.ll_phone);
        llPhone.setClickable(true);
        llPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                startActivity(new Intent(LoginActivity2.this, LoginActivity.class));
            }
        });

        // Only senders holding Constants.LOGIN_PERMISSION reach this receiver, and the
        // registration must be paired with unregisterReceiver in onDestroy.
        registerReceiver(cmdReceiver, intentFilter, Constants.LOGIN_PERMISSION, null);
        // init view
        doShowUI();
    }

    /**
     * Makes both provider rows visible, whatever visibility the layout gave them.
     */
    private void doShowUI() {

        llFacebook.setVisibility(View.VISIBLE);
        llGoogle.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call from onCreate, because a receiver left registered would
        // outlive the activity.
        unregisterReceiver(cmdReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the default finish is replaced by the two-press
        // exit in showExitDialog.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showExitDialog(this);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Both actions get the same handling: the loading dialog is closed, and the "json" extra is
     * not read.
     */
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive");
            if (intent != null) {
                if (intent.getAction().equals(
                        "android.intent.facebook.login")) {
                    if (intent != null) {

                        closeLoadingDialog();

                    }

                }else if (intent.getAction().equals(
                        "android.intent.google.login")) {

                    if (intent != null) {
                        closeLoadingDialog();
                    }

                }

            }
        }
    }


    /**
     * Because this starts at zero, the first Back press always exceeds 2000 ms of elapsed time and
     * shows the toast.
     */
    private long mExitTime = 0;




    //<<< ============ Google+ Login Start ============

    private void handleGoogleSignInResult(GoogleSignInResult result)
    {

        // Only the ID token requested in onCreate is sent to the server. A failed result is logged
        // and shown as login_error; no dialog is left to close.
        if (result.isSuccess()) {
            // Signed in successfully, log in to the server with the ID token.
            GoogleSignInAccount acct = result.getSignInAccount();
            googleToken = acct.getIdToken();
            googleLoginToServer(googleToken);
        } else {
            Logger.e("Failed to sign in google: " + result.toString());
            Toast.makeText(LoginActivity2.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
        }
    }



    private void googleSignIn()
    {
        // The client built in onCreate carries the options that request the ID token read later in
        // handleGoogleSignInResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        signInIntent.addCategory("scope:oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile");
        signInIntent.putExtra("service","oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile");

        // The outcome comes back to onActivityResult under GOOGLE_RC_SIGN_IN.
        startActivityForResult(signInIntent, GOOGLE_RC_SIGN_IN);
    }


    private void googleSignOut()
    {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Logger.d("signOut status: " + status.toString());
                    }
                });
    }

    private void googleLoginToServer(String token) {

        GoogleLoginProcessor processor = new GoogleLoginProcessor(this);
        processor.request(this, token, new JsonRequestCallback() {

            @Override
            public void onRequestSuccess(final JSONObject value) {
                Logger.d(value.toString());

                //通知WEBVIEW Google登錄完成
                Intent i=new Intent();
                i.setAction("android.intent.google.login");
                // Setting the package limits delivery to receivers inside this app.
                i.setPackage(getPackageName());
                i.putExtra("json", value.toString());

                getApplicationContext().sendBroadcast(i);

                try {
                    // getString throws JSONException when a key is missing, and the catch then
                    // skips every later step. For example, a reply without "sessionID" still
                    // stores the three profile values, but it sets no cookie, shows no toast and
                    // opens no dialog.
                    String nickname = value.getString("nickname");
                    String headimgurl = value.getString("headimgurl");
                    String openid = value.getString("openid");
                    SharedPrefHelper.set(getApplicationContext(), "profile_nickname",nickname);
                    SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl",headimgurl);
                    SharedPrefHelper.set(getApplicationContext(), "profile_openid",openid);

                    String auth_cookie = value.getString("sessionID");
                    SharedPrefHelper.set(LoginActivity2.this, "auth_cookie", auth_cookie);
                    if(Constants.mViews.size()>0) {
                        // Only the first entry of Constants.mViews is used, and its hsmwebview
                        // child is cast to WebView.
                        WebView vb= (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
                        // JSONObject.quote turns the cookie into a valid JavaScript string
                        // literal; for example, abc"d becomes "abc\"d".
                        vb.loadUrl("javascript:set_login_cookie(" + JSONObject.quote(auth_cookie) + ")");

                    }

                    Toast.makeText(LoginActivity2.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();

                    // This dialog opens only after the broadcast above has been sent, so
                    // CommandReceiver dismisses whatever loginProgress refers to when that
                    // broadcast reaches it.
                    displayLoadingDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onRequestFailed(final String errorMessage) {
                Logger.e(errorMessage);

                // The Google path opens no dialog before the request, so a failure has nothing to
                // close.
                Toast.makeText(LoginActivity2.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == GOOGLE_RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }

        // Every result, including Google's, is also passed to the Facebook manager once it exists,
        // and that manager handles the request codes of its own login.
        CallbackManager callbackManager = getFacebookCallbackManager();
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient!=null) {
            // Connects the client when the activity becomes visible, so the sign-in intent and
            // signOut calls have a connection to work with.
            mGoogleApiClient.connect();
        }
    }

    /**
     * Required as the listener given to enableAutoManage, but connection failures get no handling
     * here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // ============ Google+ Login End >>> ============




    //<<< ============ Facebook Login Start ============

    private void facebookLogin() {
        // Each tap creates a new manager and replaces the previous one, so onActivityResult
        // forwards only to the latest.
        mFBCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFBCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The dialog opens before the server call, and it is closed either by
                        // CommandReceiver on the success broadcast or in onRequestFailed.
                        displayLoadingDialog();
                        AccessToken accessToken=loginResult.getAccessToken();
                        if (accessToken!=null)
                        {
                            facebookLoginToServer(accessToken.getToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only logs, because no dialog has been opened at this point.
                        Logger.d("facebookLogin onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        exception.printStackTrace();
                        Toast.makeText(getApplication(), exception.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });

        // Starts the SDK login, whose result arrives in onActivityResult and is passed on to
        // mFBCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email"));
    }
    public CallbackManager getFacebookCallbackManager() {
        return mFBCallbackManager;
    }
    private void facebookLoginToServer(String token) {

        // The Application context is used here, and the callbacks below rely on it as well.
        FacebookLoginProcessor processor = new FacebookLoginProcessor(getApplication());
        processor.request(getApplication(), token, new JsonRequestCallback() {

            @Override
            public void onRequestSuccess(final JSONObject value) {
                Logger.d(value.toString());

                //通知WEBVIEW Facebook登錄完成
                Intent i=new Intent();
                // This action matches the filter from onCreate, so the receiver closes the dialog
                // opened in onSuccess.
                i.setAction("android.intent.facebook.login");
                i.setPackage(getApplication().getPackageName());
                i.putExtra("json", value.toString());

                getApplication().getApplicationContext().sendBroadcast(i);

                try {
                    String nickname = value.getString("nickname");
                    String headimgurl = value.getString("headimgurl");
                    String openid = value.getString("openid");
                    SharedPrefHelper.set(getApplicationContext(), "profile_nickname",nickname);
                    SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl",headimgurl);
                    SharedPrefHelper.set(getApplicationContext(), "profile_openid",openid);


                    String auth_cookie = value.getString("sessionID");
                    SharedPrefHelper.set(getApplication(), "auth_cookie", auth_cookie);
                    // Works as in the Google path: only the first WebView gets the quoted session
                    // cookie.
                    if(Constants.mViews.size()>0) {
                        WebView vb= (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
                        vb.loadUrl("javascript:set_login_cookie(" + JSONObject.quote(auth_cookie) + ")");

                    }

                    Toast.makeText(getApplication(), getApplication().getString(R.string.login_success), Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onRequestFailed(final String errorMessage) {
                Logger.e(errorMessage);
                // Shows the server's own message instead of login_error, then closes the dialog
                // opened in onSuccess.
                Toast.makeText(getApplication(), errorMessage, Toast.LENGTH_SHORT).show();
                closeLoadingDialog();
            }
        });
    }

    // ============ Facebook Login End >>> ============

    /**
     * Signs out of Facebook. MeLocalActivity calls it on an instance that was never started, so it
     * uses nothing of the activity.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Base64 of the SHA-1 digest ("SHA") of each signing certificate, each one logged. The last
     * one is returned, or null when there is no signature or on any exception. Base64.DEFAULT
     * appends a line break.
     */
    public static String printKeyHash(Activity context) {
        String key=null;
        try {
            String packageName = context.getApplicationContext().getPackageName();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            Logger.e("Package Name=" + context.getApplicationContext().getPackageName());

            for (Signature signature : packageInfo.signatures) {
                // A new digest is taken for each signature, so no bytes carry over from one
                // certificate to the next.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                Logger.e("Key Hash=" + key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Logger.e("Name not found" + e1.toString());

        } catch (NoSuchAlgorithmException e) {
            Logger.e("No such an algorithm" + e.toString());
        } catch (Exception e) {
            Logger.e("Exception" + e.toString());
        }

        return key;
    }


    public void displayLoadingDialog() {
        // Each call builds a new dialog and replaces the reference, so closeLoadingDialog can
        // reach only the most recent one.
        loginProgress = new ProgressDialog(this);
        loginProgress.setCancelable(false); //点击其他区域也无法消失
        loginProgress.setIndeterminate(true);
        loginProgress.setTitle("Logging in");
        loginProgress.setMessage("Please wait...");
        loginProgress.show();

    }

    /**
     * Safe to call before any dialog has been shown, because the null check covers that case.
     */
    public void closeLoadingDialog() {
        if (loginProgress!=null)
            loginProgress.dismiss();
    }
}
