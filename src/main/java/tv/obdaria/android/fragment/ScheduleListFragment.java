/*
 * Loads schedules into a list, either those for the device's last known location together with the
 * user's favorite networks (source 1) or the results of a text search (source 2). load starts the
 * requests, and each success or error callback records its outcome in the flag pairs and then
 * calls applyResults. In location mode, applyResults waits until both the schedules request and
 * the profile request have finished before it fills schedules, moves favorite-network rows to the
 * front and adds the footer. Pull-to-refresh sends the same requests through RefreshListener,
 * whose own callbacks rebuild the list in tryFinish. ScheduleAdapter reads schedules,
 * favoriteCount and the static selectedSchedule to interleave section headers with rows in
 * location mode, while search text is debounced through a main-thread Handler.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;
import app.clip.ui.DialogBuilder;
import app.clip.ui.ScheduleItemView;
import app.clip.ui.SectionHeaderView;

import api.request.CurrentProfileRequest;
import api.request.ScheduleRequest;

import host.BaseActivity;

import model.Network;
import model.Profile;
import model.Schedule;

import result.ClipPage;

import java.util.ArrayList;
import java.util.List;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.ChannelRequestActivity;
import tv.obdaria.android.view.RefreshingListView;

public final class ScheduleListFragment extends BaseListFragment
{
  private static final String TAG = AppUtils.buildLogTag(ScheduleListFragment.class);
  /**
   * Static, so every instance shares it. It is set through setSelectedSchedule before a load, then
   * replaced by findSelectedSchedule with the object of the same id from the fresh list, or
   * cleared when no row matches.
   */
  private static Schedule selectedSchedule;

  /**
   * Chooses the label of the top section header in getItem: the just-clipped text when true, the
   * just-selected text otherwise.
   */
  private static boolean justClipped;
  /**
   * Tracked between onResume and onPause so setUserVisibleHint starts a load only while the
   * fragment is resumed.
   */
  private boolean resumed = false;
  private boolean initialized = false;
  /**
   * loaded and favoritesLoaded mean the schedules or favorites request succeeded; initialized and
   * favoritesInitialized mean it finished either way.
   */
  private boolean loaded = false;
  private boolean favoritesLoaded = false;
  private boolean favoritesInitialized = false;
  /**
   * Number of leading rows in schedules that are on a favorite network. It is set only by
   * moveFavoritesFirst and used by the adapter to place the favorites and right-now headers.
   */
  private int favoriteCount;
  // 0: not set yet, 1: schedules near the current location, 2: search results for the query
  private int source = 0;
  /**
   * Keeps showIntroOrLoad from opening a second intro dialog while one is already on screen.
   */
  private boolean introShowing = false;
  private int searchDelayMillis;
  private String query;
  private Handler handler;
  private SearchRunnable searchRunnable;
  /**
   * location and timezone are captured in createRequest when a request is built, and the same
   * values are passed on to item clicks and bookmarks so they match the data shown.
   */
  private Location location;
  private String timezone;
  private RefreshingListView listView;
  private FrameLayout noDataHeader;
  private TextView messageText;
  private FrameLayout progressFooter;
  private FrameLayout progressLayout;
  private TextView dontSeeFooter;
  private final ArrayList<Schedule> schedules = new ArrayList<>();
  private final ScheduleAdapter adapter = new ScheduleAdapter();
  private Request<?> schedulesRequest;
  private Request<?> favoritesRequest;
  private ClipPage<Schedule> schedulesResult;
  private Profile favoriteNetworks;
  /**
   * Station ids, as strings, of the favorite networks; moveFavoritesFirst compares them with
   * String.valueOf(schedule.station.id).
   */
  private final ArrayList<String> networkNames = new ArrayList<>();

  /**
   * Returns null unless source is 1 or 2, and every caller treats null as a failed load. Each call
   * re-reads the last location and time zone into the fields, so a refresh uses the current
   * position.
   */
  private Request<?> createRequest(Response.Listener<ClipPage<Schedule>> successListener,
                               Response.ErrorListener errorListener)
  {
    ScheduleRequest request = null;
    if (source != 1 && source != 2) {
      Log.e(TAG, "Building request with no source");
    } else {
      location = Services.getLocationController().getLastLocation();
      timezone = AppUtils.getTimeZoneName();
      request = new ScheduleRequest(timezone, location, successListener, errorListener);
      // The largest page size puts all results in one page; only schedulesResult.clips is read and
      // no further page is requested.
      request.setPageSize(Integer.MAX_VALUE);
      if (source == 2 && query != null) {
        request.setQuery(query);
      }
    }
    return request;
  }

  /**
   * Called after each request callback. Search results are rebuilt at once. Location results are
   * held until both requests are finished, so favorites can be moved first in a single pass, and
   * they are appended without clearing because load has already emptied schedules.
   */
  private void applyResults()
  {
    if (source == 2) {
      schedules.clear();
      adapter.notifyDataSetChanged();
      // Removed before deciding, so showNoData adds it back only when the search came back empty
      // or failed.
      listView.removeHeaderView(noDataHeader);
      if (schedulesResult != null && schedulesResult.clips.size() > 0) {
        schedules.addAll(schedulesResult.clips);
        adapter.notifyDataSetChanged();
        listView.setRefreshEnabled(true);
      } else {
        showNoData();
      }
    } else if (initialized && favoritesInitialized) {
      listView.setRefreshEnabled(true);
      progressLayout.setVisibility(View.GONE);
      if (schedulesResult != null) {
        List<Schedule> result = schedulesResult.clips;
        if (result.size() > 0) {
          schedules.addAll(result);
          // Done before notifying the adapter, because getCount and getItemViewType depend on
          // whether selectedSchedule is still present.
          findSelectedSchedule();
          listView.addFooterView(dontSeeFooter);
          // A failed profile request still shows the schedules, only without favorites moved
          // first, and a toast reports it.
          if (favoriteNetworks != null) {
            networkNames.addAll(favoriteNetworks.favoriteNetworks);
            moveFavoritesFirst();
          } else {
            AppUtils.showShortToast(R.string.toast_favorite_network_load_failed);
          }
          adapter.notifyDataSetChanged();
        } else {
          showNoData();
        }
      } else {
        // The schedules request failed, so loaded is false and showNoData shows the unable-to-load
        // text.
        showNoData();
      }
    }
  }

  /**
   * Used when the location page goes out of view. Cancelling both requests keeps their callbacks
   * from filling the emptied list, and the cleared flags make the next load start over.
   */
  private void resetState()
  {
    initialized = false;
    loaded = false;
    schedulesResult = null;
    favoriteNetworks = null;
    if (schedulesRequest != null) {
      schedulesRequest.cancel();
      schedulesRequest = null;
    }
    if (favoritesRequest != null) {
      favoritesRequest.cancel();
      favoritesRequest = null;
    }
    listView.finishRefresh(true);
    listView.setRefreshEnabled(false);
    listView.removeHeaderView(noDataHeader);
    listView.removeFooterView(dontSeeFooter);
    progressLayout.setVisibility(View.GONE);
    schedules.clear();
    adapter.notifyDataSetChanged();
  }

  /**
   * Empty or null text clears the list without a request and without a no-data message. Other text
   * goes through load, which sends the request at once, because search mode does not wait for a
   * new location.
   */
  private void search(String newQuery)
  {
    if (newQuery == null || newQuery.isEmpty()) {
      source = 2;
      query = null;
      initialized = true;
      loaded = true;
      schedulesResult = null;
      favoriteNetworks = null;
      if (schedulesRequest != null) {
        schedulesRequest.cancel();
        schedulesRequest = null;
      }
      if (favoritesRequest != null) {
        favoritesRequest.cancel();
        favoritesRequest = null;
      }
      listView.completeRefresh();
      listView.setRefreshEnabled(false);
      listView.removeHeaderView(noDataHeader);
      listView.removeFooterView(dontSeeFooter);
      progressLayout.setVisibility(View.GONE);
      schedules.clear();
      adapter.notifyDataSetChanged();
    } else {
      load(2, newQuery);
    }
  }

  private void onChannelRequestClick(View v)
  {
    startActivity(new Intent(getActivity(), ChannelRequestActivity.class));
  }

  private void onSchedulesLoaded(ClipPage page)
  {
    // Clearing schedulesRequest marks that nothing is in flight, so a later load or refresh has
    // nothing to cancel.
    schedulesRequest = null;
    initialized = true;
    loaded = true;
    schedulesResult = page;
    applyResults();
  }

  private void onSchedulesError(VolleyError error)
  {
    // loaded stays false here, so if nothing is shown, showNoData picks the unable-to-load text
    // instead of the refresh prompt.
    Log.e(TAG, "Error getting schedules", error);
    schedulesRequest = null;
    initialized = true;
    schedulesResult = null;
    applyResults();
  }

  private void onFavoritesLoaded(Profile profile)
  {
    favoritesRequest = null;
    favoritesLoaded = true;
    favoritesInitialized = true;
    // Null favoriteNetworks is what tells applyResults that the profile request failed.
    favoriteNetworks = profile;
    applyResults();
  }

  private void onFavoritesError(VolleyError error)
  {
    Log.e(TAG, "Error loading favorite networks", error);
    favoritesRequest = null;
    favoritesInitialized = true;
    favoriteNetworks = null;
    applyResults();
  }

  /**
   * The list is disabled before the detail activity starts so a second tap cannot start it twice;
   * onResume enables it again. Header rows hold a String, so the cast throws and the list is
   * re-enabled.
   */
  private void onItemClick(AdapterView parent, View view, int position, long id)
  {
    try {
      listView.setEnabled(false);
      Schedule schedule = (Schedule) parent.getItemAtPosition(position);
      // createdClip is false, so when this page reloads, the tapped schedule shows under the
      // just-selected header.
      setSelectedSchedule(schedule, false);
      startActivity(Intents.selectSegmentIntent(schedule, timezone, location));
      requireActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
    } catch (ClassCastException e) {
      Log.e(TAG, "Tap on non-schedule", e);
      listView.setEnabled(true);
    }
  }

  /**
   * Section headers are not ScheduleItemView, so the cast fails for them and nothing happens.
   * Presses are ignored while the row's bookmark animation runs. Returning true in every case
   * consumes the long press.
   */
  private boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    try {
      ScheduleItemView itemView = (ScheduleItemView) view;
      if (!itemView.isAnimating()) {
        Schedule item = (Schedule) parent.getItemAtPosition(position);
        int status = Services.getBookmarkStore().addBookmark(item, timezone, location);
        // status 2 means the bookmark could not be created
        if (status == 2) {
          AppUtils.showShortToast(R.string.toast_create_bookmark_failed);
        } else {
          itemView.showBookmarkResult(status);
        }
      }
    } catch (ClassCastException e) {
      Log.e(TAG, "Long press on non-schedule");
    }
    return true;
  }

  /**
   * Stops a running bookmark animation when the list recycles a row, so it does not continue on
   * the row reused for another schedule.
   */
  private static void recycleItemView(View view)
  {
    if (view instanceof ScheduleItemView) {
      ((ScheduleItemView) view).cancelAnimation();
    }
  }

  /**
   * All earlier results and in-flight requests are dropped first, so a late response from an
   * earlier load cannot land in this one. Location mode empties the list and shows the spinner,
   * then waits for the location controller before building the request; search mode builds it at
   * once from the last known location.
   */
  private void load(int newSource, String newQuery)
  {
    Response.Listener<ClipPage<Schedule>> successListener = this::onSchedulesLoaded;
    Response.ErrorListener errorListener = this::onSchedulesError;
    source = newSource;
    query = newQuery;
    schedulesResult = null;
    favoriteNetworks = null;

    initialized = false;
    loaded = false;

    if (schedulesRequest != null) {
      schedulesRequest.cancel();
      schedulesRequest = null;
    }
    if (favoritesRequest != null) {
      favoritesRequest.cancel();
      favoritesRequest = null;
    }

    // Pull-to-refresh stays off until applyResults or showNoData enables it again.
    listView.setRefreshEnabled(false);
    if (source == 1) {
      schedules.clear();
      adapter.notifyDataSetChanged();
      progressLayout.setVisibility(View.VISIBLE);
      listView.removeHeaderView(noDataHeader);
      listView.removeFooterView(dontSeeFooter);
      Services.getLocationController().requestLocation(() -> initializeSchedules(successListener, errorListener));
    } else {
      schedulesRequest = createRequest(successListener, errorListener);
      if (schedulesRequest != null) {
        startRequest(schedulesRequest);
      } else {
        Log.wtf(TAG, "Ignoring initialize, no data");
        schedules.clear();
        adapter.notifyDataSetChanged();
        listView.removeHeaderView(noDataHeader);
        listView.removeFooterView(dontSeeFooter);
        showNoData();
      }
    }
  }

  /**
   * Runs once the location controller calls back. It sends the schedules request and the
   * favorite-network profile request side by side, and resets the favorite flags and names so they
   * track the pair just started.
   */
  private void initializeSchedules(Response.Listener<ClipPage<Schedule>> successListener,
                                   Response.ErrorListener errorListener)
  {
    schedulesRequest = createRequest(successListener, errorListener);
    if (schedulesRequest != null) {
      startRequest(schedulesRequest);
      favoritesInitialized = false;
      favoritesLoaded = false;
      networkNames.clear();
      favoritesRequest = new CurrentProfileRequest(this::onFavoritesLoaded,
          this::onFavoritesError, (BaseActivity) getActivity());
      startRequest(favoritesRequest);
    } else {
      Log.wtf(TAG, "Ignoring initialize, no data");
      showNoData();
    }
  }

  /**
   * A request that succeeded with no rows gets the refresh prompt; a failed one gets the
   * unable-to-load text. Refresh is enabled so the user can pull to retry.
   */
  private void showNoData()
  {
    messageText.setText(loaded ? R.string.alert_refresh_shows : R.string.alert_unable_to_load);
    // The header is added only while fewer than two header views exist, so repeated calls do not
    // add noDataHeader twice.
    if (listView.getHeaderViewsCount() < 2) {
      listView.addHeaderView(noDataHeader, null, false);
    }
    listView.setRefreshEnabled(true);
  }

  /**
   * Static so that it can be called without an instance before this fragment reloads; createdClip
   * chooses the label of the section that shows the schedule.
   */
  public static void setSelectedSchedule(Schedule newSchedule, boolean createdClip)
  {
    selectedSchedule = newSchedule;
    justClipped = createdClip;
  }

  /**
   * Moves the schedules on favorite networks to the front of the list, keeping their order,
   * and counts them.
   */
  private void moveFavoritesFirst()
  {
    int count = schedules.size();
    int networkCount = networkNames.size();

    // Reset even when nothing is moved, so an empty list or an empty set of favorite networks
    // leaves it 0.
    favoriteCount = 0;
    if (count > 0 && networkCount > 0) {
      int targetIx = 0;
      // Stable in-place partition: targetIx is where the next favorite goes. Inserting there
      // shifts the read element one place right, so it is removed at readIx + 1. Example: [A, B,
      // C] with only C a favorite: at readIx 2, C is inserted at 0, giving [C, A, B, C], then
      // index 3 is removed, leaving [C, A, B] and favoriteCount 1.
      for (int readIx = 0; readIx < count; ++readIx) {
        Schedule schedule = schedules.get(readIx);
        int j;
        for (j = 0; j < networkCount; ++j) {
          String name = networkNames.get(j);
          if (String.valueOf(schedule.station.id).equals(name)) {
            ++favoriteCount;
            break;
          }
        }
        // j is below networkCount only when the inner loop broke on a match.
        if (j != networkCount) {
          schedules.add(targetIx, schedule);
          schedules.remove(readIx + 1);
          ++targetIx;
        }
      }
    }
  }

  /**
   * Swaps the static selectedSchedule for the object of the same id in the new list, so the
   * adapter shows current data. If no row matches, it becomes null and the just-selected section
   * disappears.
   */
  private void findSelectedSchedule()
  {
    if (selectedSchedule != null) {
      int selectedId = selectedSchedule.id;
      selectedSchedule = null;
      int size = schedules.size();
      for (int i = 0; i < size; i++) {
        Schedule current = schedules.get(i);
        if (selectedId == current.id) {
          selectedSchedule = current;
          break;
        }
      }
    }
  }

  /**
   * Returns the live list, so callers see later changes to it.
   */
  public ArrayList<String> getNetworkNames()
  {
    return networkNames;
  }

  /**
   * One entry per schedule in list order, so a station appears as often as it has schedules.
   */
  public ArrayList<Network> getNetworks()
  {
    final ArrayList<Network> networks = new ArrayList<>();
    for (int i = 0, n = schedules.size(); i < n; ++i) {
      networks.add(schedules.get(i).station);
    }
    return networks;
  }

  /**
   * Only location mode reacts here. Becoming visible loads if already resumed; onResume covers the
   * other order. Becoming hidden cancels requests, empties the list and disconnects location, so
   * each return to the page loads fresh data.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    if (source == 1) {
      if (isVisibleToUser) {
        if (resumed) {
          showIntroOrLoad();
        }
      } else {
        resetState();
        Services.getLocationController().disconnect(getActivity());
      }
    }
  }

  public void scrollToTop()
  {
    listView.setSelection(0);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The favorite flags go under the _2 keys. favoriteCount and selectedSchedule are not stored;
    // restore recomputes favoriteCount through moveFavoritesFirst.
    outState.putInt("source", source);
    outState.putString("query", query);
    outState.putParcelable("location", location);
    outState.putString("timezone", timezone);
    outState.putParcelableArrayList("schedules", schedules);
    outState.putBoolean("loaded", loaded);
    outState.putBoolean("loaded_2", favoritesLoaded);
    outState.putBoolean("initialized", initialized);
    outState.putBoolean("initialized_2", favoritesInitialized);
    outState.putStringArrayList("networks", networkNames);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    resumed = true;
    // Re-enables the list that onItemClick disabled before opening the detail screen.
    listView.setEnabled(true);
    if (source == 1) {
      if (getUserVisibleHint()) {
        showIntroOrLoad();
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    resumed = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    progressFooter = (FrameLayout) View.inflate(getActivity(), R.layout.list_item_progress, null);
    // The header is added before setAdapter and removed right after it, so the list wraps the
    // adapter in one that supports headers and noDataHeader can be added again later.
    listView.addCustomHeaderView(noDataHeader, null, false);
    listView.setAdapter(adapter);
    listView.removeHeaderView(noDataHeader);
    listView.setRefreshEnabled(false);
    listView.setOnRefreshRequestListener(new RefreshListener());
    listView.setOnItemClickListener(this::onItemClick);
    listView.setOnItemLongClickListener(this::onItemLongClick);
    listView.setRecyclerListener(ScheduleListFragment::recycleItemView);
    dontSeeFooter.setOnClickListener(this::onChannelRequestClick);

    // The list is rebuilt from the Bundle only if the last load had fully finished. An unfinished
    // search is run again, and an unfinished location load is left to onResume or
    // setUserVisibleHint.
    if (savedInstanceState != null) {
      Log.i(TAG, "Loading from saved state");
      source = savedInstanceState.getInt("source");
      query = savedInstanceState.getString("query");
      location = savedInstanceState.getParcelable("location");
      timezone = savedInstanceState.getString("timezone");
      loaded = savedInstanceState.getBoolean("loaded");
      favoritesLoaded = savedInstanceState.getBoolean("loaded_2");
      initialized = savedInstanceState.getBoolean("initialized");
      favoritesInitialized = savedInstanceState.getBoolean("initialized_2");
      networkNames.addAll(savedInstanceState.getStringArrayList("networks"));
      if (initialized && favoritesInitialized) {
        ArrayList<Schedule> savedSchedules = savedInstanceState.getParcelableArrayList("schedules");
        if (!savedSchedules.isEmpty()) {
          schedules.addAll(savedSchedules);
          // The saved list is already in order, and the stable partition leaves it unchanged; the
          // call is what restores favoriteCount.
          moveFavoritesFirst();
          adapter.notifyDataSetChanged();
          listView.setRefreshEnabled(true);
          if (source != 2) {
            listView.addFooterView(dontSeeFooter);
          }
        } else {
          // An empty search query shows no message, as search(null) does.
          if (source != 2 || !TextUtils.isEmpty(query)) {
            showNoData();
          }
        }
      } else if (source == 2) {
        search(query);
      }
    } else {
      // Source 0 means a new fragment that takes its mode and query from its arguments. Any other
      // value means the fields were kept while only the view was recreated, so only the no-data
      // header or refresh state is set again.
      switch (source) {
        case 0:
          Bundle args = getArguments();
          if (args != null) {
            source = args.getInt("source");
            query = args.getString("query");
          }
          break;
        default:
          if (initialized) {
            if (schedules.isEmpty()) {
              if (source != 2 || !TextUtils.isEmpty(query)) {
                showNoData();
              }
            } else {
              listView.setRefreshEnabled(true);
            }
          }
          break;
      }
    }
  }

  public void showIntroOrLoad()
  {
    // Until the clip_overlay preference is set, the intro dialog is shown instead of loading.
    // Dismissing it sets the preference and calls back here, which then loads.
    if (!PrefsStore.getBoolean("clip_overlay", false)) {

      if (!introShowing) {
        introShowing = true;
        DialogBuilder builder = new DialogBuilder(getActivity())
            .setIconResource(R.drawable.image_clip_intro)
            .setMessageResource(R.string.alert_create_clip)
            .setOnDismissListener(this::onIntroDismissed);

          builder.setPositiveButton(R.string.button_got_it, v -> onIntroButtonClick(builder, v))
            .show();
      }
    } else {
      load(1, null);
    }
  }

  private void onIntroDismissed(DialogInterface dialog)
  {
    PrefsStore.putBoolean("clip_overlay", true);
    introShowing = false;
    showIntroOrLoad();
  }

  /**
   * Only dismisses the dialog; onIntroDismissed, set as the dismiss listener, does the rest.
   */
  private static void onIntroButtonClick(DialogBuilder builder, View view)
  {
    builder.dismiss();
  }

  /**
   * Triggers a search. A timer is used so the search isn't started with every keystroke;
   * the interval in milliseconds is read from an integer resource. An empty text clears
   * the results right away.
   */
  public void onSearchTextChanged(String newText)
  {
    // Removing the pending search first means only the last text typed within the delay runs.
    // Typing a and then b quickly posts a search for a, then replaces it with one for ab. The
    // single runnable is reused, so its query field holds the latest text.
    handler.removeCallbacks(searchRunnable);
    searchRunnable.query = newText;
    if (TextUtils.isEmpty(newText)) {
      ScheduleListFragment.this.search(null);
    } else {
      handler.postDelayed(searchRunnable, searchDelayMillis);
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Bound to the main looper, so the delayed search runs on the UI thread, where it touches the
    // list.
    handler = new Handler(Looper.getMainLooper());
    searchRunnable = new SearchRunnable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
    listView = view.findViewById(android.R.id.list);
    noDataHeader = (FrameLayout) inflater.inflate(R.layout.list_header_no_data_dark,
        listView, false);
    messageText = noDataHeader.findViewById(R.id.text_try_again);
    progressLayout = view.findViewById(R.id.layout_progress);
    dontSeeFooter = (TextView) inflater.inflate(R.layout.list_footer_dont_see_show,
        listView, false);
    return view;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Drops a pending search so it cannot run against the destroyed view.
    handler.removeCallbacks(searchRunnable);
  }

  /**
   * View types: 0 "just selected" header, 1 selected schedule, 2 favorites header,
   * 3 schedule on a favorite network, 4 "right now" header, 5 other schedule.
   */
  private class ScheduleAdapter extends BaseAdapter
  {
    /**
     * In location mode with a selection or favorites, header rows are added: 2 for the
     * just-selected header and the selected row, 1 for the favorites header, and 1 for the
     * right-now header when some schedules are not favorites. Example: 5 schedules, a selection
     * and favoriteCount 2 give 5 + 1 + 2 + 1 = 9 rows.
     */
    @Override
    public int getCount()
    {
      int scheduleCount = schedules.size();
      if (scheduleCount > 0 && source == 1) {
        if (selectedSchedule != null || favoriteCount > 0) {
          if (favoriteCount < scheduleCount) {
            ++scheduleCount;
          }
          if (selectedSchedule != null) {
            scheduleCount += 2;
          }
          if (favoriteCount > 0) {
            ++scheduleCount;
          }
        }
      }
      return scheduleCount;
    }

    @Override
    public Object getItem(int position)
    {
      // Maps a position back to a schedule by subtracting the rows above it. In the 9-row example,
      // positions 3 and 4 are favorites that map to schedules 0 and 1, position 5 is the right-now
      // header, and positions 6 to 8 use offset 3 + 1 = 4 to reach schedules 2 to 4.
      Object item;
      int viewType = getItemViewType(position);
      switch (viewType) {
        case 0:
          item = justClipped ? getString(R.string.label_schedule_just_clipped) :
              getString(R.string.label_schedule_just_selected);
          break;
        case 1:
          item = selectedSchedule;
          break;
        case 2:
          item = getString(R.string.label_schedule_favorites);
          break;
        case 3:
          item = selectedSchedule != null ? schedules.get(position - 3) :
              schedules.get(position - 1);
          break;
        case 4:
          item = getString(R.string.label_schedule_right_now);
          break;
        default:
          int totalCount = getCount();
          // Only the default branch checks bounds, because the other types come from fixed header
          // positions.
          if (position < 0 || position >= totalCount) {
            Log.e(TAG, "Bad position in getItem");
            item = null;
          } else {
            int offset = 0;
            if (source == 1
                && (selectedSchedule != null || favoriteCount > 0)) {
              offset = selectedSchedule != null ? 3 : 1;
              if (favoriteCount > 0) {
                ++offset;
              }
            }
            item = schedules.get(position - offset);
          }
          break;
      }
      return item;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      return 6;
    }

    /**
     * With a selection but no favorites, position 2 is the right-now header. With favorites, the
     * favorites header sits at offset, which is 0, or 2 after the selected pair, and the right-now
     * header at favoriteCount + offset + 1. Search mode returns 5 for every row.
     */
    @Override
    public int getItemViewType(int position)
    {
      int viewType = 5;
      if (source == 1) {
        if (selectedSchedule != null) {
          if (position == 0) {
            viewType = 0;
          } else if (position == 1) {
            viewType = 1;
          }
        }
        if (favoriteCount > 0) {
          int offset = 0;
          if (selectedSchedule != null) {
            offset = 2;
          }
          if (position == offset) {
            viewType = 2;
          } else if (position == favoriteCount + offset + 1) {
            viewType = 4;
          } else {
            if (position > offset && position <= offset + favoriteCount) {
              viewType = 3;
            }
          }
        } else {
          if (selectedSchedule != null && position == 2) {
            viewType = 4;
          }
        }
      }
      return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Header types 0, 2 and 4 get a SectionHeaderView with the label from getItem; all other
      // types get a ScheduleItemView. convertView is checked by class before reuse, and a new view
      // is built when it does not match.
      int type = getItemViewType(position);
      if (type == 0 ||
          type == 2 ||
          type == 4) {
        SectionHeaderView view = convertView instanceof SectionHeaderView ?
            (SectionHeaderView) convertView : new SectionHeaderView(parent.getContext());
        view.setText((String) getItem(position));
        convertView = view;
      } else {
        ScheduleItemView view = convertView instanceof ScheduleItemView ?
            (ScheduleItemView) convertView : new ScheduleItemView(parent.getContext());
        view.setSchedule((Schedule) getItem(position));
        convertView = view;
      }
      return convertView;
    }
  }

  /**
   * One instance, reused by onSearchTextChanged, which overwrites query before each post.
   */
  private class SearchRunnable implements Runnable
  {
    public String query;

    @Override
    public void run()
    {
      search(query);
    }
  }

  /**
   * Handles pull-to-refresh with its own callbacks, so refresh results go through tryFinish
   * instead of applyResults. Unlike load, it keeps the old rows on screen until both requests are
   * done.
   */
  private class RefreshListener implements RefreshingListView.OnRefreshRequestListener
  {
    private boolean schedulesDone = false;
    private boolean favoritesDone = false;

    /**
     * If the schedules request failed, the previous rows stay; when they came from a successful
     * load, the footer removed in onRefresh is put back and a toast reports the failure. Favorite
     * names are replaced only when the profile arrived.
     */
    private void tryFinish()
    {
      if (schedulesDone && favoritesDone) {
        if (favoriteNetworks != null) {
          networkNames.clear();
          networkNames.addAll(favoriteNetworks.favoriteNetworks);
        }
        if (schedulesResult != null) {
          if (schedulesResult.clips.size() > 0) {
            schedules.clear();
            schedules.addAll(schedulesResult.clips);
            listView.removeHeaderView(noDataHeader);
            // Selection, favorites and the footer apply only in location mode; search results are
            // shown in the order returned.
            if (source == 1) {
              findSelectedSchedule();
              if (favoriteNetworks != null) {
                moveFavoritesFirst();
              } else {
                AppUtils.showShortToast(R.string.toast_favorite_network_load_failed);
              }
              listView.addFooterView(dontSeeFooter);
            }
            adapter.notifyDataSetChanged();
          } else {
            schedules.clear();
            adapter.notifyDataSetChanged();
            showNoData();
          }
        } else {
          if (loaded && schedules.size() > 0) {
            listView.addFooterView(dontSeeFooter);
            AppUtils.showShortToast(R.string.toast_load_shows_failed);
          }
        }
        listView.completeRefresh();
      }
    }

    private void onSchedulesLoaded(ClipPage page)
    {
      schedulesRequest = null;
      loaded = true;
      schedulesDone = true;
      schedulesResult = page;
      tryFinish();
    }

    private void onSchedulesError(VolleyError error)
    {
      Log.e(TAG, "Error getting schedules", error);
      schedulesRequest = null;
      schedulesDone = true;
      tryFinish();
    }

    private void onFavoritesLoaded(Profile profile)
    {
      favoritesRequest = null;
      favoritesLoaded = true;
      favoritesDone = true;
      favoriteNetworks = profile;
      tryFinish();
    }

    private void onFavoritesError(VolleyError error)
    {
      Log.e(TAG, "Error refreshing favorite networks", error);
      favoritesRequest = null;
      favoritesDone = true;
      tryFinish();
    }

    @Override
    public void onRefresh()
    {
      // Search mode sends no profile request, so favoritesDone is set at once and tryFinish waits
      // only for the schedules result.
      schedulesDone = false;
      favoritesDone = false;
      schedulesResult = null;
      favoriteNetworks = null;
      if (schedulesRequest != null) {
        schedulesRequest.cancel();
        schedulesRequest = null;
      }
      if (favoritesRequest != null) {
        favoritesRequest.cancel();
        favoritesRequest = null;
      }
      listView.removeFooterView(progressFooter);
      listView.removeFooterView(dontSeeFooter);
      Response.Listener<ClipPage<Schedule>> successListener = this::onSchedulesLoaded;
      Response.ErrorListener errorListener = this::onSchedulesError;
      schedulesRequest = createRequest(successListener, errorListener);
      if (schedulesRequest != null) {
        startRequest(schedulesRequest);
        if (source == 1) {
          favoritesRequest = new CurrentProfileRequest(this::onFavoritesLoaded,
              this::onFavoritesError, (BaseActivity) getActivity());
          startRequest(favoritesRequest);
        } else {
          favoritesDone = true;
        }
      } else {
        // With no request to wait for, tryFinish never runs for this refresh, so the spinner is
        // stopped here.
        Log.wtf(TAG, "Ignoring refresh, no data");
        listView.completeRefresh();
        AppUtils.showShortToast(R.string.toast_load_shows_failed);
      }
    }
  }
}
