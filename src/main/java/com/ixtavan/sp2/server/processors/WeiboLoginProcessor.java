/*
 * Wraps a token and numeric uid into a WeiboLoginRequest and queues it uncached. The callback
 * passed through receives the JSON object result or an error string later.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.WeiboLoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class WeiboLoginProcessor extends BaseProcessor {

    private final static String TAG = WeiboLoginProcessor.class.getSimpleName();

    public WeiboLoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String token, long uid, final JsonRequestCallback callback) {
        processData(context, token, uid, callback);
    }

    private void processData(Context context, String token, long uid, final JsonRequestCallback callback) {
        WeiboLoginRequest request = new WeiboLoginRequest(context, token, uid, callback);
        // Every login attempt goes to the network, even when the token and uid are unchanged.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
