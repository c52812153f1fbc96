// Stand-in for the QQ Connect SDK (com.tencent.connect.auth): the app's token and openid.
package com.tencent.connect.auth;

import android.text.TextUtils;

/**
 * setAccessToken counts expiresIn in seconds from now; non-numeric text throws
 * NumberFormatException.
 */
public class QQToken {
    private String mAccessToken;
    private String mOpenId;
    private long mExpiresAt;

    public void setAccessToken(String token, String expiresIn) {
        mAccessToken = token;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mOpenId)
                && System.currentTimeMillis() < mExpiresAt;
    }
}
