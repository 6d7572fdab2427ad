/*
 * Shadows MediaSession and MediaController so that a controller's commands reach its session
 * within the same process and session metadata reaches its controllers. A session is recorded by
 * token when a callback is set on it, and a controller records its token when it is constructed;
 * both are kept in static collections shared by all instances. Each command looks up the session
 * by the controller's token and calls the session's own dispatch method by reflection, with the
 * caller given as this process. setMetadata runs the real method and then notifies every
 * controller that holds the same token.
 */
package app.playback;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric gives a framework media session no binder, so the commands of its
 * controllers (transport controls, media buttons) are dropped and its metadata reaches no
 * controller. On a device the system passes both; these shadows (named in the tests' @Config) do
 * the same in-process.
 */
@Implements(MediaSession.class)
public class InProcessMediaSession extends ShadowMediaSession {
    /**
     * Keyed by token, so repeated setCallback calls on one session leave a single entry.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    /**
     * Every constructed controller is added, and setMetadata picks the right ones by comparing
     * tokens.
     */
    private static final List<Controller> controllers = new ArrayList<>();

    @RealObject
    private MediaSession session;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        sessions.put(session.getSessionToken(), session);
        // A @Direct call runs the real framework method that this shadow replaces, so the callback
        // and its handler are still installed.
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    /** The session's metadata reaches its controllers' callbacks. */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        // The real method runs first, so the session already holds the metadata when its
        // controllers are notified.
        reflector(SessionReflector.class, session).setMetadata(metadata);
        for (Controller controller : controllers) {
            if (session.getSessionToken().equals(controller.token)) {
                // executeOnMetadataChanged is ShadowMediaController's way of invoking the
                // callbacks registered on the controller.
                controller.executeOnMetadataChanged(metadata);
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    /** Calls the session's own dispatch method, which posts the command to its callback's handler. */
    static void dispatch(MediaController controller, String method, ClassParameter<?>... args) {
        // The token that the Controller shadow saved at construction selects the target session.
        MediaSession target = sessions.get(((Controller) Shadow.extract(controller)).token);
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        // The session's dispatch methods take the caller as their first argument; for example,
        // dispatchSeekTo(position) becomes dispatchSeekTo(info, position), where info names this
        // process's pid and uid.
        all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo("android", Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(target, method, all);
    }

    /** The controller's media button goes to the session. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;
        private MediaSession.Token token;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            this.token = token;
            // Recorded here so that setMetadata can reach this controller.
            controllers.add(this);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, which is the form
            // dispatchMediaButton takes.
            dispatch(controller, "dispatchMediaButton", ClassParameter.from(Intent.class,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            // Always reports the event as handled once it has been passed on.
            return true;
        }
    }

    /** A controller's transport controls go to the session. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls controls;

        private MediaController controller() {
            // this$0 is the field through which an instance of an inner class refers to its
            // enclosing instance; TransportControls is an inner class of MediaController, so this
            // field holds the owning controller.
            return ReflectionHelpers.getField(controls, "this$0");
        }

        @Implementation
        protected void play() {
            dispatch(controller(), "dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch(controller(), "dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch(controller(), "dispatchStop");
        }

        @Implementation
        protected void seekTo(long position) {
            // Giving long.class as the parameter type makes reflection find the method that takes
            // a primitive long.
            dispatch(controller(), "dispatchSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            // The extras are passed as they are, null included, along with the uri.
            dispatch(controller(), "dispatchPlayFromUri", ClassParameter.from(Uri.class, uri),
                    ClassParameter.from(Bundle.class, extras));
        }
    }
}
