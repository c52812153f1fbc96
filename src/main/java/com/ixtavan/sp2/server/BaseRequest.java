/*
 * Shared base for the server's Volley string requests: it picks the final URL, sets one retry
 * policy and a user-agent header, and holds the caller's Context only weakly.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ixtavan.sp2.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest extends StringRequest {

	protected WeakReference<Context> mContext;
	
	protected BaseRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Social login URLs are absolute; every other URL is relative to the server base
		super(method, (!url.contains("api/fb/") && !url.contains("api/google/") ? 
				(com.ixtavan.sp2.Constants.SERVER_URL != null ? com.ixtavan.sp2.Constants.SERVER_URL + url : Configs.BASEURL + url) : url), listener, errorListener);
		
		Logger.d((com.ixtavan.sp2.Constants.SERVER_URL != null ? com.ixtavan.sp2.Constants.SERVER_URL + url : Configs.BASEURL + url));
		// Uses the server package's Constants: a 3000 ms first timeout, 3 retries and a multiplier
		// of 2. Volley's timeout therefore grows 3000, 9000, 27000 and 81000 ms across the four
		// tries.
		setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT, Constants.MAX_RETRIES, Constants.BACKOFF_MULT));
		mContext = new WeakReference<Context>(context);
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map is built, so user-agent is the only header returned here.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user-agent", BaseConfigs.APP_USER_AGENT_NAME);
		return params;
	}
}
