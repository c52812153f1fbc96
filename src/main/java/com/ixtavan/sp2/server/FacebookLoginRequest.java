/*
 * Sends a Facebook login code to the account service and reports the outcome through a
 * JsonRequestCallback. The code is appended to a URL that already has a query. It is also kept in
 * mtoken for getParams.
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

public class FacebookLoginRequest extends BaseGetRequest {

	String mtoken;
	
	Context context;
	
	public FacebookLoginRequest(final Context context, String token, final JsonRequestCallback callback) {
		super(context, BaseConfigs.API_FACEBOOKLOGIN + "&code=" + token, 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						// Only a result that parses to 1 counts as success. If message is absent,
						// getString throws and the catch reports UNKNOWN ERROR.
						if (json.has("result") && Integer.parseInt(json.getString("result")) == 1) {
							callback.onRequestSuccess(json);
						} else {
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
		
		this.mtoken = token;
		
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> params = new HashMap<String, String>();
		// Sends the token as the JSON text {"token": ...} under the data key. A null token makes
		// put drop the key, giving {}.
		JSONObject json = new JSONObject();
		try {
			json.put("token", mtoken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		params.put("data", json.toString());
		return params;		
		
	}

}
