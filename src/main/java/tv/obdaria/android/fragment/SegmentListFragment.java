/*
 * Shows a schedule as a scrollable list of thumbnail rows, one per clip-length slice of its time
 * span with the newest slice at the top, beside a vertical seek bar and a floating label saying
 * how long ago the visible slice was. Only one network request runs at a time, held in loadTask.
 * Each response handler stores the schedule, recomputes referenceTimeMillis and calls updateList,
 * which sets itemCount and the seek bar range that the adapter and listeners then read. Tapping a
 * placeholder row at either end moves through a cached list of schedules, fetching one when needed
 * and swapping the list with a two-phase animation, while tapping a clip row opens the clip
 * editor. The list and seek bar move each other, and pendingScrollPosition stops scroll events
 * from undoing a scroll that the seek bar started.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.request.PreviousScheduleRequest;
import api.request.ScheduleByIdRequest;

import app.api.AppUtils;
import app.api.BookmarkStore;
import app.clip.Intents;

import model.Schedule;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.EditClipActivity;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkThumbnailView;
import tv.obdaria.android.view.VerticalSeekBar;

/**
 * Row positions below are adapter positions unless said otherwise. When a later schedule is shown
 * (scheduleIndex > 0), row 0 is the next-show placeholder; when hasPreviousItem is set, the last
 * row is the previous-show placeholder; every other row is a clip slice.
 */
public final class SegmentListFragment extends BaseListFragment {

  private static final String TAG = AppUtils.buildLogTag(SegmentListFragment.class);
  private static final String PARAM_SCHEDULE = "schedule";
  private static final String PARAM_TIMEZONE = "timezone";
  private static final String PARAM_LOCATION = "location";
  private static final String PARAM_INITIALIZED = "initialized";
  private static final String PARAM_PREVIOUS = "previous";
  private static final String PARAM_INDEX = "index";
  private static final String PARAM_POSITION = "position";
  private static final String PARAM_SCHEDULES = "schedules";
  private static final int REQUEST_EDIT_CLIP = 9;

  /**
   * The adapter keeps no data of its own and reads the fragment's fields each time the list asks
   * for rows.
   */
  private final ScheduleAdapter adapter = new ScheduleAdapter();

  /**
   * Set only after a fetch of the current schedule succeeds; saved so that a restore can rebuild
   * the list without fetching again.
   */
  private boolean initialized = false;
  private Schedule schedule;
  private String timezone;
  private Location location;
  /**
   * Total adapter rows, placeholders included; 0 while loading, which leaves the list empty.
   */
  private int itemCount = 0;
  /**
   * Row height in pixels, measured once from the first laid-out row; 0 until then.
   */
  private int itemHeight = 0;
  private int maxScrollOffset = 0;
  /**
   * Pixel offset that a seek-bar-driven scroll is heading for, or -1 when no such scroll is in
   * progress.
   */
  private int pendingScrollPosition = -1;
  /**
   * Row tapped to switch schedules; it shows a progress bar until the request ends, and each
   * handler clears it.
   */
  private SegmentView clickedView;
  private VerticalSeekBar seekBar;
  private TextView currentTimeView;
  private BookmarkStore.Bookmark pendingSelection;
  /**
   * Time that the bubble measures "ago" from, always taken from a schedule through
   * computeStartTime.
   */
  private long referenceTimeMillis = 0;
  private boolean hasPreviousItem = false;
  private RefreshingListView listView;
  private int maxClipLengthMillis;
  private int showTtlMillis;
  /**
   * Index into schedules of the shown schedule; 0 is the schedule given to loadSchedule, and
   * higher indexes were fetched by showNextSchedule.
   */
  private int scheduleIndex = 0;
  private final ArrayList<Schedule> schedules = new ArrayList<Schedule>();
  private FrameLayout emptyView;
  /**
   * Each new load cancels this request first, and Volley does not deliver a cancelled request's
   * response, so a late reply cannot overwrite newer state.
   */
  private Request<?> loadTask;
  private boolean animating = false;
  /**
   * Adapter position of the highlighted row, or -1 for none.
   */
  private int selectedPosition = -1;
  private boolean scrollToSelectionPending = false;

