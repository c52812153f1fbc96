/*
 * Posts an app uuid and a caller-supplied JSON string to BaseConfigs.API_SENDAPIDATA and reports
 * the reply through a JsonRequestCallback. Unlike the GET requests, the values travel as form
 * parameters returned by getParams rather than in the URL. A reply succeeds when its status is the
 * string success.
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

public class SendApiDataRequest extends BasePostRequest {
    Context context;
    String muuid;
    String mJsonString;
    public SendApiDataRequest(Context context, String uuid, String jsonString, final JsonRequestCallback callback) {
        super(context, BaseConfigs.API_SENDAPIDATA, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.d("responese=" + response);
                try {
                    JSONObject resp = new JSONObject(response);
                    // Any other status, or none, is a failure whose text must come from message.
                    // If message is missing, getString throws and the catch below reports that
                    // instead.
                    if(resp.has("status") && resp.getString("status").equals("success")) {
                        callback.onRequestSuccess(resp);
                    }else{
                        callback.onRequestFailed(resp.getString("message"));
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        },
        new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The ternary keeps the log call from dereferencing a null error.
                Logger.e("error=" + (error != null?error.getMessage():"unknown error"));
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error)) ;
            }
        });
        muuid = uuid;
        mJsonString = jsonString;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        // Null fields are replaced in place with empty strings, so the map never holds null and
        // later calls see the same empty value.
        if(muuid == null) muuid = "";
        params.put("app-uuid", muuid);
        if(mJsonString == null) mJsonString = "";
        params.put("data", mJsonString);

        return params;
    }

}
