/*
 * A compound view that inflates three clickable rows and starts a social login from each: WeChat
 * through an auth request sent via the shared Constants.api, Weibo through SsoHandler
 * authorization, and QQ through Tencent login. A Weibo success passes the token and uid to
 * WeiboLoginProcessor, whose JSON result is broadcast, saved to shared preferences and pushed as a
 * cookie into the first WebView in Constants.mViews. A QQ success stores the openid and token on
 * the static Tencent instance, then fetches the user profile and hands it to mHandler for logging.
 * The constructor casts the context to Activity, and the getters expose the SSO handler, the
 * Tencent instance and the QQ listener to callers.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.WeiboLoginProcessor;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLogin extends LinearLayout {
	private Context mContext;
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	/**
	 * Static so that the static initOpenidAndToken can reach it, and shared by every SocialLogin;
	 * each qqLogin call replaces it, and it stays null until the first call.
	 */
	private static Tencent mTencent;
	private UserInfo mInfo;
	private LinearLayout llwechat;
	private LinearLayout llqq;
	private LinearLayout llweibo;
	/**
	 * Template whose ACCESS_TOKEN and UID markers are replaced by getWeiboUserInfoRequest.
	 */
	private static String GET_REQUEST_WEIBO_USER_INFO="https://api.weibo.com/2/users/show.json?access_token=ACCESS_TOKEN&uid=UID";
	public SocialLogin(Context context) {
		this(context, null);
	}

	public SocialLogin(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The context must be an Activity: building the SsoHandler below casts it, so any other
	 * context throws ClassCastException. Because inflate attaches to this view, v is this layout,
	 * and the lookups search its children.
	 */
	public SocialLogin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.login_social, this, true);

		llwechat = (LinearLayout) v.findViewById(R.id.social_llwechat);
		llwechat.setClickable(true);
		llwechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatLogin();
			}
		});
		llqq = (LinearLayout) v.findViewById(R.id.social_llqq);
		llqq.setClickable(true);
		llqq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				qqLogin();
			}
		});
		llweibo = (LinearLayout) v.findViewById(R.id.social_llweibo);
		llweibo.setClickable(true);
		llweibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weiboLogin();
			}
		});
		
		mAuthInfo = new AuthInfo(mContext,"YOUR_WEIBO_APP_KEY","http://www.sina.com.cn","all");
		// Created once per view, so weiboLogin and getWeiboSsoHandler share the same handler
		// instance.
		mSsoHandler = new SsoHandler((Activity) mContext, mAuthInfo);
		
		// The QQ row starts as GONE, so right after construction only the WeChat and Weibo rows
		// can be tapped.
		doShowUI();
	}
	private void doShowUI() {
		llwechat.setVisibility(View.VISIBLE);
		llqq.setVisibility(View.GONE);
		llweibo.setVisibility(View.VISIBLE);
	}

	/**
	 * sendAuthRequest is called after regToWx whatever the install and support checks found, so
	 * the checks only decide whether registerApp runs.
	 */
	private void wechatLogin() {
		regToWx();
		sendAuthRequest();
	}

	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		if (Constants.api == null) {
			Constants.api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
		}
		// 将该app注册到微信
		if (!Constants.api.isWXAppInstalled()) {
			Toast.makeText(mContext, "请先安装微信应用", Toast.LENGTH_SHORT).show();
		} else if (!Constants.api.isWXAppSupportAPI()) {
			Toast.makeText(mContext, "请先更新微信应用", Toast.LENGTH_SHORT).show();
		} else {
			Constants.api.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

	private void sendAuthRequest() {
		// Requests the snsapi_userinfo scope; state and transaction carry the same fixed string.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "tv8sian";
		req.transaction = "tv8sian";
		Constants.api.sendReq(req);
	}
	
	private void weiboLogin() {
		// The outcome of the authorization is delivered to a new AuthListener.
		mSsoHandler.authorize(new AuthListener());
	}

	public SsoHandler getWeiboSsoHandler() {
		return mSsoHandler;
	}
	
	/**
	 * Builds the Weibo users/show request URL for the given token and uid.
	 */
	private static String getWeiboUserInfoRequest(String access_token,String uid) {
		String userinfo = GET_REQUEST_WEIBO_USER_INFO;
		userinfo = userinfo.replace("ACCESS_TOKEN", access_token);
		userinfo = userinfo.replace("UID", uid);
		return userinfo;
	}

	private void getWeiboUserInfoJSONByVolley(String access_token,String uid) {
		String url = getWeiboUserInfoRequest(access_token,uid);
		// A new Volley queue is created on each call; the response and error listeners below only
		// log.
		RequestQueue requestQueue = Volley.newRequestQueue(mContext);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				Logger.d(response.toString());
                try {
                	String imgurl = response.getString("profile_image_url");
                	Logger.d("imgurl="+imgurl);
                	String screenname = response.getString("screen_name");
                	try{
                		// Encodes the screen name as ISO-8859-1 and decodes the bytes as UTF-8
                		// before logging; encoding errors are ignored.
                		Logger.d("screen_name="+new String(screenname.getBytes("ISO-8859-1"),"utf-8"));
                	}catch(IOException e) {
                	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        },new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e(error.toString());
			}
        });
		requestQueue.add(jsonObjectRequest);
	}

	class AuthListener implements WeiboAuthListener{
		@Override
		public void onCancel() {
			Toast.makeText(mContext,"onCancel", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onComplete(Bundle values) {
			Logger.d("onComplete");
            // The parsed token is kept in the static Constants.access_token_sina, where other code
            // can read it.
            Constants.access_token_sina = Oauth2AccessToken.parseAccessToken(values);
            if (Constants.access_token_sina.isSessionValid()) {
                // A uid that is not numeric throws NumberFormatException here, which this method
                // does not catch.
                long uid = Long.parseLong(Constants.access_token_sina.getUid());
                Logger.d("access_token received, uid="+uid);
                String access_token = Constants.access_token_sina.getToken();
    			weiboLogin(access_token,uid);
            } else {
                // When the session is invalid, the bundle's "code" value is shown as a toast.
                String code = values.getString("code");
                Logger.d("code="+code);
                Toast.makeText(mContext, code, Toast.LENGTH_SHORT).show();
            }
		}

		private void weiboLogin(String access_token,long uid) {
			// An empty or null token only shows a toast.
			if (access_token == null || access_token.equals("")) {
		      Toast.makeText(mContext.getApplicationContext(), "Token is empty!!!", Toast.LENGTH_SHORT).show();
			}
			WeiboLoginProcessor processor = new WeiboLoginProcessor(mContext.getApplicationContext());
			processor.request(mContext.getApplicationContext(), access_token, uid, new JsonRequestCallback() {
				@Override
				public void onRequestSuccess(JSONObject value) {
					Logger.d("weibo login succeeded");
					
	                Intent i = new Intent();
	                i.setAction("android.intent.weibo.login");
	                // setPackage limits the broadcast to this app's own package; the raw server
	                // JSON travels under the "json" extra.
	                i.setPackage(mContext.getApplicationContext().getPackageName());
	                i.putExtra("json", value.toString());
	                mContext.getApplicationContext().sendBroadcast(i);
	                // A missing key throws JSONException and skips the later saves, the cookie and
	                // the success toast, but the broadcast has already been sent.
	                try{
		                String nickname = value.getString("nickname");
		                String headimgurl = value.getString("headimgurl");
		                String openid = value.getString("openid");
		                SharedPrefHelper.set(mContext.getApplicationContext(),"profile_nickname",nickname);
		                SharedPrefHelper.set(mContext.getApplicationContext(),"profile_headimgurl",headimgurl);
		                SharedPrefHelper.set(mContext.getApplicationContext(),"profile_openid",openid);
		                JSONObject auth_cookie = value.getJSONObject("sessionID");
		                SharedPrefHelper.set(mContext.getApplicationContext(), "auth_cookie", auth_cookie.toString());
		                
		                //global cookie
					    if(Constants.mViews.size() > 0) {
					    	// The cookie JSON is written into a javascript: URL as an object
					    	// literal and passed to the page's set_login_cookie function.
					    	WebView vb = (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
					    	vb.loadUrl("javascript:set_login_cookie("+auth_cookie.toString()+")");
					    }
		                Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
	                }catch(JSONException e) {
	                	e.printStackTrace();
	                }
				}
				@Override
				public void onRequestFailed(String errorMessage) {
					Logger.e(errorMessage);
	                Toast.makeText(mContext.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Logger.e("onWeiboException="+e.getMessage());
            Toast.makeText(mContext, "onWeiboException", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void qqLogin() {
		// Each QQ login creates a new Tencent and replaces the static field, then hands control to
		// loginListener.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",mContext);
		mTencent.login((Activity) mContext, "all", loginListener);
	}

	public Tencent getQQTencent() {
		return mTencent;
	}

	public IUiListener getQQLoginListener() {
		return loginListener;
	}

	/**
	 * Sets the token only when access_token, expires_in and openid are all non-empty; a missing
	 * key, or a null mTencent, throws inside the try and the exception is swallowed.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			Logger.d("openid="+openId);
			if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)){
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch(Exception e) {
		}
	}

	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// Both a null response and an empty JSON object count as failure; anything else is
			// cast to JSONObject, shows success and goes on to doComplete.
			if (null == response) {
				Toast.makeText(mContext, "返回为空,登录失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(mContext, "返回为空,登录失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
			doComplete((JSONObject)response);
		}

		protected void doComplete( JSONObject values) {
			Logger.d("doComplete");
			initOpenidAndToken(values);
			getUserInfo();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(mContext,"onError: " + e.errorDetail, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(mContext,"onCancel", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The listener passed to mTencent.login and returned by getQQLoginListener; its doComplete
	 * runs the same steps as the base version with a different log tag.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Logger.d("AuthorSwitch_SDK");
			initOpenidAndToken(values);
			getUserInfo();
		}
	};

	private void getUserInfo(){
		// Fetches the profile only when a Tencent exists and its session is valid; otherwise
		// nothing happens.
		if (null != mTencent && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
					Logger.e("onError="+e.toString());
				}

				@Override
				public void onComplete(Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					// The full profile is always posted as what 0; when it has figureurl, it is
					// also posted as what 1.
					mHandler.sendMessage(msg);
					JSONObject json = (JSONObject)response;
					if(json.has("figureurl")){
						Message msg1 = new Message();
						msg1.obj = json;
						msg1.what = 1;
						mHandler.sendMessage(msg1);
					}
				}

				@Override
				public void onCancel() {
				}

			};
			mInfo = new UserInfo(mContext, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	/**
	 * Created with the default constructor, so it is bound to the looper of the thread that
	 * constructed this view.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				JSONObject response = (JSONObject) msg.obj;
				if(response.has("nickname")){
					try {
						String username = response.getString("nickname");
						Logger.d("nikename="+username);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(msg.what == 1){
				JSONObject obj = (JSONObject)msg.obj;
				try {
					// A profile without figureurl_qq_2 raises JSONException, which is only
					// printed.
					String url = obj.getString("figureurl_qq_2");
					Logger.d("figureurl_qq_2="+url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
