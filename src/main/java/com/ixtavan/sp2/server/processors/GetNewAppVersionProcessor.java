/*
 * Queues a GetNewAppVersionRequest with no arguments besides the context and callback. The
 * response object comes back asynchronously through the JSON callback.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GetNewAppVersionRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class GetNewAppVersionProcessor extends BaseProcessor {

    private final static String TAG = GetNewAppVersionProcessor.class.getSimpleName();

    public GetNewAppVersionProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, final JsonRequestCallback callback) {
        processData(context, callback);
    }

    private void processData(Context context, final JsonRequestCallback callback) {
        GetNewAppVersionRequest request = new GetNewAppVersionRequest(context, callback);
        // Caching is turned off, so each call asks the server directly rather than reusing an
        // earlier answer.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
