package app.playback;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import h3.e0_2;
import h3.r0_2;

import app.api.AppUtils;

import app.clip.Services;

import i2.a2_2;
import i2.b2_2;
import i2.h1_2;
import i2.l1_2;
import i2.p_2;
import i2.u2_2;
import i2.w1_2;
import i2.y1_2;
import i2.y2_2;
import i2.z1_2;

import java.util.List;

import app.model.Clip;
import app.model.Schedule;

import t3.m_2;

import tv.obdaria.android.RkApplication;

import v3.s_2;

import x3.y_2;

public class PlaybackController extends PlaybackCallback {
    private static final String TAG = AppUtils.buildLogTag(PlaybackController.class);
    private p_2 player;
    private final e0_2.b_2 mediaSourceFactory = new e0_2.b_2(new s_2.a_2(RkApplication.getInstance()));
    private boolean playWhenReady = false;
    /**
     * Last state passed to L. updateState maps 1 to idle or error, 2 to buffering, 3 to playing or
     * paused, and 4 to stopped.
     */
    private int playbackState = 1;

    /**
     * Every callback goes to its default handler except L, N and v, which update this controller.
     */
    private final class PlayerEventListener implements z1_2.e_2 {
        @Override
        public void A() {
            a2_2.n(this);
        }

        @Override
        public void B(l1_2 metadata) {
            b2_2.i(this, metadata);
        }

        @Override
        public void D(y2_2 value) {
            b2_2.v(this, value);
        }

        @Override
        public void E(w1_2 error) {
            b2_2.p(this, error);
        }

        @Override
        public void F(z1_2.b_2 commands) {
            b2_2.a(this, commands);
        }

        @Override
        public void H(r0_2 groups, m_2 selections) {
            a2_2.p(this, groups, selections);
        }

        @Override
        public void S(i2.m_2 value) {
            b2_2.c(this, value);
        }

        @Override
        public void W(int width, int height) {
            b2_2.t(this, width, height);
        }

        @Override
        public void X(u2_2 timeline, int reason) {
            b2_2.u(this, timeline, reason);
        }

        @Override
        public void a(boolean enabled) {
            b2_2.s(this, enabled);
        }

        @Override
        public void b(y_2 value) {
            b2_2.w(this, value);
        }

        @Override
        public void c(z2.a_2 metadata) {
            b2_2.j(this, metadata);
        }

        @Override
        public void d0(h1_2 mediaItem, int reason) {
            b2_2.h(this, mediaItem, reason);
        }

        @Override
        public void e(List list) {
            b2_2.b(this, list);
        }

        @Override
        public void f(y1_2 parameters) {
            b2_2.l(this, parameters);
        }

        @Override
        public void f0(z1_2 source, z1_2.d_2 events) {
            b2_2.e(this, source, events);
        }

        @Override
        public void g(int mode) {
            b2_2.n(this, mode);
        }

        @Override
        public void h(boolean ready, int state) {
            a2_2.k(this, ready, state);
        }

        @Override
        public void h0(int value, boolean flag) {
            b2_2.d(this, value, flag);
        }

        @Override
        public void i0(boolean flag) {
            b2_2.g(this, flag);
        }

        @Override
        public void j(boolean flag) {
            a2_2.d(this, flag);
        }

        @Override
        public void k(int value) {
            a2_2.l(this, value);
        }

        @Override
        public void q(z1_2.f_2 oldPosition, z1_2.f_2 newPosition, int reason) {
            b2_2.q(this, oldPosition, newPosition, reason);
        }

        @Override
        public void y(boolean flag) {
            b2_2.f(this, flag);
        }

        @Override
        public void z() {
            b2_2.r(this);
        }

        private PlayerEventListener() {
        }

        @Override
        public void L(int state) {
            String tag = PlaybackController.TAG;
            Log.i(tag, "Playback state " + state);
            PlaybackController.this.playbackState = state;
            PlaybackController.this.updateState();
        }

        /**
         * When the state is 3, this flag decides between playing and paused.
         */
        @Override
        public void N(boolean playWhenReady, int reason) {
            String tag = PlaybackController.TAG;
            Log.i(tag, "PWR state " + playWhenReady);
            PlaybackController.this.playWhenReady = playWhenReady;
            PlaybackController.this.updateState();
        }

        /**
         * Sets state only, so a later state 1 from L is reported through setError rather than
         * setIdle.
         */
        @Override
        public void v(w1_2 error) {
            Log.e(PlaybackController.TAG, "Playback error", error);
            PlaybackController.this.state = 1;
        }
    }

    PlaybackController() {
        p_2 player = new p_2.b_2(RkApplication.getInstance()).f();
        this.player = player;
        player.h(new PlayerEventListener());
    }

    private void prepareClip() {
        Log.i(TAG, "Prepare clip");
        // 0 marks a normal start, so a later state 1 reports idle; v sets 1 to report an error
        // instead.
        this.state = 0;
        this.playbackSession.updateMetadata(new MediaMetadataCompat.b_2().c("android.media.metadata.MEDIA_URI", this.uri.toString()).a());
        Uri metaRefUri = this.clip.metaRefUri;
        // The content URI replaces the metadata URI when Services prefers it.
        if (Services.getInstance().isContentUriPreferred()) {
            metaRefUri = this.clip.contentRefUri;
        }
        e0_2 mediaSource = this.mediaSourceFactory.b(h1_2.d(Uri.parse(metaRefUri.toString())));
        // Playback starts only if requestFocus returns true; the source is set and c() is called
        // afterwards.
        this.player.b(this.playbackSession.requestFocus());
        this.player.s(mediaSource);
        this.player.c();
    }

