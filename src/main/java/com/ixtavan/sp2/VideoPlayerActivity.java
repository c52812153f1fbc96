package com.ixtavan.sp2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the shared player view Constants.mVPView, which MainActivity makes, with the page of the
 * "URL" extra (the one that a page's playerReady has already loaded into it, or a video link's).
 */
public class VideoPlayerActivity extends ILiveStreamActivity {

    @Override
    protected WebView showWebView() {
        View view = Constants.mVPView;
        // The shared view is still attached to the window of the previous player screen.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        setContentView(view);
        return (WebView) view.findViewById(R.id.vpwebview);
    }
}
