package com.ixtavan.sp2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the shared player view Constants.mVPView, into which the pages load the video page before
 * starting this screen. Without a shared view, the "URL" extra is loaded into a video_player
 * layout of its own.
 */
public class VideoPlayerActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = Constants.mVPView;
        if (view != null) {
            // The shared view is still attached to the window of the previous player screen.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            setContentView(view);
            mWebView = (WebView) view.findViewById(R.id.vpwebview);
        } else {
            setContentView(R.layout.video_player);
            mWebView = (WebView) findViewById(R.id.vpwebview);
            mWebView.getSettings().setJavaScriptEnabled(true);
            Constants.setWebViewUserAgentString(mWebView);
            mWebView.setWebViewClient(new WebViewClient());
            mWebView.loadUrl(getIntent().getStringExtra("URL"));
        }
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
