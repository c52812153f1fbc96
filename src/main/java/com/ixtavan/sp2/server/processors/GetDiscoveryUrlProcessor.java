/*
 * Queues a parameterless GetDiscoveryUrlRequest whose JSON object result goes to the caller's
 * callback. Unlike the login processors, it allows Volley's response cache.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GetDiscoveryUrlRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class GetDiscoveryUrlProcessor extends BaseProcessor {

    private final static String TAG = GetDiscoveryUrlProcessor.class.getSimpleName();

    public GetDiscoveryUrlProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, final JsonRequestCallback callback) {
        processData(context, callback);
    }

    private void processData(Context context, final JsonRequestCallback callback) {
        GetDiscoveryUrlRequest request = new GetDiscoveryUrlRequest(context, callback);
        // Volley may answer a repeat call from its cache under the usual cache rules, so results
        // can be stale.
        request.setShouldCache(true);
        request.setTag(TAG);
        queue.add(request);
    }
}
