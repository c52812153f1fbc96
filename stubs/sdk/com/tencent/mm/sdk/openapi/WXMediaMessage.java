// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): the message a share carries.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public Bitmap thumbImage;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap thumb) {
        thumbImage = thumb;
    }
}
