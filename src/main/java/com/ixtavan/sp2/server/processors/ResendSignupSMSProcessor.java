/*
 * Asks the server to send the signup SMS again by queuing a ResendSignupSMSRequest built from
 * country code, user id and display name. Caching is off, and the result reaches the JSON callback
 * asynchronously.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.ResendSignupSMSRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class ResendSignupSMSProcessor extends BaseProcessor {

    private final static String TAG = ResendSignupSMSProcessor.class.getSimpleName();

    public ResendSignupSMSProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, final String countryCode, String userId, String displayName, final JsonRequestCallback callback) {
        processData(context, countryCode, userId, displayName, callback);
    }

    private void processData(Context context, final String countryCode, String userId, String displayName, final JsonRequestCallback callback) {
        ResendSignupSMSRequest request = new ResendSignupSMSRequest(context, countryCode, userId, displayName, callback);
        // Each resend must reach the server, so no cached reply is used even when the parameters
        // repeat.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
