/*
 * Starts a signup by queuing a SignupRequest built from country code, user id and nickname. The
 * JSON callback is carried by the request and receives the server reply or an error after request
 * has returned.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.SignupRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class SignupProcessor extends BaseProcessor {

    private final static String TAG = SignupProcessor.class.getSimpleName();

    public SignupProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String countrycode, String userid, String nickname, final JsonRequestCallback callback) {
        processData(context, countrycode, userid, nickname, callback);
    }

    private void processData(Context context, String countrycode, String userid, String nickname, final JsonRequestCallback callback) {
        SignupRequest request = new SignupRequest(context, countrycode, userid, nickname, callback);
        // Caching is off because each signup must produce its own server call.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
