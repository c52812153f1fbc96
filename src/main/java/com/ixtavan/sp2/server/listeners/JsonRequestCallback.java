/*
 * Narrows RequestCallback to results delivered as a single org.json JSONObject.
 */
package com.ixtavan.sp2.server.listeners;

import org.json.JSONObject;

public interface JsonRequestCallback extends RequestCallback<JSONObject> {
}
