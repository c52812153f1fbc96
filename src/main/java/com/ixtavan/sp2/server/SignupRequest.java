/*
 * Starts an SMS signup by sending a country code, user id and nickname as a GET and passing the
 * JSON outcome to a JsonRequestCallback. It builds the same URL as ResendSignupSMSRequest. The
 * static encodeParam helper exists because the URL is assembled inside the super call, where
 * instance methods cannot yet be called. A reply with result 1 is success, and anything else is a
 * failure with the best message the body offers.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtavan.sp2.Logger;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupRequest extends BaseGetRequest {
    Context context;
    String muserid;
    String mnickname;
    String mccode;

    public SignupRequest(Context context, String ccode, String userid, String nickname, final JsonRequestCallback callback) {
        // With ccode "+86", userid "1380000" and nickname "a b", the query becomes
        // uid=%2B861380000&nickname=a+b.
        super(context, "https://account-staging.example/api/sms/signup?uid=" + encodeParam(ccode + userid) + "&nickname=" + encodeParam(nickname) , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.d("responese=" + response);
                try {
                    JSONObject resp = new JSONObject(response);
                    // The failure text prefers errorMessage, then message, then the literal
                    // "unknown error".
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
                    // A body that is not valid JSON, or a result that is not an int, is turned
                    // into a readable failure by ErrorHandler.
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context,e));
                }
            }
        },
        new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs a fallback text when Volley passes no error object.
                Logger.e("error=" + (error != null?error.getMessage():"unknown error"));
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error)) ;
            }
        });
        muserid = userid;
        mnickname = nickname;
        mccode = ccode;
    }

    // Encodes a user-supplied value for use as a query parameter; null is passed through.
    private static String encodeParam(String value) {
        // The null result is concatenated into the URL by the caller and shows up as the text
        // null.
        if(value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        }catch(UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java runtime, so returning the raw value here
            // is not expected to happen.
            return value;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        return params;
    }

}
