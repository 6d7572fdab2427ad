package tv.obdaria.android.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import api.request.ImageRequest;

import app.api.AppUtils;
import app.clip.Services;
import app.playback.PlaybackSession;

import model.Schedule;

import com.android.volley.VolleyError;

import java.net.URL;
import java.util.Objects;

import tv.obdaria.android.R;
import tv.obdaria.android.view.ClipTrimmer;
import tv.obdaria.android.view.RkVideoView;

/**
 * A fragment class for viewing the contents of a segment and scrubbing to adjust the bounds of the
 * highlight.
 */

public final class EditClipFragment extends BaseListFragment {
    private static final String TAG = AppUtils.buildLogTag(EditClipFragment.class);

    /**
     * A 50 ms interval gives about 20 playhead updates per second.
     */
    private static final int PLAYHEAD_UPDATE_MILLIS = 50;

    // Session manager to get the media controller
    private final PlaybackSession mediaManager = Services.getPlaybackSession();

    // The transport controls of the media controller
    private MediaControllerCompat.TransportControls controller;

    // An object that receives events from the media controller
    private final MediaControllerCompat.Callback controllerCallback = new ControllerCallback();

    // The most recent media controller playback state
    private PlaybackStateCompat playbackState = PlaybackSession.idleState;

    // The video view
    private RkVideoView videoView;

    // The clip trimmer
    private ClipTrimmer trimmer;

    // The text view for the directional prompt
    private TextView promptView;

    // The handler for updating the playhead
    private Handler handler;

    // An executable task to update the playhead
    private Runnable playheadUpdater;

    // The schedule containing the show information
    private Schedule schedule;

    // The media time of the start of the segment
    private long segmentStart;

    // The media time of the end of the segment
    private long segmentEnd;

    // The media time of the start of the clip
    private long clipStart;

    // The media time of the end of the clip
    private long clipEnd;

    // The media time of the position where the video is scrubbed
    private long scrubPosition;

    // The maximum length of a clip
    private int clipLengthMillis;

    // The duration of the segment
    private int segmentWindowMillis;

    // The zero based index of the current clip
    private int clipIndex;

    // The number of clips in the schedule
    private int segmentCount;

    // The number of thumbnails in the segment
    private int thumbnailCount;

    // The index step between requested thumbnails
    private int thumbnailStep;

    // The millisecond duration between thumbnails
    private int thumbnailIntervalMillis;

    // True if the start of the clip is being trimmed
    private boolean isTrimmingStart = false;

    // True if the video should resume after scrubbing has stopped
    private boolean resumeAfterScrub = false;

    // True if the trim bar is being dragged
    private boolean isTrimming = false;

    // True if the playhead should snap to thumbnails
    private boolean snapToThumbnails = false;

    // True if the video will automatically play after trimming is complete
    private boolean autoPlay = true;

    // True if the directional prompt to swipe down is visible
    private boolean promptVisible = false;

    // The width of the thumbnails to request
    private int thumbnailWidth = 0;

    // The thumbnail bitmaps
    private Bitmap[] thumbnails;

