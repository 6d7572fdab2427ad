package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.clip.Intents;
import app.clip.Services;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.Clip;
import model.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.activity.ClipListActivity;
import tv.obdaria.android.activity.ClipListTest;
import tv.obdaria.android.activity.EditClipActivity;
import tv.obdaria.android.activity.MainActivity;
import tv.obdaria.android.activity.ProfileActivity;
import tv.obdaria.android.fragment.ProfileFragment;
import tv.obdaria.android.media.MediaButtonReceiver;
import tv.obdaria.android.view.RkVideoView;

/**
 * Job: playback of a clip in a clip cell through PlaybackSession and PlaybackController: ExoPlayer
 * asks the stand-in server for the stream, the media session reports its states; pause, resume, the
 * media button, and full screen in landscape. No decoder runs here: the stand-in's stream has no
 * track this host can decode, so the player plays on its own clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InProcessMediaSession.class, InProcessMediaSession.Controller.class, InProcessMediaSession.Transport.class})
public class PlaybackTest {
    private ApiServer server;
    private ActivityController<ClipListActivity> controller;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signUp("watcher");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the player's own threads run while the clock moves on in small steps. */
    private static void playUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(true, condition.getAsBoolean());
    }

    private static int state() {
        MediaControllerCompat controller = Services.getImageLoader().getController();
        return controller.getPlaybackState().getState();
    }

    private ClipListActivity open(Clip clip) {
        controller = Robolectric.buildActivity(ClipListActivity.class, Intents.clipListByClipIntent(clip)).setup();
        ListView list = ClipListTest.list(controller.get());
        TestSupport.waitFor(() -> true);
        return controller.get();
    }

    private static RkVideoView cellVideo(ClipListActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.view_video);
    }

    @Test
    public void aClipPlaysPausesResumesByMediaButtonAndGoesFullScreenInLandscape() {
        Clip clip = ClipListTest.createClip("play me");
        ClipListActivity activity = open(clip);
        RkVideoView video = cellVideo(activity);
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // Tapping the cell's video: the player asks the server for the stream (a play counted there),
        // buffers, then plays.
        video.performClick();
        playUntil(() -> state() == PlaybackStateCompat.STATE_BUFFERING);
        assertEquals(View.VISIBLE, video.findViewById(R.id.progress).getVisibility());
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, ClipListTest.fetchClip(clip.id).numPlays);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.image_thumb).getVisibility());

        // Tapping again pauses; the media button resumes.
        video.performClick();
        playUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        // Landscape: the same clip goes on full screen without the list and the action bar.
        View fragment = activity.findViewById(R.id.layout_fragment);
        RkVideoView fullScreen = (RkVideoView) ((ViewGroup) fragment.getParent()).getChildAt(1);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertEquals(View.GONE, fragment.getVisibility());
        assertEquals(false, activity.getActionBar().isShowing());
        assertEquals(clip.id, Services.getImageLoader().getCurrentClip().id);
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, ClipListTest.fetchClip(clip.id).numPlays);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, fragment.getVisibility());
        TestSupport.waitFor(() -> activity.getActionBar().isShowing());
    }

    @Test
    public void refusedAudioFocusAndAnUnreachableStreamAreShown() {
        Clip clip = ClipListTest.createClip("no sound");
        ClipListActivity activity = open(clip);
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        RkVideoView video = cellVideo(activity);
        video.performClick();
        // Without audio focus the clip is prepared but held paused, with the code's toast.
        playUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(activity.getString(R.string.toast_audio_focus_failed), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        ClipListActivity other = open(ClipListTest.createClip("gone"));
        server.stop();
        server = null;
        RkVideoView unreachable = cellVideo(other);
        unreachable.performClick();
        playUntil(() -> state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.text_try_again).getVisibility());
    }

    @Test
    public void aLiveScheduleSegmentPlaysInTheTrimmer() {
        Schedule schedule = ClipListTest.liveSchedule();
        int count = (int) Math.ceil((schedule.segment.endTime - schedule.startTime) / 30000.0);
        Robolectric.buildActivity(EditClipActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditClipActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, schedule).putExtra(Intents.EXTRA_INDEX, count - 1)
                .putExtra(Intents.EXTRA_COUNT, count)).setup();
        playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        String playing = Services.getImageLoader().getController().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        assertTrue(playing, android.net.Uri.parse(playing).getSchemeSpecificPart().startsWith(schedule.id + "/"));
    }

    /** The screen's own full-screen player: the video view that is not in a list. */
    private static RkVideoView fullScreenVideo(View view) {
        if (view instanceof RkVideoView) {
            return (RkVideoView) view;
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RkVideoView found = fullScreenVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMainAndProfileScreensPlayFullScreenInLandscape() {
        Clip clip = ClipListTest.createClip("mine");
        Intent[] screens = {new Intent(RuntimeEnvironment.getApplication(), MainActivity.class),
                Intents.profileByIdIntent(clip.owner.id)};
        for (Intent screen : screens) {
            ActivityController<? extends Activity> player = Robolectric.buildActivity(
                    screen.getComponent().getClassName().equals(MainActivity.class.getName())
                            ? MainActivity.class : ProfileActivity.class, screen).setup();
            Activity activity = player.get();
            if (activity instanceof MainActivity) {
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
            }
            ListView list = null;
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof ProfileFragment) {
                    list = f.requireView().findViewById(android.R.id.list);
                }
            }
            ListView clips = list;
            TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 1);
            ClipListTest.list(activity);
            clips.getChildAt(clips.getHeaderViewsCount()).findViewById(R.id.view_video).performClick();
            playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

            RuntimeEnvironment.setQualifiers("+land");
            player.configurationChange(new Configuration(activity.getResources().getConfiguration()));
            RkVideoView fullScreen = fullScreenVideo(activity.findViewById(android.R.id.content));
            assertEquals(screen.toString(), View.VISIBLE, fullScreen.getVisibility());
            assertEquals(false, activity.getActionBar().isShowing());
            playUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
            RuntimeEnvironment.setQualifiers("+port");
            player.configurationChange(new Configuration(activity.getResources().getConfiguration()));
            assertEquals(View.GONE, fullScreen.getVisibility());
            player.pause().stop().destroy();
        }
    }
}
