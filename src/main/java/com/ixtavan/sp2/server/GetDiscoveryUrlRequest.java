/*
 * Posts to the discovery-url path with no form fields and hands the whole JSON reply to the
 * callback when status is success. Every other outcome reaches onRequestFailed with the server's
 * message or an ErrorHandler label.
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

public class GetDiscoveryUrlRequest extends BasePostRequest {

	Context context;
	public GetDiscoveryUrlRequest(final Context context, final JsonRequestCallback callback) {
		super(context, BaseConfigs.API_GETDISCOVERYURL, 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						// The has check keeps getString from throwing on a reply without status.
						// The comparison is exact and case-sensitive.
						if (json.has("status") && json.getString("status").equals("success")) {
							callback.onRequestSuccess(json);
						} else {
							// With no message key this throws, and the catch sends UNKNOWN ERROR
							// instead.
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
		// Empty map, so the endpoint is called without fields.
		Map<String, String> params = new HashMap<String, String>();
		
		return params;
	}

}
