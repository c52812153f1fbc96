/*
 * Base for the processor classes: each subclass adds requests to the queue obtained here from the
 * app's Volley holder.
 */
package com.ixtavan.sp2.server.processors;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.ixtavan.sp2.volley.Volley;

public class BaseProcessor {

    protected RequestQueue queue;

    /**
     * The context argument is not read here; the queue comes from Volley.getInstance().
     */
    protected BaseProcessor(Context context) {
        Volley volley = Volley.getInstance();
        queue = volley.getRequestQueue();
    }
}
