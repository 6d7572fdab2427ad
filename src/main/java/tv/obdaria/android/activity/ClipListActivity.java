/*
 * Hosts a clip list fragment chosen from the launching intent, plus a full-screen video view that
 * takes over in landscape. On first creation, onCreate checks the intent extras in a fixed order:
 * hashtag, tag, discover, program, clip, then id. The first one present decides the title, the
 * detail flag and the fragment arguments. onResume starts the shared playback session and
 * registers PlaybackCallback, and onPause unregisters it and releases the session, so
 * playback-driven orientation changes only apply while the activity is in the foreground. Rotation
 * swaps the fragment container for the video view and back.
 */
package tv.obdaria.android.activity;

import android.annotation.SuppressLint;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppUtils;
import app.clip.Intents;
import app.clip.Services;
import app.playback.PlaybackSession;

import host.BaseActivity;

import model.ClipDetails;
import model.Clip;
import model.Discover;
import model.Tag;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ClipListFragment;
import tv.obdaria.android.fragment.FeedClipListFragment;
import tv.obdaria.android.view.RkVideoView;

public final class ClipListActivity extends BaseActivity {

    private static final String logTag = AppUtils.buildLogTag(ClipListActivity.class);

    /**
     * Shared session from Services. onResume starts it and onPause releases it, and both
     * orientation handlers read its controller and current clip.
     */
    private final PlaybackSession playerController = Services.getPlaybackSession();
    /**
     * Kept as a single instance for the activity's life, so the object registered in onResume is
     * the same one unregistered in onPause.
     */
    private final PlaybackCallback playbackCallback = new PlaybackCallback();
    /**
     * True only when the intent named a single clip, either as an object or by id. It is saved in
     * onSaveInstanceState and restored in onCreate so it survives recreation.
     */
    private boolean detail;
    private String title;
    /**
     * Either the fragment added on first creation or the one the fragment manager restored.
     * onCreateOptionsMenu checks its class to decide on the feed menu.
     */
    private Fragment fragment;
    private RkVideoView videoView;
    private FrameLayout fragmentContainer;

