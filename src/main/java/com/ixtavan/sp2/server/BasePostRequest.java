/*
 * Fixes BaseRequest's HTTP method to POST, so subclasses pass only the context, URL and the two
 * Volley listeners.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

public abstract class BasePostRequest extends BaseRequest {

	public BasePostRequest(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(context, Request.Method.POST, url, listener, errorListener);
	}
}
