/*
 * Fixes BaseRequest's HTTP method to GET, so subclasses pass only the context, URL and the two
 * Volley listeners.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

public abstract class BaseGetRequest extends BaseRequest {

	public BaseGetRequest(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(context, Request.Method.GET, url, listener, errorListener);
	}
}
