/*
 * Turns a failed request's exception into one of a few upper-case labels that the request classes
 * pass to their failure callbacks. getErrorMessage first reads an error code from a Volley
 * response body and maps OAuth-style codes. If that gives no label, it falls back to the
 * exception's Volley subtype and then to UNKNOWN ERROR. getAuthErrorMessage checks only the
 * subtypes and, for any other Volley error with a response, returns the raw body text.
 */
package com.ixtavan.sp2.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixtavan.sp2.Logger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Provides all the error messages based on the exception 
 */
public final class ErrorHandler {
	
	private final static String CONNECTION_ERROR = "CONNECTION ERROR";
	private final static String AUTHENTICATION_FAILED = "AUTHENTICATION FAILED";
	private final static String AUTHORIZATION_FAILED = "AUTHORIZATION FAILED";
	private final static String NETWORK_ERROR = "NETWORK ERROR";
	private final static String SERVER_ERROR = "SERVER ERROR";
	private final static String REQUEST_TIMEDOUT = "REQUEST TIMEDOUT";
	private final static String PARSING_FAILED = "PARSING FAILED";
	private final static String UNKNOWN_ERROR = "UNKNOWN ERROR";
	private final static String INVALID_ARGUMENT = "INVALID ARGUMENT";
	private final static String INVALID_TOKEN = "INVALID TOKEN";
	protected final static String INVALID_SCOPE = "INVALID SCOPE";
	
	
	public static String getErrorMessage(Context context, Exception ex) {
		
		try {
			if (ex != null) {
				String msg = "";

				if (ex instanceof VolleyError) {
					VolleyError ve = (VolleyError) ex;
					// A Volley error without a response goes straight to the type checks below.
					if (ve.networkResponse != null) {
						// The body is decoded with the platform default charset and read as a JSON
						// array whose first element supplies the message. Unknown fields are
						// ignored.
						String responseBody = new String(ve.networkResponse.data);
						ObjectMapper mapper = new ObjectMapper();
						mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
						try {
							try {
								Logger.e(responseBody);
								Error[] error = mapper.readValue(responseBody, Error[].class);
								// An empty array makes error[0] throw, and the outer catch absorbs
								// it, so msg stays "" and no code matches. A literal null body
								// also leaves msg empty.
								msg = (error != null ? error[0].getMessage() : "");
								
							} catch (JsonMappingException e) {
								e.printStackTrace();
								// The mapping exception's own text becomes msg. It can be null,
								// and the NullPointerException catch below absorbs that case.
								msg = e.getMessage();								
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							Logger.e(msg);
							// access_denied and invalid_token give INVALID TOKEN, invalid_scope
							// gives INVALID SCOPE, and the other listed codes give SERVER ERROR.
							// Matching ignores case.
							if (msg.equalsIgnoreCase("access_denied")) {
								return INVALID_TOKEN;
							} else if (msg.equalsIgnoreCase("invalid_token")) {
								return INVALID_TOKEN;
							} else if (msg.equalsIgnoreCase("invalid_scope")) {
								return INVALID_SCOPE;
							} else if (msg.equalsIgnoreCase("invalid_request")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("unauthorized_client")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("unsupported_response_type")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("access_denied")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("unsupported_response_type")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("server_error")) {
								return SERVER_ERROR;
							} else if (msg.equalsIgnoreCase("temporarily_unavailable")){
								return SERVER_ERROR;
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
				
				
				// Reached by non-Volley exceptions, by Volley errors without a response and by those
				// whose body yielded no listed code.
				if (ex instanceof NoConnectionError) {
					// Volley's NoConnectionError extends NetworkError, so it is tested first to
					// keep its own label.
					return CONNECTION_ERROR;
				} else if (ex instanceof NetworkError) {
					return NETWORK_ERROR;
				} else if (ex instanceof ServerError) {
					return SERVER_ERROR;
				} else if (ex instanceof TimeoutError) {
					return REQUEST_TIMEDOUT;
				} else if (ex instanceof AuthFailureError) {
					return AUTHENTICATION_FAILED;
				} else if (ex instanceof ParseError) {
					return PARSING_FAILED;
				} 
			}
			// A null ex and exceptions of no listed type, such as JSONException, end here.
			return UNKNOWN_ERROR;
		} catch(Exception e) {
			e.printStackTrace();
			return UNKNOWN_ERROR;
		}
	}
	
	public static String getAuthErrorMessage(Context context, Exception ex) {
		if (ex != null) {
			// The subtype checks run in the same order as above, so a ServerError carrying a body
			// still yields SERVER ERROR, not the body.
			ex.printStackTrace();
			if (ex instanceof NoConnectionError) {
				return CONNECTION_ERROR;
			} else if (ex instanceof NetworkError) {
				return NETWORK_ERROR;
			} else if (ex instanceof ServerError) {
				return SERVER_ERROR;
			} else if (ex instanceof TimeoutError) {
				return REQUEST_TIMEDOUT;
			} else if (ex instanceof AuthFailureError) {
				return AUTHENTICATION_FAILED;
			} else if (ex instanceof ParseError) {
				return PARSING_FAILED;
			} else if (ex instanceof VolleyError && ((VolleyError) ex).networkResponse != null) {
				return new String( ((VolleyError) ex).networkResponse.data);
			}
		}
		return UNKNOWN_ERROR;
	}
}
