/*
 * Posts a menu name to the header-menu path and passes the data array of a success reply to a
 * JsonArrayRequestCallback. Failures carry the server message or an ErrorHandler label.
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

public class GetMenuItemsRequest extends BasePostRequest {

	/**
	 * Read by getParams when Volley builds the body, after the constructor has returned.
	 */
	String mName;
	
	Context context;
	
	public GetMenuItemsRequest(final Context context, String name, final JsonArrayRequestCallback callback) {
		super(context, BaseConfigs.API_GETMENUITEMS, 
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					Logger.d("responese=" + response);
					
					try {
						JSONObject json = new JSONObject(response);
						if (json.has("status") && json.getString("status").equals("success")) {
							// A success reply whose data is missing or not an array throws here
							// and is reported as a failure.
							callback.onRequestSuccess(json.getJSONArray("data"));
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
		
		this.mName = name;
		
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> params = new HashMap<String, String>();
		// A null name becomes "", so the name field is always sent, possibly empty.
		if (mName == null) {
			mName = "";
		}
		
		params.put("name", mName);
		
		return params;
	}

}
