// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): receives what IWXAPI.handleIntent reads.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
