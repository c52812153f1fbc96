/*
 * Turns a user id and session id into an AuthLoginRequest and queues it on the shared request
 * queue. The caller's callback is handed to the request, so request returns at once and the
 * outcome arrives asynchronously.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.AuthLoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class AuthLoginProcessor extends BaseProcessor {

    private final static String TAG = AuthLoginProcessor.class.getSimpleName();

    public AuthLoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String userid, String sessionid, final JsonRequestCallback callback) {
        processData(context, userid, sessionid, callback);
    }

    private void processData(Context context, String userid, String sessionid, final JsonRequestCallback callback) {
        AuthLoginRequest request = new AuthLoginRequest(context, userid, sessionid, callback);
        // Volley skips the cache lookup for this request, so each call goes to the network instead
        // of reusing a stored response.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
