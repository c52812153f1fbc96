// Stand-in for the Weibo SDK (com.sina.weibo.sdk.auth.sso): authorize answers its listener at
// once with a uid, access_token and expires_in made from the app key.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        String appKey = mAuthInfo.getAppKey();
        Bundle values = new Bundle();
        values.putString("uid", String.valueOf(appKey.hashCode() & 0x7fffffffL));
        values.putString("access_token", Integer.toHexString(("token|" + appKey).hashCode()));
        values.putString("expires_in", "157679999");
        listener.onComplete(values);
    }

    /** authorize has already answered its listener, so no activity result is left to take. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
