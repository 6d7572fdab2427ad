/*
 * Base for the media session callback. It holds the current uri, clip, schedule and position
 * fields for subclasses, and publishes playback states through the PlaybackSession obtained from
 * Services. Each set method reuses the one instance builder, sets the allowed actions, the state
 * and an elapsedRealtime timestamp, then passes the result to updatePlaybackState, which drops it
 * while no session exists. The scheme of uri tells a clip from a schedule. Subclasses supply the
 * surface and release operations that PlaybackSession forwards to them.
 */
package app.playback;

import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import app.clip.Services;

import model.Clip;
import model.Schedule;

public abstract class PlaybackCallback extends MediaSessionCompat.Callback {

    // State
    protected Uri uri;
    protected Clip clip;
    protected Schedule schedule;
    protected long seekPosition = 0;
    protected long lastPosition = 0;
    protected int state = 0;

    // Builder
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

    // Session
    protected final PlaybackSession playbackSession = Services.getPlaybackSession();

    // Operations
    protected final boolean isSchedule() {
        // A null uri makes both isSchedule and hasClip false.
        return PlaybackSession.isScheduleUri(uri);
    }

    protected final boolean hasClip() {
        // Looks only at the uri scheme, not at the clip field.
        return PlaybackSession.isClipUri(uri);
    }

    protected final void setIdle() {
        // The shared idleState carries the timestamp taken once when PlaybackSession was loaded.
        playbackSession.updatePlaybackState(PlaybackSession.idleState);
    }

    protected final void setError(String error) {
        // Only play-from-uri stays allowed, so a new item can still be started; position is
        // unknown, speed 0, and the error code is 0 with the given message.
        playbackSession.updatePlaybackState(
                stateBuilder
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI)
                        .setErrorMessage(0, error)
                        .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f, SystemClock.elapsedRealtime())
                        .build()
        );
    }

    /**
     * Both play and pause are allowed while buffering; speed 1.0 with the timestamp lets
     * controllers extrapolate the position.
     */
    protected final void setBuffering(long position) {
        playbackSession.updatePlaybackState(
                stateBuilder
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_BUFFERING, position, 1.0f, SystemClock.elapsedRealtime())
                        .build()
        );
    }

    /**
     * Playing drops ACTION_PLAY and paused drops ACTION_PAUSE, while ACTION_PLAY_PAUSE stays in
     * both for toggling.
     */
    protected final void setPlaying(long position) {
        playbackSession.updatePlaybackState(
                stateBuilder
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f, SystemClock.elapsedRealtime())
                        .build()
        );
    }

    protected final void setPaused(long position) {
        playbackSession.updatePlaybackState(
                stateBuilder
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_PAUSED, position, 1.0f, SystemClock.elapsedRealtime())
                        .build()
        );
    }

    /**
     * Same actions as the error state: nothing but starting a new uri.
     */
    protected final void setStopped() {
        playbackSession.updatePlaybackState(
                stateBuilder
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_URI)
                        .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f, SystemClock.elapsedRealtime())
                        .build()
        );
    }

    // Operations
    abstract void attachSurface(View view);

    abstract void detachSurface(View view);

    /**
     * PlaybackSession.releaseSession calls this while the session still exists, before it detaches
     * the callback.
     */
    abstract void releaseSession();

    // Helpers
    Clip getClip() {
        // Read by PlaybackSession.getCurrentClip.
        return clip;
    }
}
