/*
 * Turns the intent the WeChat SDK starts this activity with into a login. onCreate creates the
 * shared Constants.api only if it does not exist yet, hands it the intent and finishes at once, so
 * the activity shows nothing of its own. handleIntent passes the SDK's message to onReq or onResp.
 * The login request and its callbacks use the application context, so they outlive the activity.
 */
package com.ixtavan.sp2.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixtavan.sp2.Constants;
import com.ixtavan.sp2.Logger;
import com.ixtavan.sp2.R;
import com.ixtavan.sp2.SharedPrefHelper;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.WechatLoginProcessor;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the WeChat SDK delivers its answers. The code of a sign-in answer logs in through
 * WechatLoginProcessor as the other logins do: the profile and auth_cookie are stored, the cookie
 * goes to the first page and android.intent.wechat.login is broadcast with the reply as "json".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Constants.api == null) {
			Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		}
		Constants.api.handleIntent(getIntent(), this);
		// Finishing right after the hand-over is safe for the login, because its callbacks hold
		// the application context, not this activity.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only sign-in answers act; every other answer type is ignored.
		if (resp instanceof SendAuth.Resp) {
			login(((SendAuth.Resp) resp).code);
		}
	}

	private void login(String code) {
		final Context context = getApplicationContext();
		new WechatLoginProcessor(context).request(context, code, new JsonRequestCallback() {
			@Override
			public void onRequestSuccess(JSONObject value) {
				Intent i = new Intent("android.intent.wechat.login");
				// setPackage limits the broadcast to this app's own receivers.
				i.setPackage(context.getPackageName());
				i.putExtra("json", value.toString());
				context.sendBroadcast(i);
				// The broadcast above goes out before any field is read, so receivers hear of the
				// login even when a missing field throws here and stops the storing part way, with
				// no success toast.
				try {
					SharedPrefHelper.set(context, "profile_nickname", value.getString("nickname"));
					SharedPrefHelper.set(context, "profile_headimgurl", value.getString("headimgurl"));
					SharedPrefHelper.set(context, "profile_openid", value.getString("openid"));
					JSONObject auth_cookie = value.getJSONObject("sessionID");
					SharedPrefHelper.set(context, "auth_cookie", auth_cookie.toString());
					// The cookie reaches Home's first page only if Home has created its pages.
					if (Constants.mViews.size() > 0) {
						WebView vb = (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
						vb.loadUrl("javascript:set_login_cookie(" + auth_cookie.toString() + ")");
					}
					Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
