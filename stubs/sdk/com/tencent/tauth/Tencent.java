// Stand-in for the QQ Connect SDK (com.tencent.tauth): login answers its listener at once with
// an openid, access_token and expires_in made from the app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String mAppId;
    private final QQToken mToken = new QQToken();

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("openid", Integer.toHexString(("openid|" + mAppId).hashCode()).toUpperCase());
            json.put("access_token", Integer.toHexString(("token|" + mAppId + "|" + scope).hashCode()).toUpperCase());
            json.put("expires_in", "7776000");
        } catch (JSONException e) {
            listener.onError(new UiError(e.getMessage()));
            return;
        }
        listener.onComplete(json);
    }

    /** login has already answered its listener, so no activity result is left to deliver. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String token, String expiresIn) {
        mToken.setAccessToken(token, expiresIn);
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
