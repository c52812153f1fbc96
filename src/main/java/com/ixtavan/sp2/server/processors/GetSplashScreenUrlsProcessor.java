/*
 * Fetches splash screen data as a JSON array by queuing a GetSplashScreenUrlsRequest. Caching is
 * permitted, and the array callback receives the result once the queue processes it.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GetSplashScreenUrlsRequest;
import com.ixtavan.sp2.server.listeners.JsonArrayRequestCallback;

public class GetSplashScreenUrlsProcessor extends BaseProcessor {

    private final static String TAG = GetSplashScreenUrlsProcessor.class.getSimpleName();

    public GetSplashScreenUrlsProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, final JsonArrayRequestCallback callback) {
        processData(context, callback);
    }

    private void processData(Context context, final JsonArrayRequestCallback callback) {
        GetSplashScreenUrlsRequest request = new GetSplashScreenUrlsRequest(context, callback);
        // Repeated calls may be served from Volley's cache instead of the network, subject to its
        // expiry rules.
        request.setShouldCache(true);
        request.setTag(TAG);
        queue.add(request);
    }
}
