// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): an answer handed to IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public int errCode;
    public String transaction;
}
