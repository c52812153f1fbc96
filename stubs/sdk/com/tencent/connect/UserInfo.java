// Stand-in for the QQ Connect SDK (com.tencent.connect): getUserInfo answers at once with a
// nickname and avatar urls made from the token's openid.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openId = mToken.getOpenId();
        JSONObject json = new JSONObject();
        try {
            json.put("nickname", "QQ user " + openId);
            json.put("figureurl", "qq-avatar://" + openId + "/30");
            json.put("figureurl_qq_2", "qq-avatar://" + openId + "/100");
        } catch (JSONException e) {
            listener.onError(new UiError(e.getMessage()));
            return;
        }
        listener.onComplete(json);
    }
}
