/*
 * Posts to the splash-screen-urls path without fields and passes the data array of a success reply
 * to a JsonArrayRequestCallback. Any other reply, bad body or transport error ends in
 * onRequestFailed.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtavan.sp2.Logger;
import com.ixtavan.sp2.server.listeners.JsonArrayRequestCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSplashScreenUrlsRequest extends BasePostRequest {

	Context context;
	
	public GetSplashScreenUrlsRequest(final Context context, final JsonArrayRequestCallback callback) {
		super(context, BaseConfigs.API_GETSPLASHSCREENURLS, 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						if (json.has("status") && json.getString("status").equals("success")) {
							// getJSONArray throws when data is missing or not an array, so such a
							// success reply is reported as a failure.
							callback.onRequestSuccess(json.getJSONArray("data"));
						} else {
							// Throws if message is absent, and the catch turns that into UNKNOWN
							// ERROR.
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
		// Empty map, so nothing is posted besides the request itself.
		Map<String, String> params = new HashMap<String, String>();
		
		return params;
	}

}
