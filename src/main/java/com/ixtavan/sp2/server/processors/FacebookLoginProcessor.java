/*
 * Sends a third-party login token to the server by wrapping it in a FacebookLoginRequest and
 * adding it to the shared queue. The outcome reaches the supplied JSON callback asynchronously.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.ixtavan.sp2.server.FacebookLoginRequest;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

public class FacebookLoginProcessor extends BaseProcessor {

    private final static String TAG = FacebookLoginProcessor.class.getSimpleName();

    public FacebookLoginProcessor(Context context) {
        super(context);
    }

    public void request(final Context context, String token, final JsonRequestCallback callback) {
        processData(context, token, callback);
    }

    private void processData(Context context, String token, final JsonRequestCallback callback) {
        FacebookLoginRequest request = new FacebookLoginRequest(context, token, callback);
        // Not cached: each login attempt hits the network even with the same token.
        request.setShouldCache(false);
        request.setTag(TAG);
        queue.add(request);
    }
}
