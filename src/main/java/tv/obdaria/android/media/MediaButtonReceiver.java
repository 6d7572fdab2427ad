/*
 * Forwards the media button key event carried by a broadcast intent to the controller of the
 * current playback session. The event, the session and its controller are each checked for null,
 * and the event is dropped without any effect when one of them is missing.
 */
package tv.obdaria.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import app.clip.Services;
import app.playback.PlaybackSession;

public final class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(keyEvent != null) {
            PlaybackSession playback = Services.getPlaybackSession();
            if(playback != null) {
                MediaControllerCompat mediaController = playback.getController();
                if(mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(keyEvent);
                }
            }
        }

    }

}