    private void prepareSchedule() {
        Log.i(TAG, "Prepare schedule");
        this.state = 0;
        this.playbackSession.updateMetadata(new MediaMetadataCompat.b_2().c("android.media.metadata.MEDIA_URI", this.uri.toString()).a());
        // The preview URL carries the two positions parsed from the schedule URI.
        String buildPreviewUrl = AppUtils.buildPreviewUrl(this.schedule, this.seekPosition, this.lastPosition);
        e0_2 mediaSource = this.mediaSourceFactory.b(h1_2.d(Uri.parse(buildPreviewUrl)));
        this.player.b(this.playbackSession.requestFocus());
        this.player.s(mediaSource);
        this.player.c();
    }

    private void updateState() {
        Log.i(TAG, "Update state " + this.playbackState);
        int current = this.playbackState;
        // For state 1, only state values 0 and 1 update the session; other values leave it
        // unchanged.
        if (current == 1) {
            int state = this.state;
            if (state == 0) {
                setIdle();
            } else if (state == 1) {
                setError("");
            }
        } else if (current == 2) {
            setBuffering(this.player.x());
        } else if (current == 3) {
            if (this.playWhenReady) {
                setPlaying(this.player.x());
            } else {
                setPaused(this.player.x());
            }
        } else if (current == 4) {
            setStopped();
        }
    }

    /**
     * Stopping clears the current item but keeps the player; only releaseSession frees it.
     */
    @Override
    public void C() {
        Log.i(TAG, "onStop");
        reset();
    }

    @Override
    void attachSurface(View view) {
        p_2 player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't clear surface");
        } else if (view instanceof SurfaceView) {
            player.r((SurfaceView) view);
        } else if (view instanceof TextureView) {
            player.m((TextureView) view);
        }
    }

    /**
     * After release, player is null and every other entry point only logs a warning.
     */
    @Override
    void releaseSession() {
        String tag = TAG;
        Log.i(tag, "Release");
        if (this.player == null) {
            Log.w(tag, "Can't release");
            return;
        }
        // reset must run while player is still set, because it does nothing when player is null.
        reset();
        this.player.v();
        this.player.a();
        this.player = null;
    }

    @Override
    void detachSurface(View view) {
        p_2 player = this.player;
        if (player == null) {
            Log.w(TAG, "Can't set surface");
        } else if (view instanceof SurfaceView) {
            player.q((SurfaceView) view);
        } else if (view instanceof TextureView) {
            player.w((TextureView) view);
        }
    }

    /**
     * Clears the current item, so the next call to l treats any URI as new and prepares it from
     * scratch.
     */
    void reset() {
        String tag = TAG;
        Log.i(tag, "Reset");
        if (this.player != null) {
            this.player.k(true);
            this.playbackState = 1;
            this.state = 0;
            this.uri = null;
            this.clip = null;
            this.schedule = null;
            this.lastPosition = 0L;
            this.seekPosition = 0L;
            this.playbackSession.updateMetadata(null);
            return;
        }
        Log.w(tag, "Can't reset");
    }

    @Override
    public void h() {
        String tag = TAG;
        Log.i(tag, "onPause");
        p_2 player = this.player;
        if (player == null) {
            Log.w(tag, "Can't pause");
        } else {
            player.b(false);
        }
    }

    @Override
    public void i() {
        String tag = TAG;
        Log.i(tag, "onPlay");
        p_2 player = this.player;
        if (player == null) {
            Log.w(tag, "Can't play");
        } else {
            player.b(true);
        }
    }

    @Override
    public void l(Uri uri, Bundle bundle) {
        String tag = TAG;
        Log.i(tag, "Play from Uri");
        if (this.player == null || uri == null || bundle == null) {
            Log.w(tag, "Can't play");
        } else if (uri.equals(this.uri)) {
            if (this.playbackState == 1) {
                if (hasClip()) {
                    prepareClip();
                } else if (isSchedule()) {
                    prepareSchedule();
                }
            } else {
                this.player.b(this.playbackSession.requestFocus());
                if (this.playbackState == 4) {
                    if (hasClip()) {
                        this.player.j(0L);
                    } else if (isSchedule()) {
                        this.player.j(this.seekPosition);
                    }
                }
            }
        } else {
            // A different URI discards the previous item before the new one is read.
            reset();
            if (PlaybackSession.isClipUri(uri)) {
                // The class loader must be set before the Clip is read from the bundle.
                bundle.setClassLoader(Clip.class.getClassLoader());
                Clip clip = (Clip) bundle.getParcelable("clip");
                this.clip = clip;
                if (clip != null) {
                    this.uri = uri;
                    prepareClip();
                }
            } else if (PlaybackSession.isScheduleUri(uri)) {
                // scheme-specific part: <id>/<seek position>/<last position>
                String[] split = uri.getSchemeSpecificPart().split("/");
                // If either number fails to parse, the schedule is not read, stays null and
                // nothing is prepared.
                if (split.length == 3) {
                    try {
                        this.seekPosition = Long.parseLong(split[1]);
                        this.lastPosition = Long.parseLong(split[2]);
                        bundle.setClassLoader(Schedule.class.getClassLoader());
                        this.schedule = (Schedule) bundle.getParcelable("schedule");
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Bad segment offset");
                    }
                }
                if (this.schedule != null) {
                    this.uri = uri;
                    prepareSchedule();
                }
            }
            // uri stays null when the bundle lacks the item or the URI is neither a clip nor a
            // schedule.
            if (this.uri == null) {
                Log.w(TAG, "Bad data");
            }
        }
    }

    @Override
    public void s(long position) {
        Log.i(TAG, "onSeekTo");
        p_2 player = this.player;
        if (player != null) {
            player.j(position);
        }
    }
}