    /**
     * Called when the fragment is attached.
     *
     * @param activity This fragment's hosting activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Get the duration of the segment in milliseconds
        clipLengthMillis = getResources().getInteger(
                R.integer.max_clip_length_millis);
        // The segment window is two clips long, and the thumbnail values below are fixed for the
        // fragment's lifetime.
        segmentWindowMillis = 2 * clipLengthMillis;
        // The division truncates before doubling, so a 4500 ms clip gives 8 s, not 9.
        int segmentSecs = clipLengthMillis / 1000 * 2;
        int stackCount = getResources().getInteger(R.integer.edit_clip_thumb_stack_count);
        double thumbnailsPerSec = stackCount / (double) segmentSecs;
        // This normally equals stackCount, but the cast truncates, so a product just under a whole
        // number loses one. Example: 4000 ms clips and 16 stacks give segmentSecs 8, 2.0 per
        // second, 16 thumbnails, step 1 and a 500 ms interval.
        thumbnailCount = (int) (segmentSecs * thumbnailsPerSec);
        thumbnailStep = thumbnailCount / stackCount;
        thumbnailIntervalMillis = (int)(1000.0 / thumbnailsPerSec);
    }

    /**
     * Inflate the layout for this fragment.
     *
     * @param inflater The layout inflater object.
     * @param container The container for this fragment.
     * @param savedInstanceState The saved instance state object.
     * @return The view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Passing false leaves adding the view to the container.
        View view = inflater.inflate(R.layout.fragment_edit_clip,
                container, false);

        // Get the layout views
        videoView = (RkVideoView)view.findViewById(R.id.view_video);
        trimmer = (ClipTrimmer)view.findViewById(R.id.view_trimmer);
        promptView = (TextView)view.findViewById(R.id.text_prompt);

        // Create a handler to update the playhead
        handler = new Handler(Looper.getMainLooper());
        // One Runnable instance is kept so that removeCallbacks can match what postDelayed queued.
        playheadUpdater = this::updatePlayhead;

        // Calculate the thumbnail width once the video view has been laid out
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int width = videoView.getWidth();
                        // The width is 0 until the first layout pass. The listener is removed only
                        // once a real width is seen, so thumbnails are fetched once, at half the
                        // video width.
                        if (width > 0) {
                            // Update the thumbnail width
                            thumbnailWidth = width / 2;
                            refreshThumbnails();
                            videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );

        // Create the listener that will handle clip trimming events and set it in the trimmer
        trimmer.setOnClipTrimmedListener(new TrimListener());

        // Create the listener that will handle scrubber events and set it in the trimmer
        trimmer.setOnPlayheadMovedListener(new PlayheadListener());

        // Return the view
        return view;
    }

    /**
     * Connects to the media controller and starts the playback.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Start the playback session for this activity
        mediaManager.startSession();

        // Connect to the media controller
        MediaControllerCompat mediaController = mediaManager.getController();
        if (mediaController != null) {
            // Register the callback handler
            mediaController.registerCallback(controllerCallback);

            // Get the transport controller from the media controller
            controller = mediaController.getTransportControls();
        } else {
            Log.e(TAG, "No controller");
        }

        // Connect the media controller to the video and start playing if a schedule is found
        if (schedule != null) {
            videoView.startPlayback();
            syncControllerPosition();
        }
    }

    /**
     * Disconnects from the media controller.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remove updating the playhead
        handler.removeCallbacks(playheadUpdater);

        // Clear the controller callback
        MediaControllerCompat mediaController = mediaManager.getController();
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        } else {
            Log.e(TAG, "No controller");
        }

        // Clear the transport controls
        controller = null;

        // Stop the playback session for this activity
        mediaManager.releaseSession();

        // Reset the fragment settings
        resumeAfterScrub = false;
    }

    /**
     * Resets the video view and releases the thumbnails.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView.reset();

        // Clear the thumbnails from the trimmer
        for (int i = 0; i < thumbnailCount && thumbnails != null; ++i) {
            Bitmap bitmap = thumbnails[i];
            thumbnails[i] = null;
            trimmer.setThumbnail(null, i);
            // The trimmer's reference is cleared before the bitmap is recycled, so the trimmer
            // never holds a recycled bitmap.
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Sets the current schedule and calculates the bounds of the clip and its segment.
     *
     * @param scheduleData The schedule to set.
     * @param clip The zero based index of the clip.
     * @param counts The clip index that is cued from the end of the schedule.
     * @param key The cache key of the first frame, or null.
     */
    public void loadSegment(Schedule scheduleData, int clip, int counts, String key) {
        // Set the schedule for the current clip
        schedule = scheduleData;
        segmentCount = counts;
        clipIndex = clip;

        // Calculate the start and end media times from the start and end indexes
        long nominalClipStart = clipIndex == segmentCount ?
                schedule.segment.endTime - clipLengthMillis :
                schedule.startTime + (long) clipIndex * clipLengthMillis;
        clipEnd = Math.min(nominalClipStart + clipLengthMillis, schedule.segment.endTime);
        // The clip end is clamped to the range end, and the start is derived from it, so the clip
        // is always exactly clipLengthMillis long even when that puts its start before the
        // schedule start.
        clipStart = clipEnd - clipLengthMillis;
        segmentEnd = Math.min(clipEnd + clipLengthMillis / 2, schedule.segment.endTime);
        // The segment ends half a clip after the clip, clamped to the range end, and always spans
        // segmentWindowMillis. Example: clip 0..30000 gives segment -15000..45000 before the shift
        // below; the end clip 70000..100000 gives 40000..100000.
        segmentStart = segmentEnd - segmentWindowMillis;
        // A segment starting before the schedule is shifted later by the shortfall, but only if
        // the shifted end still fits in the range; otherwise it keeps its early start. The shift
        // moves both ends, so the window length is unchanged. Example: -15000..45000 becomes
        // 0..60000.
        if (segmentStart < schedule.startTime && segmentEnd +
                (schedule.startTime - segmentStart) <= schedule.segment.endTime) {
            long offset = schedule.startTime - segmentStart;
            segmentStart = schedule.startTime;
            segmentEnd += offset;
        }

        // Set the start and end times in the video view
        if (key != null) {
            // Show the thumbnail before playing
            Bitmap firstFrame = Services.getSessionStore().getBitmapCache().getBitmap(key);
            videoView.setScheduleMediaWithBitmap(schedule, segmentStart, segmentEnd,
                    firstFrame);
        } else {
            // There is no first frame, just play the media
            videoView.setScheduleMedia(schedule, segmentStart, segmentEnd, clipStart);
        }

        // Preload the thumbnails
        refreshThumbnails();

        // Set the trim range in the clip trimmer
        trimmer.setTrimRange((int) (clipStart - segmentStart),
                (int) (clipEnd - segmentStart));
    }

