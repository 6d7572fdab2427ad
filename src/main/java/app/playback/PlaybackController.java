/*
 * Drives an ExoPlayer from media-session commands and reports the player's progress back through
 * state setters inherited from PlaybackCallback. onPlayFromUri either replays the current item or
 * resets, reads a Clip or Schedule from the bundle and prepares it. prepareClip and
 * prepareSchedule build a progressive source and start it only if focus is granted.
 * PlayerEventListener stores the player's state and play-when-ready flag, and updateState turns
 * them, with the inherited state field, into one setter call. After releaseSession the player is
 * null and the other commands do nothing.
 */
package app.playback;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import app.api.AppUtils;

import app.clip.Services;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import model.Clip;
import model.Schedule;

import tv.obdaria.android.RkApplication;

public class PlaybackController extends PlaybackCallback {
    private static final String TAG = AppUtils.buildLogTag(PlaybackController.class);
    private ExoPlayer player;
    /**
     * One factory, built on the application context, serves both prepareClip and prepareSchedule.
     */
    private final ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(RkApplication.getInstance()));
    /**
     * Changed only by onPlayWhenReadyChanged, so it holds what the player reported rather than
     * what was requested; reset leaves it as it is.
     */
    private boolean playWhenReady = false;
    /**
     * Last state passed to onPlaybackStateChanged. updateState maps STATE_IDLE to idle or error,
     * STATE_BUFFERING to buffering, STATE_READY to playing or paused, and STATE_ENDED to stopped.
     */
    private int playbackState = Player.STATE_IDLE;

    /**
     * Every callback goes to its default handler except onPlaybackStateChanged,
     * onPlayWhenReadyChanged and onPlayerError, which update this controller.
     */
    private final class PlayerEventListener implements Player.Listener {
        private PlayerEventListener() {
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            Log.i(PlaybackController.TAG, "Playback state " + state);
            PlaybackController.this.playbackState = state;
            PlaybackController.this.updateState();
        }

        /**
         * When the state is STATE_READY, this flag decides between playing and paused.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i(PlaybackController.TAG, "PWR state " + playWhenReady);
            PlaybackController.this.playWhenReady = playWhenReady;
            PlaybackController.this.updateState();
        }

        /**
         * Sets state only, so a later STATE_IDLE from onPlaybackStateChanged is reported through
         * setError rather than setIdle.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(PlaybackController.TAG, "Playback error", error);
            PlaybackController.this.state = 1;
        }
    }

    /**
     * The listener registered here stays on the player until releaseSession releases it.
     */
    PlaybackController() {
        this.player = new ExoPlayer.Builder(RkApplication.getInstance()).build();
        this.player.addListener(new PlayerEventListener());
    }

    private void prepareClip() {
        Log.i(TAG, "Prepare clip");
        // 0 marks a normal start, so a later STATE_IDLE reports idle; onPlayerError sets 1 to report an
        // error instead.
        this.state = 0;
        this.playbackSession.updateMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, this.uri.toString()).build());
        // The SD URL is the default choice.
        Uri metaRefUri = Uri.parse(String.valueOf(this.clip.videoSdUrl));
        // The HD video replaces the SD one on a fast network.
        if (Services.getNetworkMonitor().isFastNetwork()) {
            metaRefUri = Uri.parse(String.valueOf(this.clip.videoHdUrl));
        }
        ProgressiveMediaSource mediaSource = this.mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(metaRefUri.toString())));
        // Playback starts only if requestFocus returns true; the source is set and prepare() is
        // called afterwards.
        this.player.setPlayWhenReady(this.playbackSession.requestFocus());
        this.player.setMediaSource(mediaSource);
        this.player.prepare();
    }

    /**
     * Follows the same order as prepareClip. The URL comes from AppUtils.buildPreviewUrl with the
     * schedule and the two positions parsed in onPlayFromUri, and network speed plays no part.
     */
    private void prepareSchedule() {
        Log.i(TAG, "Prepare schedule");
        this.state = 0;
        this.playbackSession.updateMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, this.uri.toString()).build());
        String buildPreviewUrl = AppUtils.buildPreviewUrl(this.schedule, this.seekPosition, this.lastPosition);
        ProgressiveMediaSource mediaSource = this.mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(buildPreviewUrl)));
        this.player.setPlayWhenReady(this.playbackSession.requestFocus());
        this.player.setMediaSource(mediaSource);
        this.player.prepare();
    }

    /**
     * Runs after each listener change; the non-idle branches read the player's current position at
     * that moment.
     */
    private void updateState() {
        Log.i(TAG, "Update state " + this.playbackState);
        // For STATE_IDLE, only state values 0 and 1 update the session; other values leave it
        // unchanged.
        if (this.playbackState == Player.STATE_IDLE) {
            if (this.state == 0) {
                setIdle();
            } else if (this.state == 1) {
                setError("");
            }
        } else if (this.playbackState == Player.STATE_BUFFERING) {
            setBuffering(this.player.getCurrentPosition());
        } else if (this.playbackState == Player.STATE_READY) {
            // STATE_READY with playWhenReady false is a paused player, for example after onPause
            // sets the flag false.
            if (this.playWhenReady) {
                setPlaying(this.player.getCurrentPosition());
            } else {
                setPaused(this.player.getCurrentPosition());
            }
        } else if (this.playbackState == Player.STATE_ENDED) {
            setStopped();
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        reset();
    }

    @Override
    void attachSurface(View view) {
        ExoPlayer player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't set surface");
        } else if (view instanceof SurfaceView) {
            player.setVideoSurfaceView((SurfaceView) view);
        } else if (view instanceof TextureView) {
            player.setVideoTextureView((TextureView) view);
        }
    }

    /**
     * reset runs first because it acts only while player is non-null. Afterwards every command
     * that needs the player does nothing, most of them after a warning. A second call only logs
     * "Can't release".
     */
    @Override
    void releaseSession() {
        Log.i(TAG, "Release");
        if (this.player == null) {
            Log.w(TAG, "Can't release");
            return;
        }
        reset();
        this.player.stop();
        this.player.release();
        this.player = null;
    }

    @Override
    void detachSurface(View view) {
        ExoPlayer player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't clear surface");
        } else if (view instanceof SurfaceView) {
            player.clearVideoSurfaceView((SurfaceView) view);
        } else if (view instanceof TextureView) {
            player.clearVideoTextureView((TextureView) view);
        }
    }

    /**
     * Clears the current item, so the next call to onPlayFromUri treats any URI as new and prepares it from
     * scratch.
     */
    void reset() {
        Log.i(TAG, "Reset");
        if (this.player != null) {
            this.player.stop();
            this.player.clearMediaItems();
            // Cleared here without waiting for the listener, so the fields read by onPlayFromUri
            // and updateState start from idle with no error.
            this.playbackState = Player.STATE_IDLE;
            this.state = 0;
            this.uri = null;
            this.clip = null;
            this.schedule = null;
            this.lastPosition = 0L;
            this.seekPosition = 0L;
            this.playbackSession.updateMetadata(null);
            return;
        }
        Log.w(TAG, "Can't reset");
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        ExoPlayer player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't pause");
        } else {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onPlay() {
        Log.i(TAG, "onPlay");
        ExoPlayer player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't play");
        } else {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle bundle) {
        Log.i(TAG, "Play from Uri");
        // A null bundle is refused even when the URI matches the current one and the bundle would
        // not be read.
        if (this.player == null || uri == null || bundle == null) {
            Log.w(TAG, "Can't play");
        } else if (uri.equals(this.uri)) {
            // Still idle for the current URI, for example after an error: prepare again from the
            // stored clip or schedule.
            if (this.playbackState == Player.STATE_IDLE) {
                if (hasClip()) {
                    prepareClip();
                } else if (isSchedule()) {
                    prepareSchedule();
                }
            } else {
                // Already loaded: resume if focus is granted. An ended item is rewound to 0 for a
                // clip, or to seekPosition for a schedule.
                this.player.setPlayWhenReady(this.playbackSession.requestFocus());
                if (this.playbackState == Player.STATE_ENDED) {
                    if (hasClip()) {
                        this.player.seekTo(0L);
                    } else if (isSchedule()) {
                        this.player.seekTo(this.seekPosition);
                    }
                }
            }
        } else {
            // reset clears uri, clip and schedule first, so they are set again only when the new
            // data is good. Otherwise uri stays null and "Bad data" is logged.
            reset();
            if (PlaybackSession.isClipUri(uri)) {
                bundle.setClassLoader(Clip.class.getClassLoader());
                this.clip = bundle.getParcelable("clip");
                if (this.clip != null) {
                    this.uri = uri;
                    prepareClip();
                }
            } else if (PlaybackSession.isScheduleUri(uri)) {
                // scheme-specific part: <id>/<seek position>/<last position>
                String[] split = uri.getSchemeSpecificPart().split("/");
                // Example "42/1500/9000" gives seekPosition 1500 and lastPosition 9000, and the
                // first segment is not used. Any other segment count leaves schedule null.
                if (split.length == 3) {
                    // A number that fails to parse skips the parcel read, so schedule stays null
                    // from reset and nothing is prepared. seekPosition may still keep the first
                    // value.
                    try {
                        this.seekPosition = Long.parseLong(split[1]);
                        this.lastPosition = Long.parseLong(split[2]);
                        bundle.setClassLoader(Schedule.class.getClassLoader());
                        this.schedule = bundle.getParcelable("schedule");
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Bad segment offset");
                    }
                }
                if (this.schedule != null) {
                    this.uri = uri;
                    prepareSchedule();
                }
            }
            if (this.uri == null) {
                Log.w(TAG, "Bad data");
            }
        }
    }

    @Override
    public void onSeekTo(long position) {
        Log.i(TAG, "onSeekTo");
        ExoPlayer player = this.player;
        if (player != null) {
            player.seekTo(position);
        }
    }
}
