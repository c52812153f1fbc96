/*
 * Completes signup verification by wrapping country code, user id and vcode in a
 * VerifySignupRequest and adding it to the shared queue. The JSON callback receives the outcome
 * once the queue processes the call.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.VerifySignupRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class VerifySignupProcessor extends BaseProcessor {

    private final static String TAG = VerifySignupProcessor.class.getSimpleName();

    public VerifySignupProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String countrycode, String userid, String vcode, final JsonRequestCallback callback) {
        processData(context, countrycode, userid, vcode, callback);
    }

    private void processData(Context context, String countrycode, String userid, String vcode, final JsonRequestCallback callback) {
        VerifySignupRequest request = new VerifySignupRequest(context, countrycode, userid, vcode, callback);
        // Not cached, so every submitted vcode produces its own request to the server.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
