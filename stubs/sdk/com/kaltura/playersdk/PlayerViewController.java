// Stand-in for the Kaltura player SDK (com.kaltura.playersdk): a blank view that keeps its entry
// and a playback position, which advances with wall-clock time while playing.
package com.kaltura.playersdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PlayerViewController extends FrameLayout {
    private String mServerURL;
    private String mUiConfId;
    private String mPartnerId;
    private String mEntryId;
    private float mSavedPosition;
    private long mStartedAt;
    private boolean mPlaying;

    public PlayerViewController(Context context) {
        super(context);
    }

    public PlayerViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the entry and starts playing it from startTime (seconds). */
    public void loadEntry(String serverURL, String uiConfId, String partnerId, String entryId, float startTime) {
        mServerURL = serverURL;
        mUiConfId = uiConfId;
        mPartnerId = partnerId;
        mEntryId = entryId;
        mSavedPosition = startTime;
        mStartedAt = System.currentTimeMillis();
        mPlaying = true;
    }

    /** Position in seconds. */
    public float getCurrentPlaybackTime() {
        if (!mPlaying) {
            return mSavedPosition;
        }
        return mSavedPosition + (System.currentTimeMillis() - mStartedAt) / 1000f;
    }

    public void releaseAndSavePosition() {
        mSavedPosition = getCurrentPlaybackTime();
        mPlaying = false;
    }

    public void resumePlayer() {
        if (mEntryId != null && !mPlaying) {
            mStartedAt = System.currentTimeMillis();
            mPlaying = true;
        }
    }

    public void removePlayer() {
        releaseAndSavePosition();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
