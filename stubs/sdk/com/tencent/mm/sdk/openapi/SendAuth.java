// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): the sign-in request and its answer.
package com.tencent.mm.sdk.openapi;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
