/*
 * Confirms an SMS signup by sending the country code plus user id and a verification code as a
 * GET, then passing the JSON result to a JsonRequestCallback. It targets the same login path as
 * LoginRequest and adds the code as access_token. The reply is judged the same way, with result 1
 * meaning success.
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

public class VerifySignupRequest extends BaseGetRequest {
    Context context;
    String muserid;
    String mvcode;
    String mccode;
    public VerifySignupRequest(Context context, String ccode, String userid, String vcode, final JsonRequestCallback callback) {
        // Uri.encode escapes + and spaces as %2B and %20. So ccode "+86", userid "1380000" and
        // vcode "12 34" give uid=%2B861380000&access_token=12%2034.
        super(context, "https://account-staging.example/api/sms/login?uid=" + Uri.encode(ccode + userid) + "&access_token=" + Uri.encode(vcode) , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.d("responese=" + response);
                try {
                    JSONObject resp = new JSONObject(response);
                    // If result is missing or not 1, the failure uses errorMessage, then message,
                    // then a fixed text.
                    if(resp.has("result") && resp.getInt("result") == 1) {
                        callback.onRequestSuccess(resp);
                    }else{
                        if(resp.has("errorMessage")){
                            callback.onRequestFailed(resp.getString("errorMessage"));
                        }else if(resp.has("message")) {
                            callback.onRequestFailed(resp.getString("message"));
                        }else {
                            callback.onRequestFailed("unknown error");
                        }
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                    // JSON parsing problems become failures through ErrorHandler instead of
                    // escaping the listener.
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        },
        new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The null check only protects the log line; the callback still gets a message
                // from ErrorHandler.
                Logger.e("error=" + (error != null?error.getMessage():"unknown error"));
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error)) ;
            }
        });
        muserid = userid;
        mvcode = vcode;
        mccode = ccode;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        return params;
    }

}
