// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): makes the IWXAPI. A sign-in request is answered
// by starting the app's <package>.wxapi.WXEntryActivity with the answer in its extras; handleIntent
// reads it back. Shares have no answer.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    private static final String EXTRA_CODE = "wxapi_auth_code";
    private static final String EXTRA_STATE = "wxapi_auth_state";
    private static final String EXTRA_TRANSACTION = "wxapi_auth_transaction";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mAppId = appId;

            @Override
            public boolean isWXAppInstalled() {
                // Always true here, whereas the WeChat SDK checks whether the WeChat app is
                // installed.
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean registerApp(String id) {
                mAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Unlike WeChat, no app is involved: a sign-in gets a local hash as its code, and
                // other requests, such as shares, are dropped yet return true.
                if (req instanceof SendAuth.Req) {
                    SendAuth.Req auth = (SendAuth.Req) req;
                    String code = Integer.toHexString((mAppId + "|" + auth.scope + "|" + auth.state + "|" + auth.transaction).hashCode());
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(EXTRA_CODE, code);
                    intent.putExtra(EXTRA_STATE, auth.state);
                    intent.putExtra(EXTRA_TRANSACTION, auth.transaction);
                    context.startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = 0;
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
