package com.ixtavan.sp2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows the shared player view Constants.mVPView, which MainActivity makes, with the page of the
 * "URL" extra (the one that a page's playerReady has already loaded into it, or a video link's).
 */
public class VideoPlayerActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = Constants.mVPView;
        // The shared view is still attached to the window of the previous player screen.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        setContentView(view);
        mWebView = (WebView) view.findViewById(R.id.vpwebview);
        mWebView.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }
}
