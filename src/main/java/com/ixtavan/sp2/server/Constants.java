/*
 * Retry settings that BaseRequest hands to Volley's DefaultRetryPolicy.
 */
package com.ixtavan.sp2.server;

public class Constants {
	public static final int TIMEOUT = 3000;
	public static final int MAX_RETRIES = 3;
	public static final int BACKOFF_MULT = 2;
}
