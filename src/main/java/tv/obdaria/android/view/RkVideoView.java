/*
 * A video tile with a thumbnail, play button, progress spinner and retry text, which drives
 * playback through the shared PlaybackSession's media controller. The media setters reset the view
 * and store the URI to play. A click, or a call to startPlayback, registers a controller callback
 * once and then asks the transport controls to play that URI. The callback compares the session's
 * current metadata URI with this view's URI. On a match it calls detachSurface with this view's
 * surface and mirrors each playback state in the overlay views; when the match is lost it resets.
 * reset undoes all of this: it stops playback unless keepPlaying is set, calls attachSurface and
 * unregisters the callback.
 */
package tv.obdaria.android.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AppUtils;

import app.clip.AttrIds;

import app.clip.Services;

import app.playback.PlaybackSession;

import model.Clip;

import model.Schedule;

import tv.obdaria.android.R;

public final class RkVideoView extends RelativeLayout {

	private static final String TAG = AppUtils.buildLogTag(RkVideoView.class);

	private RkNetworkImageView thumbnail;
	private ProgressBar progress;
	private ImageView playButton;
	private TextView tryAgainText;
	private View surfaceView;
	private ObjectAnimator showAnimator, hideAnimator;

	/**
	 * Comes from Services when the view is created and may be shared with other views.
	 */
	private final PlaybackSession mediaManager = Services.getPlaybackSession();
	private final MediaControllerCompat.Callback callback = new MediaCallback();
	private MediaControllerCompat.TransportControls transportControls;
	/**
	 * Starts as idleState so state comparisons never see null.
	 */
	private PlaybackStateCompat playbackState = PlaybackSession.idleState;

	/**
	 * True while the callback is registered with the controller.
	 */
	private boolean sessionStarted = false;
	/**
	 * True while the session's metadata URI equals mediaUri. Playback state updates only take
	 * effect while it is true.
	 */
	private boolean mediaMatched = false;
	/**
	 * When set, reset and portrait rotation leave the session and surface alone.
	 */
	private boolean keepPlaying = false;
	private boolean animateThumbnail = false;

	private Clip clip;
	private Schedule schedule;
	private Uri mediaUri;

