/*
 * Queues a VerifyChangePasswordRequest built from country code, user id and the pwd and vcode
 * values. No caching is used, and the outcome is delivered asynchronously to the JSON callback
 * that travels with the request.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.VerifyChangePasswordRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class VerifyChangePasswordProcessor extends BaseProcessor {

    private final static String TAG = VerifyChangePasswordProcessor.class.getSimpleName();

    public VerifyChangePasswordProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String countrycode, String userid, String pwd, String vcode, final JsonRequestCallback callback) {
        processData(context, countrycode, userid, pwd, vcode, callback);
    }

    private void processData(Context context, String countrycode, String userid, String pwd, String vcode, final JsonRequestCallback callback) {
        VerifyChangePasswordRequest request = new VerifyChangePasswordRequest(context, countrycode, userid, pwd, vcode, callback);
        // Each verification is sent to the network; a stored response for the same inputs is not
        // reused.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