    /**
     * A method to return the index of the current clip.
     */
    @SuppressWarnings("unused")
    public int getClipIndex() {
        return clipIndex;
    }

    /**
     * A method to return the start and end media time of the current clip.
     */
    public Pair<Long, Long> getClipBounds() {
        return new Pair<>(clipStart, clipEnd);
    }

    /**
     * A method to return the start and end media time of the current segment.
     */
    public Pair<Long, Long> getSegmentBounds() {
        return new Pair<>(segmentStart, segmentEnd);
    }

    /**
     * Saves the current state of the fragment.
     *
     * @param outState The bundle to hold the state of the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current schedule and indexes
        outState.putParcelable("schedule", schedule);
        // These keys must match the ones read in onViewCreated.
        outState.putLong("segment_start", segmentStart);
        outState.putLong("segment_end", segmentEnd);
        outState.putLong("clip_start", clipStart);
        outState.putLong("clip_end", clipEnd);
    }

    /**
     * Restores the saved state of the view elements.
     *
     * @param view The fragment's main view.
     * @param savedInstanceState The state of a suspended instance.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the current schedule and media state.
        if (savedInstanceState != null) {
            schedule = savedInstanceState.getParcelable("schedule");
            segmentStart = savedInstanceState.getLong("segment_start");
            segmentEnd = savedInstanceState.getLong("segment_end");
            clipStart = savedInstanceState.getLong("clip_start");
            clipEnd = savedInstanceState.getLong("clip_end");

            // Set the segment media without a first frame.
            videoView.setScheduleMediaWithBitmap(schedule, segmentStart, segmentEnd, null);
            videoView.startPlayback();
            syncControllerPosition();

            // Preload the thumbnails
            refreshThumbnails();

            // Update the bounds in the clip trimmer
            trimmer.setTrimRange((int)(clipStart - segmentStart),
                    (int)(clipEnd - segmentStart));
        }
    }

    /**
     * A listener to handle clip trimming events.
     */
    private class TrimListener implements ClipTrimmer.OnClipTrimmedListener {
        /**
         * Updates the media progress.
         *
         * @param elapsedStart The elapsed media position between the start of the segment and start of the
         *                     region.
         * @param elapsedEnd   The elapsed media position between the start of the segment and end of the
         *                     region.
         */
        @Override
        public void onClipTrimmed(int elapsedStart, int elapsedEnd) {
            // Calculate the media time of the trim positions
            clipStart = segmentStart + elapsedStart;
            clipEnd = segmentStart + elapsedEnd;

            // Show the thumbnail for the start or end of the highlight
            int trimPosition = isTrimmingStart ? elapsedStart : elapsedEnd;
            // The thumbnail index is clamped to the last slot, because a position at the very end
            // of the segment divides to thumbnailCount.
            int thumbIndex = Math.min(trimPosition / thumbnailIntervalMillis,
                    thumbnailCount - 1);
            // Without snapping, the index is rounded down to a multiple of thumbnailStep, because
            // only those slots are requested. Example: step 3 and index 7 give 6. The slot may
            // still be null until its request completes.
            int frameIndex = snapToThumbnails ? thumbIndex :
                    thumbIndex - thumbIndex % thumbnailStep;
            videoView.setThumbnail(thumbnails[frameIndex]);
        }

        /**
         * Pauses the video while the trim handle is held.
         */
        @Override
        public void onHoldStarted() {
            // Don't automatically play again unless the user moves the playhead
            isTrimming = true;

            // Pause the media player
            if (controller != null)
                controller.pause();

            // Check if the directional prompts should be hidden
            if (promptVisible)
                hidePrompt();
        }