	public RkVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RkVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_VIDEO_VIEW);
			// Attribute index 1 is the thumbnail animation flag and index 0 is keepPlaying,
			// following the order in ATTR_IDS_VIDEO_VIEW.
			animateThumbnail = array.getBoolean(1, false);
			keepPlaying = array.getBoolean(0, false);
			array.recycle();
		}

		setBackgroundResource(android.R.color.black);

		View view = inflate(context, R.layout.view_video_player, this);
		thumbnail = view.findViewById(R.id.image_thumb);
		progress = view.findViewById(R.id.progress);
		playButton = view.findViewById(R.id.image_play);
		tryAgainText = view.findViewById(R.id.text_try_again);
		surfaceView = view.findViewById(R.id.view_video_surface);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tryAgainText.getLayoutParams();
		// The animators exist only in this branch, and fadeThumbnail does nothing unless
		// animateThumbnail is set. The retry text sits under the play button here and is centered
		// otherwise.
		if (animateThumbnail) {
			showAnimator = new ObjectAnimator();
			showAnimator.setTarget(playButton);
			showAnimator.setPropertyName("alpha");
			hideAnimator = new ObjectAnimator();
			hideAnimator.setTarget(playButton);
			hideAnimator.setPropertyName("alpha");
			layoutParams.addRule(RelativeLayout.BELOW, R.id.image_play);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		tryAgainText.setLayoutParams(layoutParams);
		setOnClickListener(new PlayClickListener());
	}

	private void pausePlayback() {
		Log.i(TAG, "Pause");
        if (transportControls != null)
        	transportControls.pause();
        else
        	Log.w(TAG, "No transport");
	}

	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only acts in portrait, while this view's media is current and keepPlaying is off.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT 
			&& mediaMatched && !keepPlaying)
			mediaManager.detachSurface(surfaceView);
	}

	public boolean isCurrentMedia() {
		return mediaMatched;
	}
	
	public void reset() {
		Log.i(TAG, "Reset");
		// Stopping and attachSurface only happen if this view's media was current; the stop is
		// also skipped when keepPlaying is set.
		if (mediaMatched) {
			if (!keepPlaying && transportControls != null)
				transportControls.stop();
			mediaManager.attachSurface(surfaceView);
		}
		if (sessionStarted) {
			MediaControllerCompat controller = mediaManager.getController();
			if (controller != null)
				controller.unregisterCallback(callback);
			transportControls = null;
		}
		sessionStarted = false;
		mediaMatched = false;
		// Going back to idleState means the next state update is compared against idle rather than
		// a stale state.
		playbackState = PlaybackSession.idleState;
		progress.setVisibility(View.INVISIBLE);
		tryAgainText.setVisibility(View.INVISIBLE);
		thumbnail.setVisibility(View.VISIBLE);
		fadeThumbnail(true);
	}

	public void setClipMedia(Clip clip, boolean showThumbnail) {
		// reset runs first, so the callback and the match from the previous media are cleared
		// before the new URI is stored.
		reset();
		schedule = null;
		this.clip = clip;
		mediaUri = PlaybackSession.clipUri(clip);
		thumbnail.setImageUrl(null);
		thumbnail.setImageUrl(clip.thumbnailUrl.toString());
		// showThumbnail decides whether the play button fades in or out.
		fadeThumbnail(showThumbnail);
	}

	public void setDefaultImageResId(int resId) {
		thumbnail.setDefaultImageResId(resId);
	}

	public void setThumbnail(Bitmap bitmap) {
		thumbnail.setImageBitmapDirect(bitmap);
		progress.setVisibility(View.INVISIBLE);
		tryAgainText.setVisibility(View.INVISIBLE);
		fadeThumbnail(false);
		thumbnail.setVisibility(View.VISIBLE);
	}

	public void setThumbnail(String imageUrl) {
		thumbnail.setImageUrl(imageUrl);
	}

	public void setScheduleMedia(Schedule schedule, long start, long end, long offset) {
		reset();
		this.schedule = schedule;
		clip = null;
		mediaUri = PlaybackSession.scheduleUri(schedule, start, end);
		thumbnail.setImageUrl(null);
		thumbnail.setScheduleImage(this.schedule, offset);
		fadeThumbnail(false);
	}
	
	public void setScheduleMediaWithBitmap(Schedule schedule, long start, long end, Bitmap bitmap) {
		reset();
		this.schedule = schedule;
		clip = null;
		mediaUri = PlaybackSession.scheduleUri(schedule, start, end);
		thumbnail.setImageUrl(null);
		thumbnail.setImageBitmapDirect(bitmap);
		fadeThumbnail(false);
	}

	/**
	 * Animates the play button's alpha. If the opposite fade is running, it is cancelled and the
	 * new fade lasts as long as the cancelled one had run, starting from the current alpha.
	 * Example: a hide that has run 120 ms is cancelled by a fade-in, which then goes from the
	 * current alpha to 1 over 120 ms. A fade already running in the same direction is left alone.
	 */
	public void fadeThumbnail(boolean fadeIn) {
		if (animateThumbnail) {
			if (fadeIn && !showAnimator.isStarted()) {
				long duration = 200;
				if (hideAnimator.isStarted()) {
					duration = hideAnimator.getCurrentPlayTime();
					hideAnimator.cancel();
				}
				showAnimator.setDuration(duration);
				showAnimator.setFloatValues(playButton.getAlpha(), 1f);
				showAnimator.start();

			} else if (!fadeIn && !hideAnimator.isStarted()) {
				long duration = 200;
				if (showAnimator.isStarted()) {
					duration = showAnimator.getCurrentPlayTime();
					showAnimator.cancel();
				}
				hideAnimator.setDuration(duration);
				hideAnimator.setFloatValues(playButton.getAlpha(), 0f);
				hideAnimator.start();
			}
		}
	}

	public void startPlayback() {
		Log.i(TAG, "Start");
		// The setup runs only once per session. After registering, the callback is fed the current
		// metadata and then the current state, so a session already playing this URI is picked up
		// at once. Metadata comes first because state updates only act once mediaMatched is set.
		if (!sessionStarted) {
			sessionStarted = true;
			MediaControllerCompat controller = mediaManager.getController();
			if (controller != null) {
				transportControls = controller.getTransportControls();
				controller.registerCallback(callback);
	            MediaMetadataCompat metadata = controller.getMetadata();
	            callback.onMetadataChanged(metadata);
	            PlaybackStateCompat state = controller.getPlaybackState();
	            callback.onPlaybackStateChanged(state);
				
			} else {
				Log.e(TAG, "No controller");
				// sessionStarted is cleared so a later click tries again. transportControls stays
				// null, so nothing is played.
				sessionStarted = false;
			}
		}
		if (transportControls != null) {
			// Each media setter nulls the other field, so at most one of clip and schedule is set.
			// The object goes into the extras under the key "clip" or "schedule".
			if (clip != null) {
				Bundle extras = new Bundle(1);
				extras.putParcelable("clip", clip);
				transportControls.playFromUri(mediaUri, extras);
				
			} else if (schedule != null) {
				Bundle extras = new Bundle(1);
				extras.putParcelable("schedule", schedule);
				transportControls.playFromUri(mediaUri, extras);
				
			} else {
				Log.w(TAG, "No media");
			}
		}
	}
	
	private final class MediaCallback extends MediaControllerCompat.Callback {

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			// Updates are ignored unless the callback was registered through startPlayback.
			if (sessionStarted) {
				Log.i(TAG, "Metadata update");
				String uriString = null;
				if (metadata != null)
					uriString = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
				Uri metadataUri = uriString != null ? Uri.parse(uriString) : null;
				boolean wasMatched = mediaMatched;
				// Null metadata or a missing URI counts as no match.
				mediaMatched = metadataUri != null && metadataUri.equals(mediaUri);
				Log.i(TAG, "Current " + mediaMatched);
				// Only a change in match status acts. Gaining the match calls detachSurface;
				// losing it calls reset, which unregisters the callback and calls attachSurface.
				if (!wasMatched && mediaMatched) {
					mediaManager.detachSurface(surfaceView);
				} else if (wasMatched && !mediaMatched) {
					reset();
				}
			}
		}
		
        @SuppressLint("SwitchIntDef")
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
        	if (mediaMatched) {
        		PlaybackStateCompat previousState = playbackState;
        		playbackState = state;
    	        // This local int shadows the field, which already holds the new state object. A
    	        // state equal to the previous one is ignored.
    	        int playbackState = state.getState();
    	        if (playbackState != previousState.getState()) {
    	        	Log.i(TAG, "Playback state changed " + playbackState);
    				switch (playbackState) {
    				case PlaybackStateCompat.STATE_NONE:
    					// The match is cleared before reset, so reset neither stops the session
    					// nor calls attachSurface.
    					mediaMatched = false;
    					reset();
    					break;
    				case  PlaybackStateCompat.STATE_ERROR:
    					progress.setVisibility(View.INVISIBLE);
    					tryAgainText.setVisibility(View.VISIBLE);
    					thumbnail.setVisibility(View.VISIBLE);
    					fadeThumbnail(true);
    					break;
    				case PlaybackStateCompat.STATE_PLAYING:
    					progress.setVisibility(View.INVISIBLE);
    					thumbnail.setVisibility(View.INVISIBLE);
    					fadeThumbnail(false);
    					break;
    				case PlaybackStateCompat.STATE_BUFFERING:
    					progress.setVisibility(View.VISIBLE);
    					tryAgainText.setVisibility(View.INVISIBLE);
    					fadeThumbnail(false);
    					break;
    				case PlaybackStateCompat.STATE_STOPPED:
    					progress.setVisibility(View.INVISIBLE);
    					tryAgainText.setVisibility(View.INVISIBLE);
						thumbnail.setVisibility(View.VISIBLE);
    					fadeThumbnail(true);
    					break; 
    				case PlaybackStateCompat.STATE_PAUSED:
    					progress.setVisibility(View.INVISIBLE);
    					// When paused, the thumbnail stays hidden and only the play button fades
    					// back in.
    					thumbnail.setVisibility(View.INVISIBLE);
    					fadeThumbnail(true);
    					break;
    				}
    	        }
        	}
	    }
    }
	
	private class PlayClickListener implements RkVideoView.OnClickListener {

		@Override
		public void onClick(View v) {
			if (isEnabled()) {
				// A click pauses only when the session has started and the state is playing or
				// buffering. Any other state, including idle, paused, stopped or error, starts
				// playback.
				int state = playbackState.getState();
				if (sessionStarted && (state == PlaybackStateCompat.STATE_PLAYING 
					|| state == PlaybackStateCompat.STATE_BUFFERING)) {
					pausePlayback();
				} else {
                    startPlayback();
                    // A play is recorded each time a start is requested for a clip; schedule media
                    // is not recorded.
                    if (clip != null) {
                        Services.getPreferenceStore().recordClipPlay(clip);
                        Services.getPreferenceStore().trackClipPlay(getContext(), clip.id);
                    }
				}
			}
		}
	}

}
