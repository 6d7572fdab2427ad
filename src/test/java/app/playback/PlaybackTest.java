package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.clip.Intents;
import app.clip.Services;
import app.clip.ui.ClipCellView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.Clip;
import model.Schedule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.activity.ClipListActivity;
import tv.obdaria.android.activity.ClipListTest;
import tv.obdaria.android.activity.EditClipActivity;
import tv.obdaria.android.activity.MainActivity;
import tv.obdaria.android.activity.ProfileActivity;
import tv.obdaria.android.fragment.EditClipFragment;
import tv.obdaria.android.fragment.ProfileFragment;
import tv.obdaria.android.media.MediaButtonReceiver;
import tv.obdaria.android.view.ClipTrimmer;
import tv.obdaria.android.view.RkVideoView;

/**
 * Job: playback through PlaybackSession and PlaybackController: ExoPlayer asks the stand-in server
 * for the stream and the media session reports its states; pause, resume, the media button, full
 * screen in landscape. The stand-in's stream has no track a decoder must read, so the player plays
 * on its own clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InProcessMediaSession.class, InProcessMediaSession.Controller.class, InProcessMediaSession.Transport.class})
public class PlaybackTest {
    // Each test gets its own server, started before setUp and stopped after the test; a test
    // reaches it as server.api.
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() {
        // Rules' before steps run ahead of @Before methods, so the server is already up when this
        // sign-up runs, and every test plays as the user watcher.
        TestSupport.signUp("watcher");
    }

    /** Lets the player's own threads run while the clock moves on in small steps. */
    private static void playUntil(BooleanSupplier condition) {
        // Runs at most 500 rounds of 10 ms of looper time each: 5 s of simulated clock plus about
        // 2.5 s of real sleeping. The condition is checked before each round, so one that already
        // holds runs no round at all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives the player's background threads time to run; idling the
                // looper only advances the main thread's clock.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the rounds ran out before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    private static int state() {
        // Reads the state the media session's controller reports, e.g. STATE_NONE before any clip
        // was tapped.
        return Services.getPlaybackSession().getController().getPlaybackState().getState();
    }

    /** Taps the video of the first clip cell in the screen's clip list (the profile tab on the main screen). */
    private static RkVideoView tapFirstClip(Activity activity) {
        // On the main screen the clip list lives on the pager's page at index 2, so that page is
        // selected first.
        if (activity instanceof MainActivity) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        }
        // The activity's own list is the default; the list of any attached ProfileFragment
        // replaces it, so on screens that host one the profile list wins.
        ListView found = activity.findViewById(android.R.id.list);
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) {
                found = f.requireView().findViewById(android.R.id.list);
            }
        }
        ListView list = found;
        // The list fills from the server asynchronously, so this waits until it shows at least one
        // clip.
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) > 0);
        // Measuring and laying out at a fixed 480 by 4000 gives the list child views to search
        // through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Children that are not ClipCellView, such as headers, are skipped; the first cell found
        // has its video tapped, and that video is returned.
        for (int i = 0; ; i++) {
            if (list.getChildAt(i) instanceof ClipCellView) {
                RkVideoView video = list.getChildAt(i).findViewById(R.id.view_video);
                video.performClick();
                return video;
            }
        }
    }

    /** The screen's own full-screen player: the video view outside the list. */
    private static RkVideoView fullScreenVideo(View view) {
        // Depth-first search that returns the first RkVideoView found. It never enters a ListView
        // subtree, so videos inside clip cells are ignored, and it returns null if there is none.
        RkVideoView found = view instanceof RkVideoView ? (RkVideoView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && !(view instanceof ListView)
                && i < ((ViewGroup) view).getChildCount(); i++) {
            found = fullScreenVideo(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static void rotate(ActivityController<? extends Activity> screen, String orientation) {
        // A qualifier starting with a plus is added to the current ones, so only the orientation
        // changes; the controller then hands a copy of the resulting configuration to the activity
        // as a configuration change.
        RuntimeEnvironment.setQualifiers(orientation);
        screen.configurationChange(new Configuration(screen.get().getResources().getConfiguration()));
    }

    @Test
    public void aClipPlaysPausesAndResumesByTheMediaButton() {
        Clip clip = ClipListTest.createClip("play me");
        ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByClipIntent(clip)).setup().get();
        // Nothing has played yet in this test, so the shared session reports no state.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // Tapping the video: the player asks the server for the stream (a play counted there),
        // buffers, then plays.
        RkVideoView video = tapFirstClip(activity);
        playUntil(() -> state() == PlaybackStateCompat.STATE_BUFFERING);
        // While buffering, the cell shows its progress indicator.
        assertEquals(View.VISIBLE, video.findViewById(R.id.progress).getVisibility());
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // A single stream request leaves the server's play count at exactly 1, and once playing
        // the thumbnail is hidden.
        assertEquals(1, ClipListTest.fetchClip(clip.id).numPlays);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.image_thumb).getVisibility());

        // Tapping again pauses; the media button resumes.
        video.performClick();
        // A second tap on the same video toggles it into pause.
        playUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // The broadcast is addressed explicitly to MediaButtonReceiver and carries a key-down
        // PLAY_PAUSE event, which must bring the paused session back to playing.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void theThreePlayerScreensPlayFullScreenInLandscape() {
        Clip clip = ClipListTest.createClip("mine");
        // The list by clip, the main screen and the clip owner's profile each list the clip just
        // created, so each should reach the same full-screen player.
        ActivityController<?>[] screens = {
                Robolectric.buildActivity(ClipListActivity.class, Intents.clipListByClipIntent(clip)),
                Robolectric.buildActivity(MainActivity.class),
                Robolectric.buildActivity(ProfileActivity.class, Intents.profileByIdIntent(clip.owner.id))};
        for (ActivityController<?> screen : screens) {
            // Each controller is set up only when its turn comes and is destroyed at the end of
            // its round, so the next screen starts with the previous one gone.
            Activity activity = (Activity) screen.setup().get();
            tapFirstClip(activity);
            playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

            rotate(screen, "+land");
            // The full-screen view is searched from the content root, outside any list; the
            // activity's name is the assertion message, so a failure shows which screen it was.
            RkVideoView fullScreen = fullScreenVideo(activity.findViewById(android.R.id.content));
            assertEquals(activity.toString(), View.VISIBLE, fullScreen.getVisibility());
            assertFalse(activity.getActionBar().isShowing());
            // Rotation must not change which clip the shared session holds, and the clip goes on
            // playing.
            assertEquals(clip.id, Services.getPlaybackSession().getCurrentClip().id);
            playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
            rotate(screen, "+port");
            assertEquals(View.GONE, fullScreen.getVisibility());
            // The action bar can return only after the configuration change has been handled, so
            // this polls instead of asserting at once.
            TestSupport.waitFor(() -> activity.getActionBar().isShowing());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void duckedVolumeComesBackWhenFocusIsLostOrAbandoned() {
        ActivityController<ClipListActivity> screen = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByClipIntent(ClipListTest.createClip("ducked"))).setup();
        AudioManager audio = screen.get().getSystemService(AudioManager.class);
        // Sets volume 8 on the music stream with no flags, so ducking can be checked as 8 going to
        // 4 and back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        RkVideoView video = tapFirstClip(screen.get());
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Robolectric records the app's last focus request; its listener is kept and used to send
        // focus changes as another app would, including after the replay below.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest()
                .audioFocusRequest.getOnAudioFocusChangeListener();

        // Another app ducks the clip, then takes the focus for good: the volume is the user's again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Played again and ducked again, then the user leaves the screen: the same.
        video.performClick();
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Pausing the activity alone, with no focus callback, restores the user's volume of 8.
        screen.pause();
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The trimmer on the schedule's latest clip, once it plays. */
    private static EditClipActivity playInTheTrimmer(Schedule schedule) {
        // Counts the 30000-unit spans from the schedule's start to the segment's end, rounded up.
        // A difference of 75000 gives 3, so the trimmer opens on index 2, the last one.
        int count = (int) Math.ceil((schedule.segment.endTime - schedule.startTime) / 30000.0);
        // The schedule, index and count travel as intent extras; setup runs the activity through
        // its lifecycle, and playback must start without any tap.
        EditClipActivity activity = Robolectric.buildActivity(EditClipActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditClipActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, schedule).putExtra(Intents.EXTRA_INDEX, count - 1)
                .putExtra(Intents.EXTRA_COUNT, count)).setup().get();
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        return activity;
    }

    @Test
    public void aLiveScheduleSegmentPlaysInTheTrimmer() {
        Schedule schedule = ClipListTest.liveSchedule();
        playInTheTrimmer(schedule);
        String playing = Services.getPlaybackSession().getController().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        // The media URI's scheme-specific part must start with the schedule id and a slash, e.g.
        // 42/ for schedule 42; the URI itself is the failure message.
        assertTrue(playing, Uri.parse(playing).getSchemeSpecificPart().startsWith(schedule.id + "/"));
    }

    @Test
    public void draggingTheTrimmersPlayheadSeeksThePlayer() {
        EditClipActivity activity = playInTheTrimmer(ClipListTest.liveSchedule());
        ClipTrimmer trimmer = activity.findViewById(R.id.view_trimmer);
        View start = trimmer.findViewById(R.id.clip_trimmer_handle_left);
        View end = trimmer.findViewById(R.id.clip_trimmer_handle_right);
        View head = null;
        // The playhead is the trimmer child whose background is a plain white ColorDrawable; if
        // several match, the last one wins.
        for (int i = 0; i < trimmer.getChildCount(); i++) {
            if (trimmer.getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) trimmer.getChildAt(i).getBackground()).getColor() == Color.WHITE) {
                head = trimmer.getChildAt(i);
            }
        }
        View playhead = head;
        // Once the playhead has moved clear of the start handle, the user drags it, on the screen,
        // to the middle of the clip.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Clear means more than one touch slop past the start handle's right edge, both measured
        // in the trimmer's coordinates.
        playUntil(() -> playhead.getLeft() > start.getRight() + slop);
        int[] at = new int[2];
        playhead.getLocationInWindow(at);
        // The touch starts at the playhead's centre in window coordinates, which is what
        // dispatching to the decor view expects.
        float x = at[0] + playhead.getWidth() / 2f, y = at[1] + playhead.getHeight() / 2f;
        // Gives the shift from the playhead's centre to the midpoint between the handles, all in
        // the trimmer's coordinates. With a start handle ending at 100, an end handle starting at
        // 300 and a playhead at 140 that is 10 wide, the shift is 200 - 145 = 55.
        float dx = (start.getRight() + end.getLeft()) / 2f - (playhead.getLeft() + playhead.getWidth() / 2f);
        View screen = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Down, move and up share the down time t, lie 50 ms apart in event time, and move only
        // along x.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));

        // The player goes on from there: half a clip after the clip's start (positions count from
        // the segment's start).
        EditClipFragment edit = (EditClipFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_edit_clip);
        // Takes the midpoint of the clip bounds relative to the segment's start. A clip from 10000
        // to 20000 in a segment starting at 4000 gives 15000 - 4000 = 11000.
        long middle = (edit.getClipBounds().first + edit.getClipBounds().second) / 2 - edit.getSegmentBounds().first;
        // While playing, the reported position must come within 500 either side of that midpoint.
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && Math.abs(Services.getPlaybackSession()
                .getController().getPlaybackState().getPosition() - middle) < 500);
    }

    @Test
    public void refusedAudioFocusAndAnUnreachableStreamAreShown() {
        ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByClipIntent(ClipListTest.createClip("no sound"))).setup().get();
        // Only the next focus request is refused, so the one the tap makes fails.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapFirstClip(activity);
        // Without audio focus the clip is prepared but held paused, with the code's toast.
        playUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // The toast's text is compared with the string resource.
        assertEquals(activity.getString(R.string.toast_audio_focus_failed), ShadowToast.getTextOfLatestToast());

        // Focus is granted again for the second screen, so only the stream failure is tested
        // there.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        ClipListActivity other = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByClipIntent(ClipListTest.createClip("gone"))).setup().get();
        // Stopping the server before the tap leaves the player nothing to fetch; that must end in
        // the error state with the try-again text shown.
        server.api.stop();
        RkVideoView unreachable = tapFirstClip(other);
        playUntil(() -> state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.text_try_again).getVisibility());
    }
}
