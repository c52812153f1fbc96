/*
 * Queues a GetWatermrkUrlRequest (the type's own spelling) with caching allowed. The result is a
 * JSON object delivered to the supplied callback after the queue completes the call.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GetWatermrkUrlRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class GetWatermarkUrlsProcessor extends BaseProcessor {

    private final static String TAG = GetWatermarkUrlsProcessor.class.getSimpleName();

    public GetWatermarkUrlsProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, final JsonRequestCallback callback) {
        processData(context, callback);
    }

    private void processData(Context context, final JsonRequestCallback callback) {
        GetWatermrkUrlRequest request = new GetWatermrkUrlRequest(context, callback);
        // Cached entries may answer later calls, so a changed server value can lag behind.
        request.setShouldCache(true);
        request.setTag(TAG);
        queue.add(request);
    }
}
