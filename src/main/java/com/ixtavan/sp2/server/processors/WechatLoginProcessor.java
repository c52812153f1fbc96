/*
 * Exchanges a login code through a WechatLoginRequest queued without caching. The result or error
 * string comes back asynchronously via the JSON callback.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.WechatLoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class WechatLoginProcessor extends BaseProcessor {

    private final static String TAG = WechatLoginProcessor.class.getSimpleName();

    public WechatLoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String code, final JsonRequestCallback callback) {
        processData(context, code, callback);
    }

    private void processData(Context context, String code, final JsonRequestCallback callback) {
        WechatLoginRequest request = new WechatLoginRequest(context, code, callback);
        // The code is sent fresh each time; no cached reply stands in for it.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
