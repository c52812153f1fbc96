/*
 * Shows a PlayerFragment full-screen in landscape, built from the serverURL, uiConfId, partnerId,
 * entryId and currentPlaybackTime intent extras. Each onResume adds the fragment to the container
 * on the back stack. When the activity is not finishing, onPause pops it, saves the player
 * position and kills the player, so the next onResume builds a new fragment that starts from that
 * position. Back press returns the latest position to the caller as a "currentPlaybackTime" result
 * extra.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class KalturalPlayerActivity extends Activity implements PlayerFragment.OnFragmentInteractionListener
{
	private PlayerFragment mPlayerFragment;
	/**
	 * Start position handed to each new fragment: the intent extra (0 when absent), later
	 * overwritten from the player in onPause and onBackPressed.
	 */
	private float currentPlaybackTime;
	private boolean isFirst;
	private String serverURL;
	private String uiConfId;
	private String partnerId;
	private String entryId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kalturalplayer);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		isFirst = true;
		Intent intent = getIntent();
		if(intent != null)
		{
			serverURL = intent.getStringExtra("serverURL");
			uiConfId = intent.getStringExtra("uiConfId");
			partnerId = intent.getStringExtra("partnerId");
			entryId = intent.getStringExtra("entryId");
			currentPlaybackTime = intent.getFloatExtra("currentPlaybackTime", 0);
		}

	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// A finishing activity skips this teardown; onDestroy releases the player in that case.
		if (!isFinishing())
		{

			
			if (getFragmentManager().getBackStackEntryCount() > 0)
			{
				if (mPlayerFragment != null)
				{
					mPlayerFragment.pausePlayer();
				}
				getFragmentManager().popBackStack();
			}

			isFirst = false;
			// Kept so the fragment created in the next onResume starts where this one stopped.
			currentPlaybackTime = mPlayerFragment.getCurrentPostion();
			mPlayerFragment.killPlayer();
			// With the reference cleared, onResume creates a fresh fragment and onDestroy does not
			// kill the player a second time.
			mPlayerFragment = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// load current playback time when resume the activity
		if (!isFinishing())
		{
			boolean isPlayer = false;
			if (mPlayerFragment == null)
			{
				if (isFirst)
				{
					mPlayerFragment = PlayerFragment.newInstance(serverURL, uiConfId, partnerId, entryId, currentPlaybackTime);
				}
				else
				{
					mPlayerFragment = PlayerFragment.newInstance(serverURL, uiConfId, partnerId, entryId, currentPlaybackTime);
				}
				isPlayer = true;
			}

			FragmentTransaction transaction = getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
			transaction.add(R.id.fragment_container, mPlayerFragment);
			transaction.addToBackStack(mPlayerFragment.getClass().getName());
			transaction.commit();
			
			// Only a fragment that survived from before is resumed; a new one gets its start time
			// through newInstance.
			if (!isPlayer)
			{
				mPlayerFragment.resumePlayer();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// onPause may already have released the player
		if (mPlayerFragment != null)
		{
			mPlayerFragment.killPlayer();
			mPlayerFragment = null;
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri)
	{
		Log.d("URI", uri.toString());
	}

	@Override
	public void onBackPressed()
	{

		if (getFragmentManager().getBackStackEntryCount() > 0)
		{
			if (mPlayerFragment != null)
			{
				mPlayerFragment.pausePlayer();
			}
			getFragmentManager().popBackStack();
		}

		Intent intent = new Intent();
		if (mPlayerFragment != null)
		{
			// Falls back to the stored position when onPause has already released the player.
			currentPlaybackTime = mPlayerFragment.getCurrentPostion();
		}
		intent.putExtra("currentPlaybackTime", currentPlaybackTime);
		setResult(RESULT_OK, intent);
		finish();
	}

}
