/*
 * Two-outcome contract for server calls: a typed result on success, or an error string.
 */
package com.ixtavan.sp2.server.listeners;

public interface RequestCallback<T> {

    public void onRequestSuccess(T result);

    public void onRequestFailed(String error);
}