        /**
         * Pauses the video when trimming starts.
         *
         * @param start True if the start of the clip is trimmed.
         */
        @Override
        public void onTrimStarted(boolean start) {
            // Stop playback
            if (controller != null) {
                controller.pause();

                // Hide the thumbnail frame and video
                videoView.fadeThumbnail(false);
            }
            videoView.setEnabled(false);
            trimmer.hidePlayhead();

            // Store whether the start or end scrub is being adjusted
            isTrimmingStart = start;

            // Read whether the video will automatically play after trimming
            boolean willAutoPlay = autoPlay;
        }

        /**
         * Resumes the video when trimming finishes.
         */
        @Override
        public void onTrimFinished() {
            // Start the playback if the trim is not being adjusted
            videoView.setEnabled(true);
            // While a trim handle is still held, playback stays paused until onHoldFinished.
            if (!isTrimming) {
                syncControllerPosition();
                videoView.startPlayback();
                isTrimmingStart = false;
            }
        }

        /**
         * Resumes the video when the trim handle is released.
         */
        @Override
        public void onHoldFinished(boolean snapToThumbs) {
            // Set the flag to snap to thumbnails
            snapToThumbnails = snapToThumbs;

            // Clear the trimming flag
            isTrimming = false;

            // Start the playback only if the bar is no longer snapping to thumbnails
            if (!snapToThumbnails) {
                videoView.startPlayback();
                syncControllerPosition();
                isTrimmingStart = false;
            }
        }
    }

    /**
     * A listener to update the media position when scrubbing the playhead.
     */
    private class PlayheadListener implements ClipTrimmer.OnPlayheadMovedListener {
        /**
         * Starts scrubbing the video.
         */
        @Override
        public void onPlayheadMoveStarted() {
            // Pause the video, keeping track of whether to resume
            videoView.setEnabled(false);
            // The earlier playing state is remembered before pausing, so the finish step resumes
            // only when playback was running.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
                resumeAfterScrub = true;
            if (controller != null)
                controller.pause();
            // The scrub position is seeded with the current position, so a press released without
            // movement sends back the same point.
            scrubPosition = getPlaybackPosition();
        }

        /**
         * Updates the position of the media position.
         *
         * @param position The position of the playhead in clip milliseconds.
         */
        @Override
        public void onPlayheadMoved(int position) {
            // Update the position
            scrubPosition = position;

            // Show the thumbnail for the current playhead position
            int thumbIndex = Math.min(position / thumbnailIntervalMillis,
                    thumbnailCount - 1);
            // The same index rules as in onClipTrimmed apply to the playhead thumbnail.
            int frameIndex = snapToThumbnails ? thumbIndex :
                    thumbIndex - thumbIndex % thumbnailStep;
            videoView.setThumbnail(thumbnails[frameIndex]);
        }

        /**
         * Finishes scrubbing the video.
         */
        @Override
        public void onPlayheadMoveFinished() {
            // Jump to the new position and resume if required
            videoView.setEnabled(true);
            if (controller != null)
                controller.seekTo(scrubPosition);
            // The flag is cleared after resuming so that the next scrub starts from the state it
            // sees then.
            if (resumeAfterScrub) {
                videoView.startPlayback();
                resumeAfterScrub = false;
            }
        }
    }

