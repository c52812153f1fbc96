// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): a request sent through IWXAPI.sendReq.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
