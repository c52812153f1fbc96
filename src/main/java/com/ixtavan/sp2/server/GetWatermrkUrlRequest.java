/*
 * Posts to the watermark-url path without fields. A success status hands the whole reply object to
 * the callback. Any other status, bad body or transport error goes to onRequestFailed.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtavan.sp2.Logger;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWatermrkUrlRequest extends BasePostRequest {

	Context context;
	public GetWatermrkUrlRequest(final Context context, final JsonRequestCallback callback) {
		super(context, BaseConfigs.API_GETWATERMARKURL, 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						// Status is compared exactly, and the has check keeps a reply without
						// status from throwing here.
						if (json.has("status") && json.getString("status").equals("success")) {
							callback.onRequestSuccess(json);
						} else {
							// Falls to the catch, and so to UNKNOWN ERROR, when message is absent.
							callback.onRequestFailed(json.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
					}
					
				}
			}, 
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.e("error=" + (error != null ? error.getMessage() : "unknown error"));
					
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
				}
			}
		);
		
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// No fields are posted.
		Map<String, String> params = new HashMap<String, String>();
		return params;
	}

}
