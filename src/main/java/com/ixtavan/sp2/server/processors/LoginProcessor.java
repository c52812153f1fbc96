/*
 * Queues a LoginRequest built from a country code and user id, with caching disabled. The caller's
 * callback receives the JSON object result or an error string later, not during request.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.LoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class LoginProcessor extends BaseProcessor {

    private final static String TAG = LoginProcessor.class.getSimpleName();

    public LoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String countrycode, String userid, final JsonRequestCallback callback) {
        processData(context, countrycode, userid, callback);
    }

    private void processData(Context context, String countrycode, String userid, final JsonRequestCallback callback) {
        LoginRequest request = new LoginRequest(context, countrycode, userid, callback);
        request.setShouldCache(false);
        // The shared class-name tag lets callers cancel all pending logins with one cancelAll
        // call.
        request.setTag(TAG);
        queue.add(request);
    }
}
