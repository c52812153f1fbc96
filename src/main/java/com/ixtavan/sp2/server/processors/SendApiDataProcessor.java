/*
 * Uploads a device UUID together with an already serialized data string by wrapping them in a
 * SendApiDataRequest. The request goes on the shared queue uncached, and the server's JSON reply
 * goes to the callback.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.SendApiDataRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class SendApiDataProcessor extends BaseProcessor {

    private final static String TAG = SendApiDataProcessor.class.getSimpleName();

    public SendApiDataProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String deviceUuid, String apiDataString, final JsonRequestCallback callback) {
        processData(context, deviceUuid, apiDataString, callback);
    }

    private void processData(Context context, String deviceUuid, String apiDataString, final JsonRequestCallback callback) {
        SendApiDataRequest request = new SendApiDataRequest(context, deviceUuid, apiDataString, callback);
        // Uncached, so identical payloads sent twice are both delivered to the server.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
