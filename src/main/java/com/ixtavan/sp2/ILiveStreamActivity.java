package com.ixtavan.sp2;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen web page for the "URL" extra, with JavaScript on. Links open in the same view.
 */
public class ILiveStreamActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = showWebView();
        mWebView.loadUrl(getIntent().getStringExtra("URL"));
    }

    /** Sets the content view and returns the WebView in it. */
    protected WebView showWebView() {
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        Constants.setWebViewUserAgentString(webView);
        webView.setWebViewClient(new WebViewClient());
        return webView;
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
