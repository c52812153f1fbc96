/*
 * Narrows RequestCallback to results that arrive as a parsed org.json JSONArray.
 */
package com.ixtavan.sp2.server.listeners;

import org.json.JSONArray;

public interface JsonArrayRequestCallback extends RequestCallback<JSONArray> {
}
