/*
 * Owns one MediaSessionCompat and the audio focus around it. startSession creates the session,
 * publishes the idle state, installs a PlaybackController as its callback and keeps its transport
 * controls; the callback later sends states and metadata back through updatePlaybackState and
 * updateMetadata. requestFocus does nothing before startSession; on grant it registers the noisy
 * receiver and activates the session. The focus listener and noisy receiver act on playback only
 * through the transport controls, so focus changes reach the callback as ordinary pause and play
 * commands. abandonFocus and releaseSession undo this setup.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import app.api.AppUtils;

import model.Clip;
import model.Schedule;

import java.util.Locale;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public class PlaybackSession {

    // Construction
    private final AudioFocusRequest focusRequest;

    // Properties
    private final AudioManager audioManager;
    /**
     * Single instances, so the same listener is given to request and abandon and the same receiver
     * to register and unregister; the framework matches them by identity.
     */
    private final FocusListener focusListener = new FocusListener();
    private final NoisyReceiver noisyReceiver = new NoisyReceiver();

    // State
    private boolean hasFocus = false;
    /**
     * Set on a transient loss so that the next gain resumes playback.
     */
    private boolean transientLoss = false;
    private boolean ducked = false;
    /**
     * Music stream volume from before ducking; it is written back whenever ducking ends.
     */
    private int savedVolume = 0;

    // Session
    private MediaSessionCompat session;
    private PlaybackCallback callback;

    // Controls
    private MediaControllerCompat.TransportControls transportControls;

    // Constants
    public static final PlaybackStateCompat idleState = new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI)
            .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f, SystemClock.elapsedRealtime())
            .build();
    /**
     * Also used as the media session tag.
     */
    private static final String TAG = AppUtils.buildLogTag(PlaybackSession.class);

    public static Uri clipUri(Clip clip) {
        // For a clip id of "abc" this gives the opaque uri "clip:abc".
        return Uri.fromParts("clip", clip.id, null);
    }

    public static Uri scheduleUri(Schedule schedule, long dateStart, long dateEnd) {
        // Locale.US keeps the digits ASCII on every device; schedule 12 from 1000 to 2000 gives
        // "schedule:12/1000/2000".
        return Uri.fromParts("schedule", String.format(Locale.US, "%d/%d/%d", schedule.id, dateStart, dateEnd), null);
    }

    public static boolean isClipUri(Uri uri) {
        return uri != null && "clip".equals(uri.getScheme());
    }

    public static boolean isScheduleUri(Uri uri) {
        return uri != null && "schedule".equals(uri.getScheme());
    }

    // Constructor
    public PlaybackSession() {
        // Get audio manager
        audioManager = (AudioManager)RkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

        // Initialize audio focus request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            // Built once so the very same request can be passed to abandonAudioFocusRequest later.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).
                    setAudioAttributes(attrs).
                    setOnAudioFocusChangeListener(focusListener).
                    build();
        } else {
            // Stays null below O, where only the listener-based calls are used.
            focusRequest = null;
        }
    }

    // Media session
    /**
     * Requests audio focus.
     * @return true if immediately granted otherwise false
     */
    boolean requestFocus() {
        // Without a session, or with focus already held, nothing is requested and the current
        // hasFocus is returned, so a call before startSession gives false.
        if (session != null && !hasFocus) {
            // Request audio focus for playback
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            // Any result other than granted, such as failed, leaves hasFocus false and shows the
            // toast.
            hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Log.i(TAG, "Focus request " + hasFocus);

            // Check result
            if (hasFocus) {
                // Got focus so register noisy receiver
                RkApplication.getInstance().registerReceiver(noisyReceiver,
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                // The session becomes active only after focus is granted.
                session.setActive(true);
            } else {
                // Show failure toast
                AppUtils.showShortToast(R.string.toast_audio_focus_failed);
            }

        }
        return hasFocus;
    }

    void abandonFocus() {
        // Runs when any one of the three flags is set, so a ducked or transiently lost focus is
        // still abandoned and the volume restored.
        if (hasFocus || transientLoss || ducked) {
            Log.i(TAG, "Abandon focus");
            // Must run before ducked is cleared below, as it depends on that flag.
            if (ducked && audioManager != null) {
                // Restore old volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
            hasFocus = false;
            transientLoss = false;
            ducked = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
            // Unregistering throws IllegalArgumentException when the receiver is not registered;
            // it is ignored so the rest of teardown still runs.
            try {
                RkApplication.getInstance().unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            // Deactivation needs the session, which may already be gone.
            if (session != null) {
                session.setActive(false);
            }
        }
    }

    void updateMetadata(MediaMetadataCompat metadata) {
        if (session != null) {
            session.setMetadata(metadata);
        }
    }

    /**
     * States sent before startSession or after releaseSession are dropped.
     */
    void updatePlaybackState(PlaybackStateCompat state) {
        if (session != null) {
            session.setPlaybackState(state);
        }
    }

    /**
     * Forwards to the callback, which exists only between startSession and releaseSession.
     */
    public void attachSurface(View view) {
        if (callback != null) {
            callback.attachSurface(view);
        } else {
            Log.w(TAG, "No callback for surface");
        }
    }

    public void detachSurface(View view) {
        if (callback != null) {
            callback.detachSurface(view);
        } else {
            Log.w(TAG, "No callback for surface");
        }
    }

    public Clip getCurrentClip() {
        // Null when no session has been started.
        return callback != null ? callback.getClip() : null;
    }

    public MediaControllerCompat getController() {
        return session != null ? session.getController() : null;
    }

    /**
     * A second call only logs a warning and keeps the existing session.
     */
    public void startSession() {
        if (session == null) {
            Log.i(TAG, "Start session");

            // Create session
            session = new MediaSessionCompat(RkApplication.getInstance(), TAG);

            // Pass all commands
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // No button press intent
            session.setMediaButtonReceiver(null);

            // Initial state is idle
            session.setPlaybackState(idleState);

            // Add callback
            callback = new PlaybackController();
            // The callback is set before the transport controls are taken, so commands sent
            // through them reach it.
            session.setCallback(callback);

            // Retrieve transport controls
            transportControls = session.getController().getTransportControls();
        } else {
            Log.w(TAG, "Session exists");
        }
    }

    /**
     * The callback shuts playback down first while the session can still take its final states;
     * focus is abandoned before session.release because abandonFocus still calls setActive(false)
     * on it.
     */
    public void releaseSession() {
        if (session != null) {
            Log.i(TAG, "Release session");

            // Shutdown playback
            callback.releaseSession();

            // Detach callback
            session.setCallback(null);
            // Clearing the field makes attachSurface, detachSurface and getCurrentClip fall back
            // to their no-callback paths.
            callback = null;

            // Clear controls
            transportControls = null;

            // Release session
            abandonFocus();
            session.release();
            session = null;
        } else {
            Log.w(TAG, "No session");
        }
    }

    /**
     * Listener for audio focus changes.
     */
    private final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onAudioFocusChange(int focus) {
            // Changes arriving after releaseSession are ignored.
            if (session != null) {
                Log.i(TAG, "Focus change " + focus);
                switch (focus) {
                    // Ducking keeps playing at lower volume rather than pausing.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        hasFocus = false;
                        transientLoss = false;
                        ducked = true;
                        if (audioManager != null) {
                            // Save existing volume and duck by 50%
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // Integer division halves the volume, so 7 becomes 3. The stored value
                            // is restored on the next gain or loss, or when focus is abandoned. Flags
                            // of 0 show no volume UI.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                        }
                        break;
                    }
                    // A transient loss pauses, undoes any earlier ducking, and marks transientLoss
                    // so that the next gain resumes play.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        // Pause until focus returns
                        if (transportControls != null) {
                            transportControls.pause();
                        } else {
                            Log.w(TAG, "No transport");
                        }
                        if (ducked && audioManager != null) {
                            // Restore old volume
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        }
                        hasFocus = false;
                        transientLoss = true;
                        ducked = false;
                        break;
                    }
                    // A permanent loss pauses and clears transientLoss, so a later gain will not
                    // resume; the receiver is unregistered and the session deactivated, and
                    // requestFocus can run again because hasFocus is false.
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        if (transportControls != null) {
                            transportControls.pause();
                        } else {
                            Log.w(TAG, "No transport");
                        }
                        if (ducked && audioManager != null) {
                            // Restore old volume
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        }
                        hasFocus = false;
                        transientLoss = false;
                        ducked = false;
                        try {
                            RkApplication.getInstance().unregisterReceiver(noisyReceiver);
                        } catch (IllegalArgumentException e) {
                            // Here the failure is logged rather than silently ignored.
                            Log.e(TAG, "Error unregistering receiver", e);
                        }
                        session.setActive(false);
                        break;
                    }
                    // Resumes play only after a transient loss; after ducking it only restores the
                    // volume, and otherwise it just sets the flags.
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        if (transientLoss) {
                            Log.i(TAG, "Resume from transient");
                            if (transportControls != null) {
                                transportControls.play();
                            } else {
                                Log.w(TAG, "No transport");
                            }
                        } else if (ducked) {
                            if (audioManager != null) {
                                // Restore old volume
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                            }
                        }
                        hasFocus = true;
                        transientLoss = false;
                        ducked = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio becoming noisy.
     */
    private final class NoisyReceiver extends BroadcastReceiver {
        /**
         * Sent when audio is about to come from the loudspeaker, such as on headphone unplug;
         * registered only while focus is held, and playback is paused.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Noisy");
            if (transportControls != null) {
                transportControls.pause();
            } else {
                Log.w(TAG, "No transport");
            }
        }
    }
}
