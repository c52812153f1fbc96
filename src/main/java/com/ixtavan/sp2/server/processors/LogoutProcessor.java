/*
 * Builds a LogoutRequest from a user id and session id and adds it uncached to the shared queue.
 * The outcome is reported through the JSON callback once the request finishes.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.LogoutRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class LogoutProcessor extends BaseProcessor {

    private final static String TAG = LogoutProcessor.class.getSimpleName();

    public LogoutProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String userId, String sessionId, final JsonRequestCallback callback) {
        processData(context, userId, sessionId, callback);
    }

    private void processData(Context context, String userId, String sessionId, final JsonRequestCallback callback) {
        LogoutRequest request = new LogoutRequest(context, userId, sessionId, callback);
        // Without caching, every logout reaches the network rather than being answered from an
        // earlier stored response.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