  /**
   * Moves toward index 0. Stepping from 1 to 0 fetches the head schedule again, so the first
   * schedule is fresh; from higher indexes the cached schedule is shown at once.
   */
  private void showPreviousSchedule() {
    selectedPosition = -1;
    if (scheduleIndex == 1) {
      // Puts a progress bar on the tapped row; onFirstLoaded or onFirstLoadError removes it.
      clickedView.release();
      final Schedule head = schedules.get(0);
      if (loadTask != null) {
        loadTask.cancel();
      }
      loadTask = new ScheduleByIdRequest(head.id, timezone, location,
        schedule ->
        {
          SegmentListFragment.this.onFirstLoaded(schedule);
        }, error ->
          SegmentListFragment.this.onFirstLoadError(head, error)
      );
      startRequest(loadTask);
    } else {
      // Decrements first: from index 3 this shows schedules[2] and leaves the index at 2.
      schedule = schedules.get(--scheduleIndex);
      animateSwap(false);
    }
  }

  private void showNextSchedule() {
    // Pull-to-refresh stays off while a later schedule is shown; it is switched back on only on
    // returning to index 0.
    listView.setRefreshEnabled(false);
    selectedPosition = -1;
    if (scheduleIndex < (schedules.size() - 1)) {
      schedule = schedules.get(++scheduleIndex);
      animateSwap(true);
    } else {
      clickedView.release();
      if (loadTask != null) {
        loadTask.cancel();
        // The cancelled request's handlers will not run, so any refresh indicator it left running
        // is stopped here.
        listView.completeRefresh();
      }
      // Fetched with the current schedule's id. onNextLoaded appends the result and increments the
      // index, which matches only because this branch runs when the index is the last one in the
      // list.
      loadTask = new PreviousScheduleRequest(schedule.id, timezone, location,
        schedule ->
          SegmentListFragment.this.onNextLoaded(schedule), error ->
          SegmentListFragment.this.onNextLoadError(error)
      );

      startRequest(loadTask);
    }
  }

  // A schedule whose live end equals its window end and lies in the past is measured from now.
  private long computeStartTime(Schedule schedule) {
    // Example: endTime and segment.endTime both 1000 with now at 1500 gives 1500; if the two ends
    // differ, the result is segment.endTime.
    final long nowMillis = System.currentTimeMillis();
    return (schedule.endTime == schedule.segment.endTime && (nowMillis > schedule.endTime)) ? nowMillis : schedule.segment.endTime;
  }

  /**
   * Replaces only the cached head, so later schedules in the list are kept for stepping forward
   * again.
   */
  private void onFirstLoaded(Schedule schedule) {
    this.schedule = schedule;
    scheduleIndex = 0;
    schedules.set(scheduleIndex, this.schedule);
    referenceTimeMillis = computeStartTime(this.schedule);
    // Removes the progress bar added by release and drops the reference before the list is
    // rebuilt.
    clickedView.recycleThumbnail();
    clickedView = null;
    animateSwap(false);
    listView.setRefreshEnabled(true);
  }

  /**
   * Falls back to the cached head schedule so the list still returns to index 0;
   * referenceTimeMillis keeps its old value.
   */
  private void onFirstLoadError(Schedule schedule, VolleyError error) {
    Log.e(TAG, "Error loading schedule", error);

    this.schedule = schedule;
    scheduleIndex = 0;
    clickedView.recycleThumbnail();
    clickedView = null;
    animateSwap(false);
    listView.setRefreshEnabled(true);
    AppUtils.showShortToast(R.string.toast_load_show_failed);
  }

