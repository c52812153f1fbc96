/*
 * Wraps a country code and user id in a ChangePasswordRequest and queues it. The JSON callback
 * travels with the request, so the result is reported later, off this call.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.ChangePasswordRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class ChangePasswordProcessor extends BaseProcessor {

    private final static String TAG = ChangePasswordProcessor.class.getSimpleName();

    public ChangePasswordProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String countrycode, String userid, final JsonRequestCallback callback) {
        processData(context, countrycode, userid, callback);
    }

    private void processData(Context context, String countrycode, String userid, final JsonRequestCallback callback) {
        ChangePasswordRequest request = new ChangePasswordRequest(context, countrycode, userid, callback);
        // Caching is off, so repeating the call always produces a fresh network request.
        request.setShouldCache(false);
        // Every request from this class shares the simple class name as tag, letting
        // RequestQueue.cancelAll(tag) drop them together.
        request.setTag(TAG);
        queue.add(request);
    }
}
