/*
 * Drives phone-number sign-up in one full-width page of a swipeable menu: the user types a number
 * and a nickname, requests an SMS code, then submits that code to finish. Three processors talk to
 * the server, and each reports back through a JsonRequestCallback. After an SMS request succeeds,
 * a 90-second countdown on the request button blocks repeat requests. When the countdown ends, the
 * next press takes the resend path instead. A successful verification stores profile fields and
 * the session cookie, then closes the screen. A broadcast receiver also closes it when any login
 * broadcast arrives.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtavan.sp2.HorizontalScrollMenu.BaseAdapter;
import com.ixtavan.sp2.HorizontalScrollMenu.HorizontalScrollMenu;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.ResendSignupSMSProcessor;
import com.ixtavan.sp2.server.processors.SignupProcessor;
import com.ixtavan.sp2.server.processors.VerifySignupProcessor;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNowActivity extends Activity implements View.OnClickListener {
	private View mSMSView;
	private View mMobileView;
	private EditText mMobileNumber;
	private Button mMobileNumberClear;
	private TextWatcher mMobileNumberWatcher;
	private EditText mPwd;
	private Button mPwdClear;
	private TextWatcher mPasswordWatcher;
	private EditText mActiveCode;
	private TextWatcher mActiveCodeWatcher;
	private Button mActiveCodeClear;
	private Button mGetActiveCode;
	private Button mSignUpVerify;
	private Button mRefreshValid;
	private HorizontalScrollMenu msignup_container;
	/**
	 * False until the first countdown reaches zero; after that, pressing the code button calls the
	 * resend processor instead of the sign-up processor.
	 */
	private boolean mReVerify = false;
	private ImageView mValidImage;
	private LoginHeaderView mHeaderView;
	private SocialLogin mSocialLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registerview);
		mSocialLogin=(SocialLogin) findViewById(R.id.signup_SocialLogin);
		mHeaderView=(LoginHeaderView) findViewById(R.id.signup_HeaderView);
		mHeaderView.setHeaderTitle(R.string.signup_signup);
		// Inflated with no parent because it is not placed directly in the layout; MenuAdapter
		// later hands it to the scroll menu as its only page, so it must exist before initView
		// runs.
		mMobileView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.signupmobileview, null);
		mValidImage = (ImageView) mMobileView
				.findViewById(R.id.image_signup_valid);
		// Fills the image with a fresh bitmap from the Code singleton; the refresh button below
		// swaps in another one.
		mValidImage.setImageBitmap(Code.getInstance().createBitmap());
		mRefreshValid=(Button) mMobileView
				.findViewById(R.id.bt_signup_valid_refresh);
		mRefreshValid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mValidImage.setImageBitmap(Code.getInstance().createBitmap());
			}
		});
		// initView reads mMobileView through the adapter, and initWatcher must build the watchers
		// before they are attached below, so these two calls must come after inflation and before
		// the listener wiring.
		initView();
		initWatcher();
		mMobileNumber = (EditText) mMobileView
				.findViewById(R.id.et_mobile_number);
		mMobileNumber.addTextChangedListener(mMobileNumberWatcher);
		mPwd = (EditText) mMobileView.findViewById(R.id.et_signup_password);
		mPwd.addTextChangedListener(mPasswordWatcher);
		mActiveCode = (EditText) mMobileView.findViewById(R.id.et_signup_active);
		mActiveCode.addTextChangedListener(mActiveCodeWatcher);
		mMobileNumberClear = (Button) mMobileView
				.findViewById(R.id.bt_signup_mobile_clear);
		mMobileNumberClear.setOnClickListener(this);
		mPwdClear = (Button) mMobileView.findViewById(R.id.bt_signup_pwd_clear);
		mPwdClear.setOnClickListener(this);
		mActiveCodeClear = (Button) mMobileView
				.findViewById(R.id.bt_signup_active_clear);
		mActiveCodeClear.setOnClickListener(this);
		mGetActiveCode = (Button) mMobileView.findViewById(R.id.bt_get_active);
		mGetActiveCode.setOnClickListener(this);
		mSignUpVerify = (Button) mMobileView.findViewById(R.id.signup);
		mSignUpVerify.setOnClickListener(this);
		// Listens for the same login actions that doSignup broadcasts, so any login that succeeds,
		// including this one, finishes the activity; it is unregistered in onDestroy.
		cmdReceiver = new CommandReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.wechat.login");
		intentFilter.addAction("android.intent.weibo.login");
		intentFilter.addAction("android.intent.8sianmedia.login");
		registerReceiver(cmdReceiver, intentFilter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_signup_mobile_clear:
			mMobileNumber.setText("");
			break;
		case R.id.bt_signup_pwd_clear:
			mPwd.setText("");
			break;
		case R.id.bt_get_active:
			// Chooses the path by mReVerify, which only the countdown sets to true once it reaches
			// zero.
			if(mReVerify){
				doGetActiveCodeAgain();
			}else{
				doGetActiveCode();	
			}
			
			break;
		case R.id.bt_signup_active_clear:
			mActiveCode.setText("");
			break;
		case R.id.signup:
			doSignup();
			break;
		default:
			break;
		}
	}

	private void doGetActiveCode() {
		String mobilenumber = mMobileNumber.getText().toString();
		// The text of the mPwd field is what the server receives as the nickname, and both values
		// must be non-empty before any request is sent.
		String nickname = mPwd.getText().toString();
		if (mobilenumber != null && !mobilenumber.equals("")) {
			if (nickname != null && !nickname.equals("")) {
				SignupProcessor processor = new SignupProcessor(this);
				processor.request(this, "86", mobilenumber, nickname,
						new JsonRequestCallback() {

							@Override
							public void onRequestSuccess(JSONObject value) {
								Logger.d(value.toString());
								try {
									String message = value.getString("message");
									Toast.makeText(RegisterNowActivity.this,
											message, Toast.LENGTH_SHORT)
											.show();
									// Starts the countdown one second from now; mRunCount is not
									// reset on this path, so it runs from its initial 90.
									handler.postDelayed(runnable, 1000);
									mGetActiveCode.setEnabled(false);
									mGetActiveCode.setClickable(false);
									mGetActiveCode
											.setText(String
													.valueOf(mRunCount)
													+ getString(R.string.signup_mobile_active_label_again));
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}

							@Override
							public void onRequestFailed(String errorMessage) {
								Logger.e(errorMessage);
								Toast.makeText(RegisterNowActivity.this,
										errorMessage, Toast.LENGTH_SHORT)
										.show();
							}
						});

			} else {
				Toast.makeText(this, getString(R.string.input_nickname_warning),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.input_mobilenumber_warning),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void doGetActiveCodeAgain() {
		String mobilenumber = mMobileNumber.getText().toString();
		String nickname = mPwd.getText().toString();
		if (mobilenumber != null && !mobilenumber.equals("")) {
			if (nickname != null && !nickname.equals("")) {
				ResendSignupSMSProcessor processor = new ResendSignupSMSProcessor(
						this);
				processor.request(this, "86", mobilenumber, nickname,
						new JsonRequestCallback() {

							@Override
							public void onRequestSuccess(JSONObject value) {
								Logger.d(value.toString());
								try {
									String message = value.getString("message");
									Toast.makeText(RegisterNowActivity.this,
											message, Toast.LENGTH_SHORT)
											.show();
									// Resets the counter so each resend gets a full 90-second
									// wait; without it the runnable would find 0 and re-enable the
									// button at once.
									mRunCount=90;
									handler.postDelayed(runnable, 1000);
									mGetActiveCode.setEnabled(false);
									mGetActiveCode.setClickable(false);
									mGetActiveCode
											.setText(String
													.valueOf(mRunCount)
													+ getString(R.string.signup_mobile_active_label_again));
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}

							@Override
							public void onRequestFailed(String errorMessage) {
								Logger.e(errorMessage);
								Toast.makeText(RegisterNowActivity.this,
										errorMessage, Toast.LENGTH_SHORT)
										.show();
							}
						});
			} else {
				Toast.makeText(this, getString(R.string.input_nickname_warning),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.input_mobilenumber_warning),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void doSignup() {
		String mobilenumber = mMobileNumber.getText().toString();
		String vcode = mActiveCode.getText().toString();
		if (mobilenumber != null && !mobilenumber.equals("")) {
			if (vcode != null && !vcode.equals("")) {
				VerifySignupProcessor processor = new VerifySignupProcessor(
						this);
				processor.request(this, "86", mobilenumber, vcode,
						new JsonRequestCallback() {

							@Override
							public void onRequestSuccess(JSONObject value) {
								Logger.d(value.toString());
								// Limiting the broadcast to this app's package means only in-app
								// receivers, including this activity's own CommandReceiver, see
								// the raw response JSON.
								Intent intent = new Intent();
								intent.setAction("android.intent.8sianmedia.login");
								intent.setPackage(getApplicationContext().getPackageName());
								intent.putExtra("json", value.toString());
								getApplicationContext().sendBroadcast(intent);
								try {
									// If any of these keys or sessionID is missing, the
									// JSONException skips the remaining stores, the page update
									// and the toast, but finish still runs below.
									String nickname = value
											.getString("nickname");
									String headimgurl = value
											.getString("headimgurl");
									String openid = value.getString("openid");
									SharedPrefHelper.set(
											getApplicationContext(),
											"profile_nickname", nickname);
									SharedPrefHelper.set(
											getApplicationContext(),
											"profile_headimgurl", headimgurl);
									SharedPrefHelper.set(
											getApplicationContext(),
											"profile_openid", openid);
									
									JSONObject auth_cookie=value.getJSONObject("sessionID");
									SharedPrefHelper.set(getApplicationContext(),"auth_cookie", auth_cookie.toString());
									// Hands the session cookie to the page in the first shared
									// view by calling its set_login_cookie JavaScript function
									// with the cookie object as its argument.
									if(Constants.mViews.size()>0){
										WebView vb=(WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
										vb.loadUrl("javascript:set_login_cookie("+auth_cookie.toString()+")");
										
									}
									Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.login_success), Toast.LENGTH_SHORT).show();

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Closes the screen on every successful response, whether or not
								// the profile fields could be parsed.
								finish();

							}

							@Override
							public void onRequestFailed(String errorMessage) {
								Logger.e(errorMessage);
								Toast.makeText(RegisterNowActivity.this,
										errorMessage, Toast.LENGTH_SHORT)
										.show();
							}
						});

			} else {
				Toast.makeText(this, getString(R.string.input_vcode_warning),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.input_mobilenumber_warning),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Removing pending callbacks stops the countdown from touching mGetActiveCode after the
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

	private CommandReceiver cmdReceiver;
	private IntentFilter intentFilter;

	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("onReceive");
			if (intent != null) {
				// All three actions end in the same way: the screen closes once any login path
				// reports success.
				if (intent.getAction().equals("android.intent.wechat.login")) {
					if (intent != null)
						finish();
				} else if (intent.getAction()
						.equals("android.intent.weibo.login")) {
					if (intent != null)
						finish();
				} else if (intent.getAction().equals(
						"android.intent.8sianmedia.login")) {
					if (intent != null)
						finish();

				}
			}

		}
	}

	public void initView() {
		msignup_container = (HorizontalScrollMenu) findViewById(R.id.signup_container);
		msignup_container.setSwiped(true);
		msignup_container.setAdapter(new MenuAdapter());
		// The item width is set to the full screen width, so the single sign-up page fills the
		// display.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		msignup_container.setMenuItemWidth(metric.widthPixels);

	}

	class MenuAdapter extends BaseAdapter {

		@Override
		public List<String> getMenuItems() {
			// One title here matches the one content view returned by getContentViews.
			List<String> items = new ArrayList<String>();
			items.add(getString(R.string.signup_mobile));
			return items;

		}

		@Override
		public List<View> getContentViews() {
			List<View> list = new ArrayList<View>();
			list.add(mMobileView);

			return list;
		}

		@Override
		public void onPageChanged(int position, boolean visitStatus) {
			Logger.d("postion=" + position);
			Logger.d("visitStatus=" + visitStatus);
		}
	}

	private void initWatcher() {
		mMobileNumberWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/*
			 * 文本改变之前执行
			 */

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each watcher shows its field's clear button only while the field has text, so an
				// empty field never offers a clear action.
				if (s.toString().length() > 0) {
					mMobileNumberClear.setVisibility(View.VISIBLE);
				} else {
					mMobileNumberClear.setVisibility(View.INVISIBLE);
				}

			}

		};
		mPasswordWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/*
			 * 文本改变之前执行
			 */

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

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
		mActiveCodeWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/*
			 * 文本改变之前执行
			 */

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					mActiveCodeClear.setVisibility(View.VISIBLE);
				} else {
					mActiveCodeClear.setVisibility(View.INVISIBLE);
				}

			}

		};

	}

	/**
	 * Seconds left on the SMS countdown, decremented once per runnable run on the main thread's
	 * handler.
	 */
	int mRunCount = 90;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// Drops any duplicate post of this runnable, for example from a second start, so only
			// one chain of one-second ticks continues.
			handler.removeCallbacks(this);

			// Worked example from 90: runs at seconds 1 through 90 show 89 down to 0; the run at
			// second 91 finds 0, re-enables the button and switches to resend mode.
			if (mRunCount == 0) {
				mGetActiveCode.setEnabled(true);
				mGetActiveCode.setClickable(true);
				mGetActiveCode
						.setText(getString(R.string.signup_mobile_active_label_again));
				mReVerify=true;
			} else {
				// Reposts before decrementing, so the chain keeps running until a run sees 0.
				handler.postDelayed(this, 1000);
				mRunCount--;
				mGetActiveCode.setText(String.valueOf(mRunCount)
						+ getString(R.string.signup_mobile_active_label_again));
			}
		}

	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Weibo SSO handler and, for the QQ request code, to Tencent,
		// so each SDK can finish a login started from the SocialLogin view.
		SsoHandler mSsoHandler=mSocialLogin.getWeiboSsoHandler();
        if (mSsoHandler != null) {
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // request code of the QQ login
        if (requestCode == 11101) {
        
            IUiListener listener = mSocialLogin.getQQLoginListener();
         
            Tencent mTencent=mSocialLogin.getQQTencent();
            if(listener != null&&mTencent!=null) 
            	Tencent.onActivityResultData(requestCode, resultCode, data, listener);
            	
        }
		
	}
	
}
