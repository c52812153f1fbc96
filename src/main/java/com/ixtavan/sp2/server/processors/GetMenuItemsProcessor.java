/*
 * Builds a GetMenuItemsRequest from a menu name and adds it to the shared queue. Caching is
 * enabled, and the parsed array is delivered through the callback the request carries.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.GetMenuItemsRequest;
import com.ixtavan.sp2.server.listeners.JsonArrayRequestCallback;

/**
 * Fetches the items of the named menu. The body is a JSON array, hence the array callback.
 */
public class GetMenuItemsProcessor extends BaseProcessor {

    private final static String TAG = GetMenuItemsProcessor.class.getSimpleName();

    public GetMenuItemsProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String name, final JsonArrayRequestCallback callback) {
        processData(context, name, callback);
    }

    private void processData(Context context, String name, final JsonArrayRequestCallback callback) {
        GetMenuItemsRequest request = new GetMenuItemsRequest(context, name, callback);
        // A cached response may satisfy later calls for the same request, so menu changes on the
        // server may not show immediately.
        request.setShouldCache(true);
        // Tag is the simple class name, so cancelAll with it cancels every pending menu fetch at
        // once.
        request.setTag(TAG);
        queue.add(request);
    }
}
