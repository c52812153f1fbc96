/*
 * Static logging helpers in which every overload except e(String) has an empty body, so only
 * e(String) writes anything, to the Android error log under the "ERROR" tag.
 */
package com.ixtavan.sp2;

import android.util.Log;

public class Logger {
	private static final String TAG_ERROR = "ERROR";
	
	public static void i(String tag, String message) {
	}
	
	public static void i(String message) {
	}
	
	public static void w(String message) {
    }
	
	public static void w(String tag, String message) {
    }

	public static void e(String tag, String message) {
    }
	
	public static void e(String tag, boolean msg) {
    }
	
	public static void e(String tag, int msg) {
    }

	public static void d(String tag, String message) {
	}
	
	public static void d(String tag, long msg) {
	}
	
	public static void d(String message) {
	}

	public static void e(String message) {
		Log.e(TAG_ERROR, buildString(message));
	}

	public static void e(int msg) {
    }

	/**
	 * Appends each argument's string form in order; a null array gives an empty string and a null
	 * element appends "null".
	 */
	private static String buildString(Object  ... messages) {
		StringBuilder sb = new StringBuilder();
		if(messages != null){
			for(Object tmp : messages){
				sb.append(tmp);
			}
		}
		
		return sb.toString();
	}

}
