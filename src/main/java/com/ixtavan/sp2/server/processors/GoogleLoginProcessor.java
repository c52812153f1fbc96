/*
 * Wraps a login token in a GoogleLoginRequest and queues it without caching. The JSON callback
 * travels inside the request and receives its outcome asynchronously.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GoogleLoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class GoogleLoginProcessor extends BaseProcessor {

    private final static String TAG = GoogleLoginProcessor.class.getSimpleName();

    public GoogleLoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String token, final JsonRequestCallback callback) {
        processData(context, token, callback);
    }

    private void processData(Context context, String token, final JsonRequestCallback callback) {
        GoogleLoginRequest request = new GoogleLoginRequest(context, token, callback);
        // Each login is sent fresh; a cached reply must never stand in for an authentication
        // response.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