    /**
     * Portrait shows the list and leaves full screen. Any other orientation plays the session's
     * current clip full screen with the action bar hidden.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.reset();
            getActionBar().show();
            videoView.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
            // Only bits inside the mask change, so the net effect is to clear FLAG_FULLSCREEN,
            // reversing what the landscape branch set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final MediaControllerCompat controller = playerController.getController();
            if (controller != null) {
                final int playbackState = controller.getPlaybackState().getState();
                // Portrait is locked only when nothing is playing or buffering. During playback
                // the requested orientation is left alone, so turning the device back to landscape
                // reopens the video.
                if (playbackState != PlaybackStateCompat.STATE_PLAYING
                        && playbackState != PlaybackStateCompat.STATE_BUFFERING) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                Log.e(logTag, "No controller");
            }
        } else {
            // With no current clip the layout is left as it was and only an error is logged.
            final Clip clip = playerController.getCurrentClip();
            if (clip != null) {
                videoView.setClipMedia(clip, false);
                videoView.startPlayback();
                getActionBar().hide();
                videoView.setVisibility(View.VISIBLE);
                fragmentContainer.setVisibility(View.GONE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                Log.e(logTag, "No clip on rotate");
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clip_list);

        videoView = findViewById(R.id.view_video);
        fragmentContainer = findViewById(R.id.layout_fragment);

        // Arguments are built only on first creation. After recreation the fragment is restored
        // for us, and detail and title are read back and the restored fragment is looked up.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final Bundle args = new Bundle();
            // A hashtag becomes both the title and the query. If none of the checked extras is
            // present, the id extra is used, and a missing id is stored as null.
            final String hashtag = intent.getStringExtra(Intents.EXTRA_HASHTAG);
            // This is the default fragment; only a discover without a query replaces it.
            Class<? extends Fragment> fragmentClass = ClipListFragment.class;
            if (hashtag != null) {
                title = hashtag;
                args.putInt("source", 4);
                args.putString("query", hashtag);
            } else {
                final Tag tag = intent.getParcelableExtra(Intents.EXTRA_TAG);
                if (tag != null) {
                    // Any tag type other than league, team or network, including unknown ones,
                    // gets the show label.
                    switch (tag.type) {
                        case "league": {
                            title = getString(R.string.label_league);
                            break;
                        }
                        case "team": {
                            title = getString(R.string.label_team);
                            break;
                        }
                        case "network": {
                            title = getString(R.string.label_network);
                            break;
                        }
                        default: {
                            title = getString(R.string.label_show);
                            break;
                        }
                    }
                    args.putInt("source", 6);
                    args.putParcelable("tag", tag);
                } else {
                    final Discover discover = intent.getParcelableExtra(Intents.EXTRA_DISCOVER);
                    if (discover != null) {
                        title = discover.title;
                        // A discover without a query gets FeedClipListFragment with an empty
                        // argument bundle; only its title is used.
                        if (discover.query == null) {
                            fragmentClass = FeedClipListFragment.class;
                        } else {
                            args.putInt("source", 3);
                            args.putParcelable("discover", discover);
                        }
                    } else {
                        final ClipDetails program = intent.getParcelableExtra(Intents.EXTRA_PROGRAM);
                        if (program != null) {
                            title = getString(R.string.label_show);
                            args.putInt("source", 5);
                            // Only the program's id is passed, under the id_2 key.
                            args.putInt("id_2", program.id);
                        } else {
                            final Clip clip = intent.getParcelableExtra(Intents.EXTRA_CLIP);
                            if (clip != null) {
                                detail = true;
                                title = getString(R.string.label_clip);
                                args.putInt("source", 1);
                                args.putParcelable("clip", clip);
                            } else {
                                detail = true;
                                title = getString(R.string.label_clip);
                                args.putInt("source", 2);
                                args.putString("id", intent.getStringExtra(Intents.EXTRA_ID));
                            }
                        }
                    }
                }
            }

            // Creating the fragment through the manager's FragmentFactory, rather than with new,
            // means any factory set on the manager is used. Its simple class name doubles as the
            // fragment tag.
            fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
            fragment.setArguments(args);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets the add proceed even after state has been saved. The
            // cost is that the transaction can be lost if the activity is then recreated.
            transaction.add(R.id.layout_fragment, fragment, fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        } else {
            // These read back the values written by onSaveInstanceState. The fragment is found by
            // container id, whichever class it is.
            detail = savedInstanceState.getBoolean("detail");
            title = savedInstanceState.getString("title");
            fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        }

        // Runs on both paths, so the title is set again after every recreation.
        getActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only feed lists get the edit-feed item. Returning true shows the menu in every case.
        if (fragment instanceof FeedClipListFragment) {
            getMenuInflater().inflate(R.menu.menu_action_bar_feed, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_edit_feed) {
            startActivity(Intents.followIntent());
            return true;
        }
        if (itemId == android.R.id.home) {
            final Intent intent = Intents.mainIntent(null);
            // When going up needs a new task, the main screen is built as a fresh back stack and
            // this activity finishes. Otherwise the up press falls through to the superclass.
            if (shouldUpRecreateTask(intent)) {
                TaskStackBuilder.create(this)
                        .addNextIntent(intent)
                        .startActivities();
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters before releasing the session, the reverse of onResume's start-then-register
        // order.
        final MediaControllerCompat controller = playerController.getController();
        if (controller != null) {
            controller.unregisterCallback(playbackCallback);
        } else {
            Log.e(logTag, "No controller");
        }
        playerController.releaseSession();
        // When paused in landscape, the list layout is restored and portrait is requested. This
        // keeps the activity from resuming in the full-screen video layout after its session was
        // released.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.reset();
            getActionBar().show();
            videoView.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the session first, then registers with its controller. A null controller is only
        // logged, so no playback callbacks arrive until a later resume finds one.
        playerController.startSession();
        final MediaControllerCompat controller = playerController.getController();
        if (controller != null) {
            controller.registerCallback(playbackCallback);
        } else {
            Log.e(logTag, "No controller");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only detail and title are saved here; the fragment and its arguments are kept by the
        // fragment manager.
        outState.putBoolean("detail", detail);
        outState.putString("title", title);
    }

    // Allows rotation while in landscape or while playing, otherwise locks to portrait.
    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // Maps the current configuration to a screen-orientation constant so it can be
            // compared with the landscape value below.
            final int current =
                    getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            final int playbackState = state.getState();
            final int desired;
            // Example: portrait while paused gives PORTRAIT, which locks the screen. Portrait
            // while playing or buffering, or landscape in any state, gives UNSPECIFIED, which
            // hands rotation back to the system.
            if (current == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || playbackState == PlaybackStateCompat.STATE_PLAYING
                    || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                desired = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else {
                desired = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(desired);
        }
    }
}
