/*
 * Shows a user's profile in portrait and switches to full-screen playback of the current clip when
 * the device turns to landscape. The profile comes from saved state or from the intent, either as
 * a full Profile or only as an id. A change listener registered in onCreate and unregistered in
 * onDestroy keeps it current. onResume starts the shared playback session and registers
 * ControllerCallback, which frees rotation while a clip plays, and onPause undoes both and returns
 * a landscape screen to the portrait layout. Under NetworkMonitor.isUserAMonkey a static counter
 * caps how many instances can be stacked.
 */
package tv.obdaria.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.AppUtils;
import app.api.NetworkMonitor;
import app.clip.Intents;
import app.clip.Services;
import app.playback.PlaybackSession;

import host.BaseActivity;

import model.Clip;
import model.Profile;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ProfileFragment;
import tv.obdaria.android.view.RkVideoView;

public final class ProfileActivity extends BaseActivity
{
	private static final String TAG = AppUtils.buildLogTag(ProfileActivity.class);

	/**
	 * Shared by all instances. It only changes while isUserAMonkey is true, going up in onCreate
	 * and down in onDestroy.
	 */
	private static int activeViews = 0;

	private FrameLayout fragmentContainer;
	private RkVideoView videoView;
	private Profile profile;
	/**
	 * Holds the id even while profile is null, so the listener can match an update for a screen
	 * started with only an id.
	 */
	private int profileId = 0;
	private Profile.ProfileChangeListener profileListener;

	private final PlaybackSession playbackManager = Services.getPlaybackSession();

	private final MediaControllerCompat.Callback controllerCallback = new ControllerCallback();

	private class ControllerCallback extends MediaControllerCompat.Callback
	{
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			int controlState = state.getState();
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Rotation stays free while in landscape or while a clip is playing or buffering
			setRequestedOrientation(landscape || controlState == PlaybackStateCompat.STATE_PLAYING ||
				controlState == PlaybackStateCompat.STATE_BUFFERING ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Keeps profile and profileId in step; the argument must not be null.
	 */
	private void setProfile(Profile profile)
	{
		this.profile = profile;
		profileId = profile.id;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			videoView.reset();
			getActionBar().show();
			videoView.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
			// With FLAG_FULLSCREEN as the mask only that bit changes, and since the value lacks
			// that bit, the call clears full screen.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

			MediaControllerCompat controller = playbackManager.getController();
			if(controller != null)
			{
				int controlState = controller.getPlaybackState().getState();
				// While a clip plays or buffers, rotation stays free, so the user can turn back to
				// landscape and get full-screen playback again.
				if(controlState != PlaybackStateCompat.STATE_PLAYING &&
					controlState != PlaybackStateCompat.STATE_BUFFERING)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			else
			{
				Log.e(TAG, "No controller");
			}
		}
		else
		{
			Clip clip = playbackManager.getCurrentClip();
			// Without a current clip, the portrait layout stays in place even in landscape.
			if(clip != null)
			{
				videoView.setClipMedia(clip, false);
				videoView.startPlayback();
				getActionBar().hide();
				videoView.setVisibility(View.VISIBLE);
				fragmentContainer.setVisibility(View.GONE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				Log.e(TAG, "No clip on rotate");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(NetworkMonitor.isUserAMonkey())
		{
			// The count goes up before the limit check. An instance finished here still reaches
			// onDestroy, which takes it back down. With a maximum of 3, the fourth stacked profile
			// closes at once.
			int views = ++activeViews;
			Log.i(TAG, String.format("Creating profile view %d", views));
			int maxViews = NetworkMonitor.getMaxProfileViews();
			if(activeViews > maxViews)
			{
				Log.i(TAG, String.format("Exceeded %d profile views", maxViews));
				finish();
				// Returning here leaves the views and profileListener null, which is why onDestroy
				// checks profileListener first.
				return;
			}
		}

		setContentView(R.layout.activity_profile);
		videoView = (RkVideoView)findViewById(R.id.view_video);
		fragmentContainer = (FrameLayout)findViewById(R.id.layout_fragment);
		ProfileFragment profileFragment = (ProfileFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_profile);

		// On recreation only the activity's own fields come back; the fragment is not handed the
		// profile or id here.
		if(savedInstanceState != null)
		{
			profile = savedInstanceState.getParcelable("profile");
			profileId = savedInstanceState.getInt("id");
		}
		else
		{
			Intent intent = getIntent();
			profile = intent.getParcelableExtra(Intents.EXTRA_PROFILE);
			if(profile == null)
			{
				profileId = intent.getIntExtra(Intents.EXTRA_ID, 0);
				profileFragment.setUserId(profileId);
			}
			else
			{
				profileFragment.setProfile(profile);
				profileId = profile.id;
			}
		}

		// For an id-only start, profile stays null until a matching change event arrives.
		if(profile != null)
		{
			setProfile(profile);
		}
		profileListener = new Profile.ProfileChangeListener()
		{
			@Override
			public void onProfileChanged(Profile profile)
			{
				// The id check covers an id-only start, when ProfileActivity.this.profile is still
				// null.
				if((ProfileActivity.this.profile != null && ProfileActivity.this.profile.id == profile.id) ||
					profileId == profile.id)
				{
					setProfile(profile);
				}
			}
		};

		Profile.addListener(this, profileListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(profileListener != null)
		{
			// The listener is unregistered as a LocalBroadcastManager receiver.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(profileListener);
		}

		if(NetworkMonitor.isUserAMonkey())
		{
			Log.i(TAG, String.format("Destroying profile view %d", activeViews));
			--activeViews;
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onPause()
	{
		super.onPause();
		MediaControllerCompat controller = playbackManager.getController();
		if(controller != null)
		{
			controller.unregisterCallback(controllerCallback);
		}
		else
		{
			Log.e(TAG, "No controller");
		}

		playbackManager.releaseSession();

		// After the callback is removed and the session released, a landscape screen is put back
		// into the portrait layout and locked, so the activity comes back showing the profile.
		Configuration config = getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			videoView.reset();
			getActionBar().show();
			videoView.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// startSession runs before getController, the reverse of the order in onPause.
		playbackManager.startSession();
		MediaControllerCompat controller = playbackManager.getController();
		if(controller != null)
		{
			controller.registerCallback(controllerCallback);
		}
		else
		{
			Log.e(TAG, "No controller");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// profile may be null here; profileId carries the id-only case.
		outState.putParcelable("profile", profile);
		outState.putInt("id", profileId);
	}
}
