/*
 * Fragment around a Kaltura PlayerViewController. newInstance puts the server, ids and start time
 * in the fragment arguments, which the framework keeps when it recreates the fragment, and
 * onCreateView builds a new player from them each time the view is made. pausePlayer, resumePlayer
 * and killPlayer each do nothing while no player exists. killPlayer drops the reference, so later
 * calls do nothing until a new view is created.
 */
package com.ixtavan.sp2;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kaltura.playersdk.PlayerViewController;

/**
 * Hosts a Kaltura player view that plays the entry given in the arguments, starting at
 * currentPlaybackTime (seconds).
 */
public class PlayerFragment extends Fragment {
	private PlayerViewController mPlayerView;

	public static PlayerFragment newInstance(String serverURL, String uiConfId, String partnerId, String entryId, float currentPlaybackTime) {
		PlayerFragment fragment = new PlayerFragment();
		Bundle args = new Bundle();
		args.putString("serverURL", serverURL);
		args.putString("uiConfId", uiConfId);
		args.putString("partnerId", partnerId);
		args.putString("entryId", entryId);
		args.putFloat("currentPlaybackTime", currentPlaybackTime);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// A new controller is made for each view creation, so any earlier one is replaced rather
		// than reused.
		mPlayerView = new PlayerViewController(getActivity());
		mPlayerView.loadEntry(args.getString("serverURL"), args.getString("uiConfId"), args.getString("partnerId"),
				args.getString("entryId"), args.getFloat("currentPlaybackTime"));
		return mPlayerView;
	}

	/** Stops playback and keeps the position. */
	public void pausePlayer() {
		if (mPlayerView != null)
			mPlayerView.releaseAndSavePosition();
	}

	public void resumePlayer() {
		if (mPlayerView != null)
			mPlayerView.resumePlayer();
	}

	public void killPlayer() {
		if (mPlayerView != null) {
			mPlayerView.removePlayer();
			// Cleared so the other methods see that no player exists.
			mPlayerView = null;
		}
	}

	/** The player's position in seconds; the start position while no player exists. */
	public float getCurrentPostion() {
		if (mPlayerView != null)
			return mPlayerView.getCurrentPlaybackTime();
		// After killPlayer this gives the start argument again, not where playback stopped.
		return getArguments().getFloat("currentPlaybackTime");
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