  private void onNextLoaded(Schedule schedule) {
    this.schedule = schedule;
    scheduleIndex++;
    schedules.add(schedule);
    clickedView.recycleThumbnail();
    clickedView = null;
    animateSwap(true);
  }

  /**
   * The current schedule stays on screen and no animation runs.
   */
  private void onNextLoadError(VolleyError error) {
    Log.e(TAG, "Error loading schedule", error);

    clickedView.recycleThumbnail();
    clickedView = null;
    // showNextSchedule turned refresh off; it is turned back on only if the first schedule is
    // still shown.
    if (scheduleIndex == 0) {
      listView.setRefreshEnabled(true);
    }
    AppUtils.showShortToast(R.string.toast_load_show_failed);
  }

  private void scrollToPosition(final int position) {
    // Adding the header count turns an adapter position into a list position; a top offset of -1
    // puts the row one pixel above the list's top edge.
    listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), -1);
  }

  /**
   * Runs after a delay, when the fragment may no longer be attached to an activity.
   */
  private void finishOnError() {
    final Activity activity = getActivity();
    if (activity != null) {
      AppUtils.showShortToast(R.string.toast_load_show_failed);
      activity.finish();
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(PARAM_SCHEDULE, schedule);
    outState.putString(PARAM_TIMEZONE, timezone);
    outState.putParcelable(PARAM_LOCATION, location);
    outState.putBoolean(PARAM_INITIALIZED, initialized);
    outState.putBoolean(PARAM_PREVIOUS, hasPreviousItem);
    outState.putInt(PARAM_INDEX, scheduleIndex);
    outState.putInt(PARAM_POSITION, selectedPosition);
    outState.putParcelableArrayList(PARAM_SCHEDULES, schedules);
  }

  /**
   * Positions here are list positions, which include header views.
   */
  private void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
    // The list is disabled during animateSwap, so taps made mid-animation are ignored.
    if (listView.isEnabled()) {
      // With exactly one header view, list position itemCount is the last adapter row
      // (previous-show placeholder) and list position 1 is adapter row 0 (next-show placeholder).
      if (hasPreviousItem && position == itemCount) {
        clickedView = (SegmentView) view;
        showNextSchedule();
      } else if (scheduleIndex > 0 && position == 1) {
        clickedView = (SegmentView) view;
        showPreviousSchedule();
      } else {
        selectedPosition = position - listView.getHeaderViewsCount();
        listView.invalidateViews();
        // count is the number of clip rows, and realPosition numbers them from the oldest.
        // Example: count 3 with no next-show row gives selectedPosition 0 → 2 (newest) and
        // selectedPosition 2 → 0.
        final int count = itemCount - (scheduleIndex > 0 ? 1 : 0) - (hasPreviousItem ? 1 : 0);
        final int realPosition = count - 1 - (selectedPosition - (scheduleIndex > 0 ? 1 : 0));
        final Intent intent = new Intent(getActivity(), EditClipActivity.class)
          .putExtra(Intents.EXTRA_SCHEDULE, schedule)
          .putExtra(Intents.EXTRA_INDEX, realPosition)
          .putExtra(Intents.EXTRA_COUNT, count)
          .putExtra(Intents.EXTRA_KEY, ((SegmentView) view).thumbnail.getCacheKey());
        startActivityForResult(intent, REQUEST_EDIT_CLIP);
        requireActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
      }
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    listView.setAdapter(adapter);
    listView.setEmptyView(emptyView);
    listView.setOnRefreshRequestListener(new RefreshListener());
    listView.setOnScrollListener(new ScrollListener());
    listView.setOnItemClickListener((parent, clickedView, position, id) -> onItemClick(parent, clickedView, position, id));

    // One-shot listener: it waits until the child view at index 1 has a nonzero height, stores it,
    // then computes the seek range and the bubble, and removes itself.
    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        final View childView = listView.getChildAt(1);
        if (childView != null) {
          final int height = childView.getHeight();
          if (height > 0) {
            itemHeight = height;
            updateSeekBarRange();
            updateTimeBubble(referenceTimeMillis);
            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        }
      }
    });

    // Selection is shown by each row's highlight view, so the list's own selector is hidden.
    listView.setSelector(android.R.color.transparent);
    seekBar.setEnabled(false);
    seekBar.setOnChangeListener(new SeekBarListener());

    // One-shot listener: after the bubble is first laid out, the seek bar is moved down by the
    // bubble's height minus a quarter of the thumb height.
    currentTimeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                 int oldRight, int oldBottom) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        lp.topMargin = bottom - top - (seekBar.getThumb().getIntrinsicHeight() / 4);
        seekBar.setLayoutParams(lp);
        currentTimeView.removeOnLayoutChangeListener(this);
      }
    });

    if (savedInstanceState != null) {
      schedule = savedInstanceState.getParcelable(PARAM_SCHEDULE);
      timezone = savedInstanceState.getString(PARAM_TIMEZONE);
      location = savedInstanceState.getParcelable(PARAM_LOCATION);
      initialized = savedInstanceState.getBoolean(PARAM_INITIALIZED);
      hasPreviousItem = savedInstanceState.getBoolean(PARAM_PREVIOUS);
      scheduleIndex = savedInstanceState.getInt(PARAM_INDEX);
      selectedPosition = savedInstanceState.getInt(PARAM_POSITION);
      final ArrayList<Schedule> schedules = savedInstanceState.getParcelableArrayList(PARAM_SCHEDULES);
      if (schedules.size() > 0) {
        this.schedules.addAll(schedules);
        // The reference time comes from schedules[0], not from the restored current schedule.
        referenceTimeMillis = computeStartTime(this.schedules.get(0));
      }
      // If the saved state held a loaded schedule, the list is rebuilt from it; otherwise a load
      // was still in flight, so it starts again.
      if (initialized) {
        updateList();
      } else if (schedule != null) {
        loadSchedule(schedule, timezone, location);
      }
    }
  }

  /**
   * The scroll flag is consumed by updateList once the load ends. While pendingSelection is
   * non-null, the previous-show row is hidden and rows can show the bookmark icon.
   */
  public void setPendingSchedule(final BookmarkStore.Bookmark bookmark) {
    pendingSelection = bookmark;
    scrollToSelectionPending = true;
    loadSchedule(bookmark.schedule, bookmark.timeZone, bookmark.location);
  }

  /**
   * Resets to a single cached schedule at index 0 with no selection, then fetches that schedule
   * again by id.
   */
  public void loadSchedule(final Schedule schedule, final String timezone, final Location location) {
    this.schedule = schedule;
    this.timezone = timezone;
    this.location = location;
    schedules.clear();
    schedules.add(this.schedule);
    scheduleIndex = 0;
    listView.setRefreshEnabled(true);
    selectedPosition = -1;
    referenceTimeMillis = computeStartTime(this.schedule);
    initialized = false;

    if (loadTask != null) {
      loadTask.cancel();
    }

    // Zero rows with a change notice clears the list while loading, and the seek bar stays off
    // until updateList runs.
    itemCount = 0;
    seekBar.setEnabled(false);
    adapter.notifyDataSetChanged();

    loadTask = new ScheduleByIdRequest(this.schedule.id, this.timezone, this.location,
      mSchedule ->
        SegmentListFragment.this.onReloaded(mSchedule), error ->
        SegmentListFragment.this.onReloadError(error)
    );

    startRequest(loadTask);
  }

  private void onReloaded(final Schedule schedule) {
    this.schedule = schedule;
    schedules.set(0, this.schedule);
    referenceTimeMillis = computeStartTime(this.schedule);
    initialized = true;
    updateList();
  }

  /**
   * Builds the list from the schedule that was passed in; initialized stays false, so a later
   * restore will fetch again.
   */
  private void onReloadError(final VolleyError error) {
    Log.e(TAG, "Error loading schedule", error);
    updateList();
    AppUtils.showShortToast(R.string.toast_load_show_failed);
  }

  private void updateList() {
    // One row per clip of maximum length, plus optional rows for the previous and next show.
    final double clipCount = Math.ceil((double) (schedule.segment.endTime - schedule.startTime) / maxClipLengthMillis);
    // Example: a span of 250000 ms with 100000 ms clips gives ceil(2.5) = 3 clip rows, and each
    // placeholder then adds one more.
    itemCount = (int) clipCount;

    if (itemCount > 0) {
      // Example: reference 10000, TTL 3000 and start 8000 give 8000 > 7000, so the previous-show
      // row is added.
      if (pendingSelection == null && schedule.startTime > (referenceTimeMillis - showTtlMillis)) {
        hasPreviousItem = true;
        ++itemCount;
      } else {
        hasPreviousItem = false;
      }

      if (scheduleIndex > 0) {
        ++itemCount;
      }
      // Runs after itemCount is final; it also re-enables the seek bar that animateSwap turned
      // off.
      updateSeekBarRange();

      if (scrollToSelectionPending) {
        scrollToSelectionPending = false;
        // positionForTime uses the itemCount and hasPreviousItem values just set. The scroll is
        // posted so it runs after the list has laid out the new rows.
        selectedPosition = adapter.positionForTime(pendingSelection.timestamp);
        final int finalPosition = selectedPosition;
        listView.post(() ->
            SegmentListFragment.this.scrollToPosition(finalPosition)
        );
      }
      adapter.notifyDataSetChanged();
    } else {
      // A span of zero or less yields no rows, so the activity is closed one second later.
      Log.wtf(TAG, "Bad schedule data");
      new Handler(Looper.getMainLooper()).postDelayed(() -> SegmentListFragment.this.finishOnError(), 1000);
    }
  }

  /**
   * up is true when moving forward to a later schedule; the old list slides out, then the rebuilt
   * list slides in.
   */
  private void animateSwap(final boolean up) {
    // Input is off for both phases. The list is re-enabled when the second phase ends, and the
    // seek bar is re-enabled by updateSeekBarRange inside updateList.
    listView.setEnabled(false);
    seekBar.setEnabled(false);
    animating = true;

    Animation oldScrollAnimation;
    final Animation newScrollAnimation;
    if (up) {
      oldScrollAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scene_list_center_up);
      newScrollAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scene_list_bottom_center);
    } else {
      oldScrollAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scene_list_center_down);
      newScrollAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scene_list_top_center);
    }

    oldScrollAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(final Animation animation) {
      }

      @Override
      public void onAnimationEnd(final Animation animation) {
        // The rows are replaced while the list is off screen between the two animations.
        updateList();
        // Moving up starts at the top; moving down starts at the last row.
        listView.setSelection(up ? 0 : itemCount);
        currentTimeView.setVisibility(View.INVISIBLE);
        listView.startAnimation(newScrollAnimation);
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {
      }
    });

    newScrollAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(final Animation animation) {
      }

      @Override
      public void onAnimationEnd(final Animation animation) {
        listView.setEnabled(true);
        animating = false;
        // Clamping to 1 when a later schedule is shown keeps the bubble off the next-show
        // placeholder, whose item is -1.
        final int position = Math.max((scheduleIndex != 0) ? 1 : 0, listView.getFirstVisiblePosition() - 1);
        updateTimeBubble((Long) adapter.getItem(position));
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {
      }
    });

    listView.startAnimation(oldScrollAnimation);
  }

  private void updateSeekBarRange() {
    // Example: 100 px rows, 10 rows and a 600 px list give a range of 400, so the bar is enabled;
    // 6 rows give 0, and the bar stays off.
    maxScrollOffset = Math.max(0, (itemHeight * itemCount) - listView.getHeight());
    seekBar.setMax(maxScrollOffset);
    seekBar.setProgress(0);
    seekBar.setEnabled(maxScrollOffset > 0);
  }

  private void updateTimeBubble(final long time) {
    final Resources resources = getResources();

    // Only a row whose time exactly equals the reference says "just now".
    if (time == referenceTimeMillis) {
      currentTimeView.setText(R.string.label_time_bubble_just_now);
    } else {
      // The difference is divided to whole seconds first, then by 60.0, and rounded up: 150000 ms
      // gives 150 / 60.0 = 2.5, shown as 3 minutes.
      final int minutes = (int) Math.ceil((referenceTimeMillis - time) / 1000 / 60.0);
      if (minutes < 60) {
        currentTimeView.setText(
          resources.getQuantityString(R.plurals.label_time_bubble_minutes_ago, minutes, minutes)
        );
      } else {
        // Example: 125 minutes shows 2 hours 5 minutes with the compound string; 120 minutes shows
        // just 2 hours.
        final int hours = minutes / 60;
        final int remainingMinutes = minutes % 60;
        if (remainingMinutes == 0) {
          currentTimeView.setText(
            resources.getQuantityString(R.plurals.label_time_bubble_hours_ago, hours, hours)
          );
        } else {
          currentTimeView.setText(getString(R.string.label_time_bubble_hours_ago_compound, hours, remainingMinutes));
        }
      }
    }

    final RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) currentTimeView.getLayoutParams();
    final RelativeLayout.LayoutParams seekLayoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();

    // Place the bubble just above the seek bar thumb.
    final int baseTopMargin = seekLayoutParams.topMargin;
    // Scales progress to track pixels: progress 50, max 200 and track 400 give 100. Using at least
    // 1 as the divisor avoids dividing by zero when max is 0.
    final int seekBarOffset = seekBar.getProgress() * seekBar.getTrackHeight() / Math.max(1, seekBar.getMax());
    int margin = baseTopMargin + seekBarOffset;
    margin += seekBar.getThumb().getIntrinsicHeight() / 2;
    margin -= currentTimeView.getHeight();
    margin -= getResources().getDimensionPixelSize(R.dimen.margin_5);
    textLayoutParams.topMargin = margin;
    currentTimeView.setLayoutParams(textLayoutParams);
    currentTimeView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_EDIT_CLIP:
        if (resultCode == Activity.RESULT_OK) {
          final int index = data.getIntExtra(Intents.EXTRA_INDEX, selectedPosition);
          final int count = itemCount - ((scheduleIndex > 0) ? 1 : 0) - (hasPreviousItem ? 1 : 0);
          // Inverse of the mapping in onItemClick: count 3 and index 2 give row 0, plus one when
          // the next-show row is present.
          final int newSelectedPosition = count - 1 - index + ((scheduleIndex > 0) ? 1 : 0);
          if (newSelectedPosition != selectedPosition) {
            selectedPosition = newSelectedPosition;
            listView.invalidateViews();
            listView.setSelection(newSelectedPosition);
            currentTimeView.setVisibility(View.INVISIBLE);
            // Moves the seek bar to the new row using the same row-height arithmetic as onScroll.
            final int seekBarOffset = itemHeight * (newSelectedPosition - 1) - listView.getTop();
            seekBar.setPosition(seekBarOffset);
            updateTimeBubble((Long) adapter.getItem(newSelectedPosition));
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    final Resources resources = getResources();
    // Read on attach, before any list is built, because updateList and the adapter divide by the
    // clip length.
    maxClipLengthMillis = resources.getInteger(R.integer.max_clip_length_millis);
    showTtlMillis = resources.getInteger(R.integer.show_ttl_millis);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_segment_list, container, false);
    listView = (RefreshingListView) view.findViewById(android.R.id.list);
    seekBar = (VerticalSeekBar) view.findViewById(R.id.seekbar_segment);
    emptyView = (FrameLayout) view.findViewById(android.R.id.empty);
    currentTimeView = (TextView) view.findViewById(R.id.text_current_time);
    return view;
  }

  /**
   * Pull-to-refresh fetches the shown schedule again. Refresh is only enabled while index 0 is
   * shown, so the result replaces schedules[0].
   */
  private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
    private void onRefreshed(final Schedule schedule) {
      SegmentListFragment.this.schedule = schedule;
      SegmentListFragment.this.schedules.set(0, SegmentListFragment.this.schedule);
      referenceTimeMillis = computeStartTime(SegmentListFragment.this.schedule);
      updateList();
      listView.completeRefresh();
    }

    private void onRefreshError(final VolleyError error) {
      Log.e(TAG, "Error loading schedule", error);
      listView.completeRefresh();
      AppUtils.showShortToast(R.string.toast_load_show_failed);
    }

    @Override
    public void onRefresh() {
      if (loadTask != null) {
        loadTask.cancel();
      }

      selectedPosition = -1;

      loadTask = new ScheduleByIdRequest(schedule.id, timezone, location,
        schedule ->
          RefreshListener.this.onRefreshed(schedule), error ->
          RefreshListener.this.onRefreshError(error)
      );

      startRequest(loadTask);
    }
  }

  private class ScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
      // While a seek-driven scroll is pending, scroll events leave the seek bar alone so that it
      // does not jump back.
      if (pendingScrollPosition < 0 && maxScrollOffset > 0) {
        final View childView = view.getChildAt(1);
        if (childView != null) {
          // The scroll offset in pixels is the first visible position times the row height, minus
          // the top of the child view at index 1.
          final int seekBarOffset = itemHeight * firstVisibleItem - childView.getTop();
          seekBar.setPosition(seekBarOffset);
        }
        if (!animating) {
          final int position = Math.max((scheduleIndex == 0) ? 0 : 1, firstVisibleItem - 1);
          updateTimeBubble((Long) adapter.getItem(position));
        }
      }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
      // When scrolling stops, any distance still left to the seek target is scrolled. That scroll
      // ends in another idle event, so the correction repeats until the list is close enough.
      if (scrollState == SCROLL_STATE_IDLE && pendingScrollPosition >= 0) {
        final View childView = view.getChildAt(1);
        if (childView != null) {
          final int currentPosition = view.getFirstVisiblePosition() * itemHeight - childView.getTop();
          // Keep correcting until the list is within a few pixels of the seek bar position.
          if (Math.abs(pendingScrollPosition - currentPosition) >= 10) {
            listView.smoothScrollBy(pendingScrollPosition - currentPosition, 0);
          } else {
            pendingScrollPosition = -1;
          }
        }
      } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
        // A finger drag takes control back from the seek bar.
        pendingScrollPosition = -1;
      }
    }
  }

  private class SeekBarListener implements VerticalSeekBar.OnChangeListener {
    @Override
    public void onPositionChanged(final int position) {
      // Example: position 250 with 100 px rows gives firstPosition 3 and offset 50, so the list
      // scrolls for one second until that row sits 50 px above the top. updateSeekBarRange enables
      // the bar only when the range is positive, which needs a nonzero itemHeight.
      final int firstPosition = (position / itemHeight) + 1;
      final int offset = position % itemHeight;
      // Set before the scroll starts so that onScroll does not move the seek bar during it.
      pendingScrollPosition = position;
      listView.smoothScrollToPositionFromTop(firstPosition, -offset, 1000);
      if (!animating) {
        final int updatePosition = Math.max((scheduleIndex == 0) ? 0 : 1, firstPosition - 1);
        updateTimeBubble((Long) adapter.getItem(updatePosition));
      }
    }
  }

  /**
   * One list row: a thumbnail, a bookmark icon, and a highlight shown for the selected row.
   */
  private class SegmentView extends FrameLayout {
    private final ImageView icon;
    public final RkThumbnailView thumbnail;
    public final View highlight;

    public SegmentView(final Context context) {
      super(context);
      inflate(context, R.layout.list_item_segment, this);
      thumbnail = (RkThumbnailView) findViewById(R.id.view_thumbnail);
      highlight = findViewById(R.id.view_highlight);
      icon = (ImageView) findViewById(R.id.view_icon);
    }

    public void recycleThumbnail() {
      thumbnail.removeProgressBar();
    }

    /**
     * The icon marks the row whose time equals the bookmark, or the top row when the bookmark is
     * less than one clip before it. Example: end 1000, clip 300 and bookmark 800 give 200 < 300,
     * so the icon is shown.
     */
    public void bind(final Schedule schedule, final long time) {
      thumbnail.setDefaultImageResId(R.drawable.thumbnail_default);
      thumbnail.removeMessageView();
      thumbnail.loadImage(schedule, time);
      icon.setVisibility(pendingSelection != null &&
        (pendingSelection.timestamp == time ||
          (time == schedule.segment.endTime && (time - pendingSelection.timestamp) < maxClipLengthMillis)) ?
        VISIBLE : INVISIBLE
      );
    }

    /**
     * Placeholder rows show a text label on a fixed image and never show the bookmark icon.
     */
    public void bindPlaceholder(final int labelResId) {
      thumbnail.setDefaultImageResId(R.drawable.thumbnail_next_schedule);
      thumbnail.setMessage(labelResId, -1, 18);
      thumbnail.setImageUrl((String) null);
      icon.setVisibility(INVISIBLE);
    }

    public void release() {
      thumbnail.showProgressBar();
    }
  }

  private class ScheduleAdapter extends BaseAdapter {
    /**
     * Example: start 0, clip 100, time 130 and 3 clip rows give offset 1 and row 3 - 1 - 1 = 1,
     * the row whose getItem time is 100.
     */
    public int positionForTime(final long time) {
      final int offset = (int) ((time - schedule.startTime) / maxClipLengthMillis);
      return itemCount - (scheduleIndex > 0 ? 1 : 0) - (hasPreviousItem ? 1 : 0) - 1 - offset + ((scheduleIndex > 0) ? 1 : 0);
    }

    @Override
    public int getCount() {
      return itemCount;
    }

    /**
     * Returns the slice start time as a Long, or -1 for a placeholder. Example: start 0, clip 100
     * and 3 rows with no placeholders give row 0 → segment end time, row 1 → 100 and row 2 → 0.
     */
    public Object getItem(final int position) {
      long time = -1;
      if (position == 0) {
        if (scheduleIndex <= 0) {
          time = schedule.segment.endTime;
        }
      } else if (scheduleIndex > 0 && position == 1) {
        time = schedule.segment.endTime;
      } else if (!hasPreviousItem || position != (itemCount - 1)) {
        time = schedule.startTime + (long) maxClipLengthMillis * (itemCount - position - (hasPreviousItem ? 2 : 1));
      }
      return time;
    }

    public long getItemId(final int position) {
      return position;
    }

    /**
     * Row views are reused, so every call rebinds the content and the highlight.
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      final SegmentView segmentView;
      if (convertView instanceof SegmentView) {
        segmentView = (SegmentView) convertView;
      } else {
        segmentView = new SegmentView(getActivity());
        if (segmentView == clickedView) {
          clickedView.recycleThumbnail();
        }
      }

      if (hasPreviousItem && position == (itemCount - 1)) {
        segmentView.bindPlaceholder(R.string.label_previous_show);
      } else if (scheduleIndex > 0 && position == 0) {
        segmentView.bindPlaceholder(R.string.label_next_show);
      } else {
        segmentView.bind(schedule, (Long) getItem(position));
      }
      // The highlight is set on every bind because a reused view may still show the highlight for
      // a different row.
      segmentView.highlight.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);

      return segmentView;
    }
  }
}
