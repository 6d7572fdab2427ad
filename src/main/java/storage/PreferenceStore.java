/*
 * Counts analytics events on the device. Every record, log and track method increments one key
 * through count, and recordClipPlay first filters out repeats with an in-memory set of clip ids
 * that clear empties. The counts persist across launches in SharedPreferences, while the set lasts
 * only as long as this instance.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import model.Clip;

import tv.obdaria.android.RkApplication;

/**
 * The analytics recorder. There is no analytics server: every event adds one to a count kept
 * locally in the "analytics" preferences, under the event's key. A clip's first play in a session
 * also counts as a "clip_view"; a session ends with clear() (each time the main screen stops) or
 * refresh() (a new account).
 */
public final class PreferenceStore {
    /**
     * Fetched once at construction, so the application instance must exist before this class is
     * created.
     */
    private final SharedPreferences counts =
            RkApplication.getInstance().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    private final Set<String> playedThisSession = new HashSet<>();

    private synchronized void count(String key) {
        // The read and the write run under this object's lock, so two counts of one key cannot
        // both read the same old value; apply saves to disk in the background.
        counts.edit().putInt(key, counts.getInt(key, 0) + 1).apply();
    }

    public void recordClipPlay(Clip clip) {
        synchronized (this) {
            // add returns false for an id already played this session. Example: playing A, then A,
            // then B adds 2 to clip_view. The lock is released before count, which takes it again.
            if (!playedThisSession.add(clip.id)) {
                return;
            }
        }
        count("clip_view");
    }

    public void recordEmbedCode(Clip clip) {
        count("share_embed_code");
    }

    public void recordLinkCopy(Clip clip) {
        count("share_link_copy");
    }

    public void recordOtherShare(Clip clip) {
        count("share_other");
    }

    public void recordSmsShare(Clip clip) {
        count("share_sms");
    }

    /**
     * @param network 1 Facebook, 2 Twitter, 3 Reddit
     * @param newClip true when the clip was made in this share flow
     */
    public void recordShare(Clip clip, int network, boolean newClip) {
        // A network of 1 counts share_facebook, 2 counts share_twitter, and any other value, not
        // only 3, counts share_reddit.
        count(network == 1 ? "share_facebook" : network == 2 ? "share_twitter" : "share_reddit");
        if (newClip) {
            count("share_new_clip");
        }
    }

    public void logClipCreated(Context context, String clipId) {
        count("clip_created");
    }

    public void logFacebookShare(Context context, String clipId) {
        count("facebook_share");
    }

    public void logTwitterShare(Context context, String clipId) {
        count("twitter_share");
    }

    public void trackClipPlay(Context context, String clipId) {
        count("clip_play");
    }

    /** Starts a new session for the account that was just created. */
    public void refresh(Context context) {
        clear();
    }

    /** Ends the session, so the next play of any clip counts as a view again. */
    public synchronized void clear() {
        playedThisSession.clear();
    }
}