    /**
     * A class to receive notifications when the state of the playback changes.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {
        /**
         * Updates the playback state.
         *
         * @param metadata The latest playback state.
         */
        @SuppressLint("SwitchIntDef")
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat metadata) {
            // Update the playback state
            PlaybackStateCompat previousState = playbackState;
            playbackState = metadata;

            // Handle the playback state
            int state = metadata.getState();
            // Acting only on a change of state stops repeated STATE_PLAYING updates from posting
            // extra updater chains. Each chain reposts itself, so a second post would double the
            // update rate.
            if (state != previousState.getState()) {
                Log.i(TAG, "Playback state changed " + state);
                switch (state) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_ERROR:
                        // Removing the callback ends the self-reposting loop in updatePlayhead.
                        handler.removeCallbacks(playheadUpdater);
                        break;

                    case PlaybackStateCompat.STATE_STOPPED:
                        handler.removeCallbacks(playheadUpdater);
                        syncControllerPosition();
                        // After a stop, the playhead is returned to the clip start offset.
                        trimmer.setProgress(clipStart - segmentStart);
                        break;

                    case PlaybackStateCompat.STATE_PLAYING:
                        // The progress is never drawn before the clip start offset.
                        trimmer.setProgress(Math.max(metadata.getPosition(),
                                clipStart - segmentStart));
                        handler.postDelayed(playheadUpdater, PLAYHEAD_UPDATE_MILLIS);
                        break;
                }
            }
        }
    }

    /**
     * Requests a download of a thumbnail bitmap.
     *
     * @param index The zero based index of the thumbnail view.
     */
    private void requestThumbnail(final int index) {
        // Calculate the media time of the thumbnail
        long time = segmentStart + (long) index * thumbnailIntervalMillis;

        // Create the request for the bitmap
        StringBuilder urlBuilder = new StringBuilder(128);
        // This throws if the schedule has no server URL. Only the protocol and host of that URL
        // are used, and its port and path are dropped.
        URL host = Objects.requireNonNull(schedule.video);
        urlBuilder.append(host.getProtocol()).append("://")
                .append(schedule.video.getHost()).append("/thumbnail/").append(schedule.station.id)
                .append("?time_ms=").append(time).append("&width=").append(thumbnailWidth);
        ImageRequest request = new ImageRequest(schedule, time, urlBuilder.toString(),
                thumbnailWidth, 0, ImageView.ScaleType.CENTER_INSIDE,
                response -> cacheThumbnail(index, response),
                error -> logThumbnailFailure(index, error));

        // Send the request to cache the image
        startRequest(request);
    }

    /**
     * Requests the thumbnails of the segment.
     */
    private void refreshThumbnails() {
        // Make sure the thumbnail width is valid
        if (schedule != null && thumbnailWidth > 0) {
            // Cancel the pending requests of this fragment
            Services.getSessionStore().cancelRequests(this);

            // Clear the thumbnails if they exist
            if (thumbnails != null) {
                for (int i = 0; i < thumbnailCount; ++i) {
                    Bitmap bitmap = thumbnails[i];
                    thumbnails[i] = null;
                    trimmer.setThumbnail(null, i);
                    if (bitmap != null)
                        bitmap.recycle();
                }
            }
            else {
                // Create the thumbnail bitmap cache if it does not exist
                thumbnails = new Bitmap[thumbnailCount];
            }

            // Request the thumbnails at each step
            for (int i = 0; i < thumbnailCount; i += thumbnailStep) {
                requestThumbnail(i);
            }
        }
    }

    /**
     * Stores the thumbnail bitmap in the cache.
     *
     * @param index The zero based index of the thumbnail view.
     * @param bitmap The scaled bitmap response.
     */
    private void cacheThumbnail(int index, Bitmap bitmap) {
        thumbnails[index] = bitmap;
        trimmer.setThumbnail(bitmap, index);
    }

    /**
     * Logs an error in getting a thumbnail.
     *
     * @param index The zero based index of the thumbnail view.
     * @param error The error message when the request fails.
     */
    private static void logThumbnailFailure(int index, VolleyError error) {
        String message = "Failed bitmap index " + index;
        Log.e(TAG, message, error);
    }

    /**
     * Hides the directional prompt.
     */
    private void hidePrompt() {
        // Fade the prompt
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(promptView,
                "alpha", 0.f);
        fadeAnimator.setDuration(500);
        fadeAnimator.start();

        // Clear the showing prompt flag
        promptVisible = false;
    }

    /**
     * A method to get the playback position of the video.
     */
    private long getPlaybackPosition() {
        long position = playbackState.getPosition();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, the position is extrapolated by the elapsedRealtime time passed since
            // the reference held in the state. Example: 12000 plus 300 ms elapsed gives 12300.
            long elapsedTimeMillis = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            position += elapsedTimeMillis;
        }
        return position;
    }

    /**
     * A method to update the playhead in the clip trimmer.
     */
    private void updatePlayhead() {
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            long playPosition = getPlaybackPosition();
            // Controller positions are offsets from segmentStart. Once playback passes the clip
            // end it is sent back to the clip start, which loops the clip.
            if (segmentStart + playPosition >= clipEnd)
                syncControllerPosition();
            trimmer.setProgress(Math.max(playPosition,
                    clipStart - segmentStart));
            // The updater reposts itself only while playing, so the chain ends by itself when the
            // state leaves STATE_PLAYING.
            handler.postDelayed(playheadUpdater, PLAYHEAD_UPDATE_MILLIS);
        }
    }

    /**
     * Sync the player position with the clip trimmer position.
     */
    private void syncControllerPosition() {
        // The offset is relative to segmentStart, as the other controller positions are.
        if (controller != null)
            controller.seekTo((int)(clipStart - segmentStart));
    }
}
