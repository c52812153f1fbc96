/*
 * Login screen that takes a mobile number in the username field and an SMS activation code in the
 * password field. The get-code button sends the number through LoginProcessor, then disables
 * itself and runs a once-a-second countdown through handler and runnable. When the countdown ends,
 * the button is re-enabled and later clicks go through doGetActiveCodeAgain, which restarts the
 * count. Login sends the number and code through VerifySignupProcessor. On success it broadcasts
 * the reply, stores profile fields and the session cookie in shared preferences, and passes the
 * cookie to the first registered web view. Activity results are routed to the Weibo and QQ
 * social-login handlers, and leaving takes two back presses within 2 seconds.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.LoginProcessor;
import com.ixtavan.sp2.server.processors.VerifySignupProcessor;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Time of the last back press that showed the exit toast; 0 until the first press.
	 */
	private long mExitTime = 0;

	/**
	 * Becomes true when the first countdown reaches zero, and from then on routes get-code clicks
	 * to doGetActiveCodeAgain.
	 */
	private boolean mReVerify = false;
	

	private void showExitDialog(Context context) {
		// A first press always toasts, because the current time is far more than 2000 ms past 0.
		// Example: a toast at t=0 followed by a press at t=1500 ms (difference 1500, not over
		// 2000) finishes, while a press at t=2500 ms toasts again and restarts the window.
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

	private SocialLogin mSocialLogin;
	private Button mRegister;
	private Button mLogin;
	private TextView mTitle;
	private Button mUsernameClear;
	private Button mPwdClear;
	private Button mGetActiveCode;
	private EditText mUsername;
	private EditText mPwd;

	/**
	 * Shows the username clear button only while that field has text.
	 */
	private TextWatcher mUsernameWatcher;
	
	private TextWatcher mPasswordWatcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginview);

		mSocialLogin = (SocialLogin) findViewById(R.id.login_SocialLogin);

		mRegister = (Button) findViewById(R.id.login_register);
		mRegister.setOnClickListener(this);

		mLogin = (Button) findViewById(R.id.login);
		mLogin.setOnClickListener(this);
		findViewById(R.id.login_forget).setOnClickListener(this);

		// The watchers have to exist before they are attached below; they use the clear buttons,
		// which are assigned later but are only touched on later edits.
		initWatcher();
		
		mUsername = (EditText) findViewById(R.id.et_username);
		mUsername.addTextChangedListener(mUsernameWatcher);
		mPwd = (EditText) findViewById(R.id.et_login_active);
		mPwd.addTextChangedListener(mPasswordWatcher);

		
		mUsernameClear = (Button) findViewById(R.id.bt_username_clear);
		mUsernameClear.setOnClickListener(this);

		mPwdClear = (Button) findViewById(R.id.bt_login_active_clear);
		mPwdClear.setOnClickListener(this);

		mGetActiveCode = (Button) findViewById(R.id.bt_login_get_active);
		mGetActiveCode.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.login_title);
		mTitle.setText(getString(R.string.app_name) + getString(R.string.login_title_label));

		mHeaderView = (LoginHeaderView) findViewById(R.id.login_HeaderView);
		mHeaderView.setHeaderTitle(R.string.login_login);

		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's life.
		cmdReceiver = new CommandReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.wechat.login");
		intentFilter.addAction("android.intent.weibo.login");
		intentFilter.addAction("android.intent.8sianmedia.login");
		registerReceiver(cmdReceiver, intentFilter);
	}

	private void initWatcher(){
		 mUsernameWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					mUsernameClear.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the button's space, so the layout does not
					// shift as text comes and goes.
					mUsernameClear.setVisibility(View.INVISIBLE);
				}
			}
		};
	
		mPasswordWatcher=new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					mPwdClear.setVisibility(View.VISIBLE);
				} else {
					mPwdClear.setVisibility(View.INVISIBLE);
				}
			}
		};

	}
	private void forgetPassword() {
		Intent i = new Intent(this, ForgetPWDActivity.class);
		// NEW_TASK is added to each intent that opens the forgot-password and register screens.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void registerNow() {
		Intent i = new Intent(this, RegisterNowActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void login() {

		String username = mUsername.getText().toString();
		String activecode = mPwd.getText().toString();
		// An empty number or code shows a warning toast and sends no request.
		if (username != null && !username.equals("")) {
		
			if (activecode != null && !activecode.equals("")) {

				VerifySignupProcessor processor = new VerifySignupProcessor(this);
				// The fixed "86" argument is passed along with the number and code; the callback
				// runs when the processor gets a reply.
				processor.request(this, "86", username, activecode, new JsonRequestCallback() {

					@Override
					public void onRequestSuccess(JSONObject value) {
						Logger.d(value.toString());

						// The reply is broadcast before any field is parsed, so listeners get it
						// even if parsing fails below. setPackage limits delivery to this app.
						Intent i = new Intent();
						i.setAction("android.intent.8sianmedia.login");
						i.setPackage(getApplicationContext().getPackageName());
						i.putExtra("json", value.toString());
						getApplicationContext().sendBroadcast(i);
						try
						{
							// getString throws JSONException when a key is missing, which skips
							// the remaining preference writes, the cookie hand-off and the success
							// toast.
							final String nickname = value.getString("nickname");
							final String headimgurl = value.getString("headimgurl");
							final String openid = value.getString("openid");
							SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
							SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
							SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
							// sessionID is a JSON object. Its string form is stored and also
							// inserted as an object literal into the set_login_cookie JavaScript
							// call.
							JSONObject auth_cookie = value.getJSONObject("sessionID");
							SharedPrefHelper.set(LoginActivity.this, "auth_cookie", auth_cookie.toString());
							// Only the first entry of Constants.mViews receives the cookie, and
							// only if the list has any entries.
							if(Constants.mViews.size()>0){
								final WebView vb = (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
								vb.loadUrl("javascript:set_login_cookie(" + auth_cookie.toString() + ")");
							}
							Toast.makeText(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(String errorMessage) {
						Logger.e(errorMessage);
						Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});

			} else {
				Toast.makeText(this, getString(R.string.input_activecode_warning), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.input_username_warning), Toast.LENGTH_SHORT).show();
		}
	}

	Handler handler = new Handler();
	/**
	 * Seconds left on the get-code countdown; it starts at 90 and ends at 0, where the runnable
	 * stops rescheduling itself.
	 */
	int mRunCount = 90;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Drops any other pending post of this runnable, so repeated posts merge into a single
			// tick chain.
			handler.removeCallbacks(this);
			// Trace: the text is set to 90 and the first tick comes 1 s later and shows 89. The
			// tick at about 90 s moves the count from 1 to 0 and shows 0, and the next tick
			// re-enables the button, about 91 s after the request.
			if (mRunCount == 0) {
				mGetActiveCode.setEnabled(true);
				mGetActiveCode.setClickable(true);
				mGetActiveCode.setText(getString(R.string.signup_mobile_active_label_again));
				mReVerify = true;
			} else {
				// Rescheduled before decrementing, so the chain keeps going until a tick finds the
				// count already at 0.
				handler.postDelayed(this, 1000);
				mRunCount = mRunCount - 1;

				mGetActiveCode.setText(String.valueOf(mRunCount) + getString(R.string.signup_mobile_active_label_again));
			}
		}
	};

	private void doGetActiveCode() {
		String mobilenumber = mUsername.getText().toString();
		if (mobilenumber != null && !mobilenumber.equals("")) {

			LoginProcessor processor = new LoginProcessor(this);
			processor.request(this, "86", mobilenumber, new JsonRequestCallback() {

				@Override
				public void onRequestSuccess(JSONObject value) {
					Logger.d(value.toString());

					try {
						String message = value.getString("message");
						Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();

						// The countdown starts only after a successful reply that contains
						// "message"; a failure leaves the button enabled.
						handler.postDelayed(runnable, 1000);
						mGetActiveCode.setEnabled(false);
						mGetActiveCode.setClickable(false);
						mGetActiveCode.setText(String.valueOf(mRunCount) + getString(R.string.signup_mobile_active_label_again));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onRequestFailed(String errorMessage) {
					Logger.e(errorMessage);
					Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			});

		} else {
			Toast.makeText(this, getString(R.string.input_mobilenumber_warning), Toast.LENGTH_SHORT).show();
		}
	}

	private void doGetActiveCodeAgain() {
		String mobilenumber = mUsername.getText().toString();
		if (mobilenumber != null && !mobilenumber.equals("")) {

			LoginProcessor processor = new LoginProcessor(this);
			processor.request(this, "86", mobilenumber, new JsonRequestCallback() {

				@Override
				public void onRequestSuccess(JSONObject value) {
					Logger.d(value.toString());

					try {
						String message = value.getString("message");
						Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
						
						// The first countdown leaves the count at 0, so it must be reset here
						// before the runnable is posted again, or the next tick would re-enable
						// the button at once.
						mRunCount = 90;
						handler.postDelayed(runnable, 1000);
						mGetActiveCode.setEnabled(false);
						mGetActiveCode.setClickable(false);
						mGetActiveCode.setText(String.valueOf(mRunCount) + getString(R.string.signup_mobile_active_label_again));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onRequestFailed(String errorMessage) {
					Logger.e(errorMessage);
					Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			});

		} else {
			Toast.makeText(this, getString(R.string.input_mobilenumber_warning), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_username_clear:
			mUsername.setText("");
			break;
		case R.id.bt_login_get_active:
			// mReVerify never returns to false, so every click after the first countdown goes
			// through the resetting path.
			if (mReVerify)
				doGetActiveCodeAgain();
			else
				doGetActiveCode();
			break;
		case R.id.bt_login_active_clear:
			mPwd.setText("");
			break;
		case R.id.login:
			login();
			break;
		case R.id.login_register:
			registerNow();
			break;
		case R.id.login_forget:
			forgetPassword();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event to the view's normal handling.
		return false;
	}

	private IntentFilter intentFilter;
	private CommandReceiver cmdReceiver;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("onReceive");
			if (intent != null && !intent.getAction().equals("android.intent.wechat.login")
					&& !intent.getAction().equals("android.intent.weibo.login")
					&& intent.getAction().equals("android.intent.8sianmedia.login") && intent != null) {
				// login broadcasts are received but not handled here
			}
		}
	}

	private LoginHeaderView mHeaderView;

	@Override
	protected void onDestroy() {

		// Removing the pending tick stops the countdown from updating the button after the
		// activity is gone.
		unregisterReceiver(cmdReceiver);
		handler.removeCallbacks(runnable);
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
		// Back is consumed here, so it never reaches the default handling, which would close the
		// activity; only a second press within the window finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is offered to the Weibo SSO handler when one exists, whatever its request
		// code.
		SsoHandler ssoHandler = mSocialLogin.getWeiboSsoHandler();
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		// request code of the QQ login
		if (requestCode == 11101) {
			IUiListener listener = mSocialLogin.getQQLoginListener();
			Tencent tencent = mSocialLogin.getQQTencent();
			// Both the listener and the Tencent instance must exist; the static call then delivers
			// the result to the listener.
			if (listener != null && tencent != null) {
				Tencent.onActivityResultData(requestCode, resultCode, data, listener);
			}
		}

	}

}
