/*
 * An Activity that reads the "Title" and "URL" extras, shows them in a single checked web-page
 * share item with the share button hidden, and passes the URL to Constants.sharebysystem straight
 * away. It finishes when a result arrives with request code Constants.ACTIVITY_CHOOSER.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;

public class SocialShareActivity extends Activity {
    private static final String TAG = "SocialShareActivity";

    private LoginHeaderView mHeaderView;
    private WBShareItemView mShareWebPageView;
    private Button mSharedBtn;
    private String mTitle;
    private String mUrl;

    private WBShareItemView.OnCheckedChangeListener mCheckedChangeListener = new WBShareItemView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(WBShareItemView view, boolean isChecked) {
            // The web-page item is cleared before the tapped view receives the new state; since it
            // is the only view that registers this listener, the net effect is that it takes
            // isChecked.
            mShareWebPageView.setIsChecked(false);
            view.setIsChecked(isChecked);
        }
    };

    /** @see {@link Activity#onCreate} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // A missing extra gives null, which is passed on to the item view and sharebysystem
        // unchanged.
        mTitle = getIntent().getStringExtra("Title");
        mUrl = getIntent().getStringExtra("URL");
        initViews();
        mHeaderView = (LoginHeaderView)findViewById(R.id.share_HeaderView);
        mHeaderView.setHeaderTitle(R.string.weibosdk_share_to);
        Constants.sharebysystem(mUrl, this);
    }

    private void initViews() {
        mSharedBtn = (Button) findViewById(R.id.share_to_btn);
        mSharedBtn.setVisibility(View.GONE);
        mShareWebPageView = (WBShareItemView) findViewById(R.id.share_webpage_view);
        mShareWebPageView.setIsChecked(true);
        mShareWebPageView.setOnCheckedChangeListener(mCheckedChangeListener);
        mShareWebPageView.initWithData(getString(R.string.weibosdk_share_webpage_title),
                ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null),
                getString(R.string.weibosdk_share_webpage_title),
                mTitle, mUrl);
    }

    /** @see {@link Activity#onResume} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** @see {@link Activity#onPause} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** @see {@link Activity#onActivityResult} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored, and the activity stays open.
        if (requestCode == Constants.ACTIVITY_CHOOSER) {
            finish();
        }
    }

}
