/*
 * Sends a user id and session id as query parameters to the auth endpoint and reports the outcome
 * through a JsonRequestCallback. The success listener reads the JSON body and picks success or a
 * failure message. The error listener lets ErrorHandler turn the Volley error into a label.
 */
package com.ixtavan.sp2.server;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtavan.sp2.Logger;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthLoginRequest extends BaseGetRequest {

	String muserid, msessionid;
	
	Context context;
	
	public AuthLoginRequest(final Context context, String userid, String sessionid, final JsonRequestCallback callback) {
		// Uri.encode percent-encodes each value, so an '&' or '=' inside an id cannot split into
		// extra query parameters.
		super(context, BaseConfigs.API_AUTHLOGIN + "?uid=" + Uri.encode(userid) + "&session_id=" + Uri.encode(sessionid), 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						// Success needs result equal to 1. Otherwise the message comes from
						// errorMessage, then message, then a fixed fallback, in that order.
						if (json.has("result") && json.getInt("result") == 1) {
							callback.onRequestSuccess(json);
						} else if (json.has("errorMessage")) {
							callback.onRequestFailed(json.getString("errorMessage"));
						} else if (json.has("message")) {
							callback.onRequestFailed(json.getString("message"));
						} else {
							callback.onRequestFailed("unknown error");
						}
					} catch (JSONException e) {
						// Reached when the body is not a JSON object. ErrorHandler finds no Volley
						// type on a JSONException and returns UNKNOWN ERROR.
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
		
		this.muserid = userid;
		this.msessionid = sessionid;
		
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// No form fields are set here, because both ids travel only in the URL.
		Map<String, String> params = new HashMap<String, String>();
		return params;
	}

}
