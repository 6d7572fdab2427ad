/*
 * Shows a pageable list of profiles from one of several sources: following (1), followers (2),
 * contact-based friend finding (3), and name or email search (4 and 5). loadSource and
 * createRequest fetch the first page, and the adapter calls loadNextPage as rows near the end. The
 * contacts path reads device e-mail addresses through a CursorLoader, asking for READ_CONTACTS
 * first when needed, then sends a FindFriendsRequest. Every path writes to the shared profiles
 * list, profileCount, nextUrl, currentRequest and the initialized/loaded flags. Those flags are
 * saved in onSaveInstanceState and read back in onViewCreated, which expects the views from
 * onCreateView and the integers from onAttach.
 */
package tv.obdaria.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import api.request.ApiRequest;
import api.request.FindFriendsRequest;
import api.request.FollowersRequest;
import api.request.ProfileFollowingRequest;
import api.request.ProfilePageByUrlRequest;
import api.request.ProfileRequest;

import app.clip.AttrIds;
import app.clip.Intents;
import app.clip.Services;

import broadcast.Broadcaster;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import host.BaseActivity;

import model.Profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import result.ClipPage;
import result.ProfileResult;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;

import app.clip.ui.ProfileItemView;

import app.api.AppUtils;

import java.net.URL;
import java.util.ArrayList;

public final class ProfileListFragment extends BaseListFragment {
  /**
   * Permission request codes tell onRequestPermissionsResult which path to resume: 12 the first
   * contacts load, 13 a reload that clears the list, 14 a reload that keeps the current list
   * visible.
   */
  private static final int REQUEST_CONTACTS = 12;
  private static final int REQUEST_CONTACTS_RELOAD = 13;
  private static final int REQUEST_CONTACTS_RELOAD_KEEP = 14;
  private static final String LOG_TAG = AppUtils.buildLogTag(ProfileListFragment.class);
  private FrameLayout headerView;
  private RefreshingListView listView;
  private FrameLayout progressView;
  private FrameLayout footerProgressView;
  private TextView emptyText;
  private TextView facebookFooter;
  private TextView twitterFooter;

  /**
   * Time of the last failed or rejected page load; loadNextPage waits until retryMillis have
   * passed since it, and 0 lets the next page load at once.
   */
  private long lastLoadTime = 0;
  private long retryMillis;
  private int pageSize;
  /**
   * How many rows from the end of the list a bound row must be to trigger loadNextPage.
   */
  private int loadThreshold;
  private int searchDelayMillis;
  /**
   * Read from the layout attribute in onInflate; when false the retry drawables are stripped from
   * the empty-state text.
   */
  private boolean showRetry = true;
  private boolean followVisible = true;
  /**
   * initialized becomes true once a first load has finished, failed or been skipped; loaded
   * becomes true only on success, so showEmptyState and the refresh-error paths can tell a failed
   * first load from a later one.
   */
  private boolean initialized = false;
  private boolean loaded = false;
  /**
   * True while a READ_CONTACTS request is pending, so a second rationale dialog is not shown; it
   * is saved and restored with the instance state.
   */
  private boolean processing = false;
  /**
   * 0 means nothing has been set up yet, which onViewCreated uses to decide whether to read the
   * fragment arguments.
   */
  private int source = 0;
  private int id = 0;
  /**
   * Total reported to countListener; for paged sources it is the server's count, not the number of
   * rows held in profiles.
   */
  private int profileCount = 0;
  /**
   * Status codes taken from a ProfileResult; only 2 (login footer and a code notification) and 8
   * (retry footer) are acted on.
   */
  private int facebookCode;
  private int twitterCode;
  private String query;
  /**
   * token and secret drive the Twitter footer and extraToken the Facebook footer; all three are
   * passed to FindFriendsRequest and reset by loadSource.
   */
  private String token;
  private String secret;
  private String extraToken;
  /**
   * Next page location from the last page result; null stops loadNextPage.
   */
  private URL nextUrl;
  private ApiRequest<?> currentRequest;
  private final ArrayList<Profile> profiles = new ArrayList<>();
  private final ProfileAdapter adapter = new ProfileAdapter();
  private final FollowClickListener followClickListener = new FollowClickListener();
  private CountListener countListener = null;
  private SourceListener sourceListener = null;
  private ProfileClickListener profileClickListener = null;
  private EmailLoaderCallbacks emailLoader;
  private Handler handler;
  private SearchRunnable searchRunnable;
  private Profile.ProfileChangeListener profileChangeListener;

  /**
   * Appends login or retry footers for each service and returns whether any is needed, which
   * callers use to skip the empty state. A service needs a login footer when its token is empty or
   * its code is 2, and a retry footer when its code is 8. For example, an empty extraToken with
   * twitterCode 8 gives a Facebook login footer and a Twitter retry footer. Both footer views are
   * inflated once and reused.
   */
  private boolean updateFooters() {
    boolean doFacebookLogin = TextUtils.isEmpty(extraToken) || facebookCode == 2;
    boolean doFacebookRetry = facebookCode == 8;
    boolean doTwitterLogin = TextUtils.isEmpty(token) || twitterCode == 2;
    boolean doTwitterRetry = twitterCode == 8;
    boolean showFooters = doFacebookLogin || doFacebookRetry || doTwitterLogin || doTwitterRetry;
    if (showFooters) {
      listView.removeHeaderView(headerView);
      if (facebookFooter == null) {
        facebookFooter =
            (TextView) View.inflate(
                getActivity(), R.layout.list_footer_profile_list, null);
      }
      if (twitterFooter == null) {
        twitterFooter =
            (TextView) View.inflate(
                getActivity(), R.layout.list_footer_profile_list, null);
      }
      if (doFacebookLogin) {
        facebookFooter.setText(R.string.button_login_facebook);
        facebookFooter.setOnClickListener(this::onFacebookLoginClicked);
        listView.addFooterView(facebookFooter);
      } else if (doFacebookRetry) {
        facebookFooter.setText(R.string.alert_load_people_facebook_failed);
        facebookFooter.setOnClickListener(this::onFacebookRetryClicked);
        listView.addFooterView(facebookFooter);
      }
      if (doTwitterLogin) {
        twitterFooter.setText(R.string.button_login_twitter);
        twitterFooter.setOnClickListener(this::onTwitterLoginClicked);
        listView.addFooterView(twitterFooter);
      } else if (doTwitterRetry) {
        twitterFooter.setText(R.string.alert_load_people_twitter_failed);
        twitterFooter.setOnClickListener(this::onTwitterRetryClicked);
        listView.addFooterView(twitterFooter);
      }
    }
    return showFooters;
  }

  /**
   * Maps the current source to a first-page request: 1 and 2 fetch by id, while 4 and 5 use
   * ProfileRequest with the query. Source 3 and any other value return null, and callers then show
   * the empty state or a toast.
   */
  private ApiRequest<?> createRequest(
      Response.Listener<ClipPage<Profile>> success,
      Response.ErrorListener error) {
    ApiRequest<?> request = null;
    if (source == 1) {
      request = new ProfileFollowingRequest(id, success, error, (BaseActivity) getActivity());
    } else if (source == 2) {
      request = new FollowersRequest(id, success, error, (BaseActivity) getActivity());
    } else if (source == 4 || source == 5) {
      ProfileRequest req = new ProfileRequest(success, error, (BaseActivity) getActivity());
      if (query != null) {
        req.setQuery(query);
      } else {
        Log.e(LOG_TAG, "Building request with no query");
      }
      request = req;
    } else {
      Log.e(LOG_TAG, "Building request with no source");
    }
    if (request != null) {
      request.setPageSize(pageSize);
    }
    return request;
  }

  /**
   * When Android wants a rationale, a dialog explains it first: OK asks for the permission and
   * cancel carries on without contacts. Otherwise the permission is requested directly. The reload
   * and keep flags are encoded in the request code so the result resumes the same path.
   */
  private void requestContactsPermission(boolean reload, boolean keep) {
    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
      if (!processing) {
        Log.i(LOG_TAG, "Explain contacts");
        new AlertDialog.Builder(getActivity()).setMessage(R.string.alert_permission_contacts)
            .setPositiveButton(android.R.string.ok, (dialog, which) ->
                onContactsPermissionExplained(reload, keep, dialog, which))
            .setOnCancelListener(dialog ->
                onContactsPermissionExplanationCancelled(reload, keep, dialog)).show();
      }
    } else {
      Log.i(LOG_TAG, "Request contact permission");
      processing = true;
      requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS },
          reload ? (keep ? REQUEST_CONTACTS_RELOAD_KEEP : REQUEST_CONTACTS_RELOAD) :
              REQUEST_CONTACTS);
    }
  }

  /**
   * An empty query puts the fragment into an idle search state. It cancels any request, clears
   * rows, footers and count, and sets initialized and loaded so no empty-state header appears. A
   * non-empty query goes through loadSource with id 0.
   */
  private void search(String q, int searchSource) {
    if (TextUtils.isEmpty(q)) {
      source = searchSource;
      query = null;
      initialized = true;
      loaded = true;
      lastLoadTime = 0;
      if (currentRequest != null) {
        currentRequest.cancel();
        listView.removeFooterView(footerProgressView);
      }
      listView.setRefreshEnabled(false);
      listView.removeHeaderView(headerView);
      listView.removeFooterView(facebookFooter);
      listView.removeFooterView(twitterFooter);
      progressView.setVisibility(View.GONE);
      nextUrl = null;
      profileCount = 0;
      notifyCountChanged();
      profiles.clear();
      adapter.notifyDataSetChanged();
    } else {
      loadSource(searchSource, 0, q);
    }
  }

  private boolean isSearchSource() {
    return source == 4 || source == 5;
  }

  private void onFacebookLoginClicked(
      View view) {
    // Asks the host to switch to source 1; the Twitter login handler does the same with 2.
    sourceListener.onSourceChanged(1);
  }

  private void onFacebookRetryClicked(
      View view) {
    // Both retry handlers reload with the stored credentials, clearing the list and skipping the
    // contacts read.
    reloadContactProfiles(token, secret, extraToken, false, true);
  }

  private void onTwitterLoginClicked(
      View view) {
    sourceListener.onSourceChanged(2);
  }

  private void onTwitterRetryClicked(
      View view) {
    reloadContactProfiles(token, secret, extraToken, false, true);
  }

  private void onContactsPermissionExplained(
      boolean reload, boolean reloadKeepList, DialogInterface dialog, int id) {
    // Sets processing before asking, mirroring the direct request in requestContactsPermission.
    processing = true;
    requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS },
        reload ? (reloadKeepList ? REQUEST_CONTACTS_RELOAD_KEEP : REQUEST_CONTACTS_RELOAD) :
            REQUEST_CONTACTS);
  }

  private void onContactsPermissionExplanationCancelled(
      boolean reload, boolean reloadKeepList, DialogInterface dialog) {
    // Dismissing the explanation continues the same load or reload with loadContacts false, so
    // only the stored tokens are used.
    Log.i(LOG_TAG, "Explanation failed");
    if (reload) {
      reloadContactProfiles(token, secret, extraToken, reloadKeepList, false);
    } else {
      loadContactProfiles(token, secret, extraToken, false);
    }
  }

  /**
   * Handles the first contacts-based result. Codes of 2 are passed on through notifySourceChanged,
   * and profileCount is the list size because this result is not paged. With rows, the footers go
   * below them. With no rows, footers alone are enough to enable pull-to-refresh, and only when
   * neither exists is the empty state shown.
   */
  private void onInitialProfilesLoaded(
      ProfileResult result) {
    currentRequest = null;
    initialized = true;
    loaded = true;
    facebookCode = result.facebookCode;
    twitterCode = result.twitterCode;
    if (facebookCode == 2) {
      notifySourceChanged(1);
    }
    if (twitterCode == 2) {
      notifySourceChanged(2);
    }
    progressView.setVisibility(View.GONE);
    profileCount = result.profiles.size();
    notifyCountChanged();
    if (profileCount > 0) {
      profiles.addAll(result.profiles);
      adapter.notifyDataSetChanged();
      listView.setRefreshEnabled(true);
      updateFooters();
    } else if (updateFooters()) {
      listView.setRefreshEnabled(true);
    } else {
      showEmptyState();
    }
  }

  private void onInitialProfilesError(
      VolleyError error) {
    // loaded stays false, so showEmptyState picks the generic "unable to load" text.
    Log.e(LOG_TAG, "Error getting profiles", error);
    initialized = true;
    currentRequest = null;
    progressView.setVisibility(View.GONE);
    showEmptyState();
  }

  private void loadInitialProfilesForEmails(
      Response.Listener<ProfileResult> success,
      Response.ErrorListener error, ArrayList<String> emails) {
    // With no credentials and no e-mails there is nothing to ask the server for; the load counts
    // as done and updateFooters shows both login footers.
    if (TextUtils.isEmpty(token) && TextUtils.isEmpty(secret) && TextUtils.isEmpty(extraToken) &&
        emails.isEmpty()) {
      initialized = true;
      loaded = true;
      progressView.setVisibility(View.GONE);
      updateFooters();
    } else {
      currentRequest = new FindFriendsRequest(extraToken, token, secret, emails, success, error,
          (BaseActivity) getActivity());
      startRequest(currentRequest);
    }
  }

  /**
   * Appends a page fetched through nextUrl. lastLoadTime goes back to 0 so the following page can
   * load without delay.
   */
  private void onNextPageLoaded(ClipPage<Profile> result) {
    currentRequest = null;
    listView.removeFooterView(footerProgressView);
    lastLoadTime = 0;
    nextUrl = result.pageInfo.nextUrl;
    // When the total grew since the last page, skip the entries that are already shown
    int offset = 0;
    // Example: 40 shown, pageSize 20, server count now 43 gives offset 3, so the first 3 rows,
    // taken to be already shown, are skipped and profileCount becomes 43. If the count jumped to
    // 70, the offset of 30 is over pageSize, so the whole page is skipped and profileCount grows
    // by the page size.
    if (result.pageInfo.count > profileCount) {
      offset = result.pageInfo.count - profileCount;
      if (offset <= pageSize) {
        profileCount = result.pageInfo.count;
      } else {
        offset = result.clips.size();
        profileCount += offset;
      }
    }
    profiles.addAll(result.clips.subList(offset, result.clips.size()));
    adapter.notifyDataSetChanged();
    notifyCountChanged();
  }

  private void onNextPageError(VolleyError error) {
    Log.e(LOG_TAG, "Error getting profiles", error);
    currentRequest = null;
    listView.removeFooterView(footerProgressView);
    // Stamping the failure time makes loadNextPage, which getView calls again on scroll, wait
    // retryMillis before retrying.
    lastLoadTime = System.currentTimeMillis();
    AppUtils.showShortToast(R.string.toast_load_profiles_failed);
  }

  /**
   * Handles the first page from loadSource. Search sources kept their old rows during loading, so
   * they are cleared only now, just before the new rows arrive. For other sources the progress
   * view is hidden instead.
   */
  private void onRefreshLoaded(ClipPage<Profile> result) {
    currentRequest = null;
    initialized = true;
    loaded = true;
    nextUrl = result.pageInfo.nextUrl;
    profileCount = result.pageInfo.count;
    notifyCountChanged();
    if (isSearchSource()) {
      profiles.clear();
      adapter.notifyDataSetChanged();
    } else {
      progressView.setVisibility(View.GONE);
    }
    if (result.clips.size() > 0) {
      profiles.addAll(result.clips);
      adapter.notifyDataSetChanged();
      listView.removeHeaderView(headerView);
      listView.setRefreshEnabled(true);
    } else {
      showEmptyState();
    }
  }

  private void onRefreshError(VolleyError error) {
    Log.e(LOG_TAG, "Error getting profiles", error);
    currentRequest = null;
    initialized = true;
    progressView.setVisibility(View.GONE);
    // A failed search drops the previous query's rows and count so stale results are not left
    // under the empty state.
    if (isSearchSource()) {
      profileCount = 0;
      notifyCountChanged();
      profiles.clear();
      adapter.notifyDataSetChanged();
    }
    showEmptyState();
  }

  private void onProfileItemClicked(AdapterView<?> parent, View view, int position, long id) {
    Profile profile = (Profile) parent.getItemAtPosition(position);
    // Falls back to opening the profile screen when the host has not registered a click listener.
    if (profileClickListener != null) {
      profileClickListener.onProfileClick(profile);
    } else {
      requireActivity().startActivity(Intents.profileIntent(profile));
    }
  }

  private void scrollToTop() {
    listView.setSelection(0);
  }

  /**
   * Handles a contacts reload: it ends the pull-to-refresh, replaces all rows and applies the same
   * footer/empty-state choice as the first load. Scrolling to the top is posted so it runs after
   * the list has taken the new data.
   */
  private void onRefreshResultsLoaded(ProfileResult result) {
    currentRequest = null;
    loaded = true;
    listView.completeRefresh();
    facebookCode = result.facebookCode;
    twitterCode = result.twitterCode;
    if (facebookCode == 2) {
      notifySourceChanged(1);
    }
    if (twitterCode == 2) {
      notifySourceChanged(2);
    }
    progressView.setVisibility(View.GONE);
    listView.removeHeaderView(headerView);
    profileCount = result.profiles.size();
    notifyCountChanged();
    profiles.clear();
    adapter.notifyDataSetChanged();
    if (profileCount > 0) {
      profiles.addAll(result.profiles);
      adapter.notifyDataSetChanged();
      listView.post(this::scrollToTop);
      listView.setRefreshEnabled(true);
      updateFooters();
    } else if (updateFooters()) {
      listView.setRefreshEnabled(true);
    } else {
      showEmptyState();
    }
  }

  private void onRefreshResultsError(VolleyError error) {
    Log.e(LOG_TAG, "Error getting profiles", error);
    currentRequest = null;
    progressView.setVisibility(View.GONE);
    listView.completeRefresh();
    // A failed reload keeps the current rows; the toast appears only if an earlier load succeeded.
    if (loaded) {
      AppUtils.showShortToast(R.string.toast_load_profiles_failed);
    }
  }

  private void loadRefreshForEmails(Response.Listener<ProfileResult> success,
      Response.ErrorListener error, ArrayList<String> emails) {
    // Same short-cut as loadInitialProfilesForEmails, but it also ends the pull-to-refresh
    // animation.
    if (TextUtils.isEmpty(token) && TextUtils.isEmpty(secret) && TextUtils.isEmpty(extraToken) &&
        emails.isEmpty()) {
      progressView.setVisibility(View.GONE);
      listView.completeRefresh();
      updateFooters();
    } else {
      currentRequest = new FindFriendsRequest(extraToken, token, secret, emails, success, error,
          (BaseActivity) getActivity());
      startRequest(currentRequest);
    }
  }

  public void searchByName(String nameQuery) {
    scheduleSearch(nameQuery, 4);
  }

  /**
   * Debounces searches through one shared runnable: each call cancels the pending one and
   * overwrites its arguments. Typing "a" then "ab" within searchDelayMillis runs only the "ab"
   * search. An empty query clears the list at once, with no delay.
   */
  private void scheduleSearch(String q, int searchSource) {
    handler.removeCallbacks(searchRunnable);
    searchRunnable.source = searchSource;
    searchRunnable.query = q;
    if (TextUtils.isEmpty(q)) {
      search(null, searchSource);
    } else {
      handler.postDelayed(searchRunnable, searchDelayMillis);
    }
  }

  /**
   * Runs only with a next page, no request in flight and the retry wait elapsed. Source 1 has its
   * own paged request, and sources 2, 4 and 5 fetch the URL directly. Any other source logs and
   * stamps lastLoadTime, so it backs off instead of retrying on every row bound.
   */
  private void loadNextPage() {
    if (nextUrl != null && currentRequest == null &&
        (System.currentTimeMillis() - lastLoadTime) > retryMillis) {
      listView.addFooterView(footerProgressView, null, false);
      Response.Listener<ClipPage<Profile>> success =
          p -> onNextPageLoaded(p);
      Response.ErrorListener error = e -> onNextPageError(e);
      if (source == 1) {
        currentRequest = new ProfileFollowingRequest(nextUrl, success, error);
      } else if (source == 2 || isSearchSource()) {
        currentRequest = new ProfilePageByUrlRequest(nextUrl, success, error);
      } else {
        Log.e(LOG_TAG, "Loading page with bad source " + source);
        listView.removeFooterView(footerProgressView);
        lastLoadTime = System.currentTimeMillis();
      }
      if (currentRequest != null) {
        startRequest(currentRequest);
      }
    }
  }

  /**
   * Switches to a server-paged source and fetches its first page; the stored credentials are
   * cleared. For non-search sources the rows, footers and header go at once and the progress view
   * shows. Search sources keep their rows until onRefreshLoaded replaces them, so results do not
   * flicker while typing.
   */
  private void loadSource(int sourceToLoad, int idToLoad, String searchQuery) {
    source = sourceToLoad;
    id = idToLoad;
    query = searchQuery;
    token = null;
    secret = null;
    extraToken = null;
    initialized = false;
    loaded = false;
    lastLoadTime = 0;
    if (currentRequest != null) {
      currentRequest.cancel();
      listView.removeFooterView(footerProgressView);
    }
    nextUrl = null;
    if (!isSearchSource()) {
      profileCount = 0;
      profiles.clear();
      adapter.notifyDataSetChanged();
      progressView.setVisibility(View.VISIBLE);
      listView.removeHeaderView(headerView);
      listView.removeFooterView(facebookFooter);
      listView.removeFooterView(twitterFooter);
    }
    listView.setRefreshEnabled(false);
    Response.Listener<ClipPage<Profile>> success =
        p -> onRefreshLoaded(p);
    Response.ErrorListener error = e -> onRefreshError(e);
    currentRequest = createRequest(success, error);
    if (currentRequest != null) {
      startRequest(currentRequest);
    } else {
      Log.e(LOG_TAG, "Ignoring initialize, no data");
      showEmptyState();
    }
  }

  /**
   * Reports a status code through onCodeChanged, not onSourceChanged; the argument is 1 for
   * Facebook and 2 for Twitter.
   */
  private void notifySourceChanged(int s) {
    if (sourceListener != null) {
      sourceListener.onCodeChanged(s);
    }
  }

  private void notifyCountChanged() {
    if (countListener != null) {
      countListener.onCountChanged(profileCount);
    }
  }

  /**
   * Picks the header text from loaded and source, e.g. source 1 with id equal to the signed-in
   * user's id gets the following-specific refresh text. The header is added only while the list
   * reports fewer than two header views. Refresh is enabled so the user can pull to retry.
   */
  private void showEmptyState() {
    int stateText = R.string.alert_unable_to_load;
    if (loaded) {
      int userId = Services.getUserSettings().getAccountInfo().userId;
      if (source == 1 && userId == id) {
        stateText = R.string.alert_refresh_following_profiles;
      } else {
        stateText = R.string.alert_refresh_profiles;
      }
    }
    emptyText.setText(stateText);
    if (listView.getHeaderViewsCount() < 2) {
      listView.addHeaderView(headerView, null, false);
    }
    listView.setRefreshEnabled(true);
  }

  @Override
  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    // Reads the first attribute of the styled set, defaulting to true when the layout leaves it
    // out.
    TypedArray a = activity.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_SHOW_DRAWABLES);
    showRetry = a.getBoolean(0, true);
    a.recycle();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // A denied or empty result still resumes the load, with loadContacts false so the server is
    // asked without e-mails.
    processing = false;
    boolean firstGranted = grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED;
    Log.i(LOG_TAG, firstGranted ? "Contacts permission granted on request" :
        "Contacts permission denied on request");
    if (requestCode == REQUEST_CONTACTS) {
      loadContactProfiles(token, secret, extraToken, firstGranted);
    } else if (requestCode == REQUEST_CONTACTS_RELOAD ||
        requestCode == REQUEST_CONTACTS_RELOAD_KEEP) {
      reloadContactProfiles(token, secret, extraToken,
          requestCode == REQUEST_CONTACTS_RELOAD_KEEP, firstGranted);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    // The keys written here must match those read in onViewCreated.
    outstate.putInt("source", source);
    outstate.putInt("id", id);
    outstate.putString("token", token);
    outstate.putString("secret", secret);
    outstate.putString("token_2", extraToken);
    outstate.putParcelableArrayList("profiles", profiles);
    outstate.putSerializable("url", nextUrl);
    outstate.putBoolean("initialized", initialized);
    outstate.putBoolean("loaded", loaded);
    outstate.putInt("code", facebookCode);
    outstate.putInt("code_2", twitterCode);
    outstate.putInt("count", profileCount);
    outstate.putString("query", query);
    outstate.putBoolean("processing", processing);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Adding headerView before setAdapter and removing it right after lets later addHeaderView
    // calls work once the adapter is set.
    listView.addCustomHeaderView(headerView, null, false);
    listView.setAdapter(adapter);
    listView.removeHeaderView(headerView);
    listView.setRefreshEnabled(false);
    listView.setOnRefreshRequestListener(new RefreshListener());
    listView.setOnItemClickListener(
        (parent, itemView, position, itemId) ->
            onProfileItemClicked(parent, itemView, position, itemId));
    // Three cases follow: a saved bundle, a retained instance whose view was recreated with source
    // already set, and a fresh fragment configured from its arguments.
    if (savedInstanceState != null) {
      Log.i(LOG_TAG, "Loading from saved state");
      source = savedInstanceState.getInt("source");
      id = savedInstanceState.getInt("id");
      token = savedInstanceState.getString("token");
      secret = savedInstanceState.getString("secret");
      extraToken = savedInstanceState.getString("token_2");
      nextUrl = (URL) savedInstanceState.getSerializable("url");
      initialized = savedInstanceState.getBoolean("initialized");
      loaded = savedInstanceState.getBoolean("loaded");
      facebookCode = savedInstanceState.getInt("code");
      twitterCode = savedInstanceState.getInt("code_2");
      profileCount = savedInstanceState.getInt("count");
      query = savedInstanceState.getString("query");
      processing = savedInstanceState.getBoolean("processing");
      // Restored rows are shown as they are. An empty search with no query stays idle rather than
      // showing the empty state, and source 3 rebuilds its footers from the restored codes.
      if (initialized) {
        ArrayList<Profile> profilesToRestore =
            savedInstanceState.getParcelableArrayList("profiles");
        if (!profilesToRestore.isEmpty()) {
          profiles.addAll(profilesToRestore);
          adapter.notifyDataSetChanged();
          listView.setRefreshEnabled(true);
        } else if (isSearchSource()) {
          if (query != null && !query.isEmpty()) {
            showEmptyState();
          }
        } else {
          showEmptyState();
        }
        notifyCountChanged();
        if (source == 3) {
          updateFooters();
        }
      } else if (source != 0) {
        if (isSearchSource()) {
          search(query, source);
        } else if (source == 3) {
          loadContactProfiles(token, secret, extraToken, true);
        } else {
          loadSource(source, id, null);
        }
      }
    } else if (source != 0) {
      if (initialized) {
        if (profiles.isEmpty()) {
          if (isSearchSource()) {
            if (query != null && !query.isEmpty()) {
              showEmptyState();
            }
          } else {
            showEmptyState();
          }
        } else {
          listView.setRefreshEnabled(true);
        }
        notifyCountChanged();
      }
    } else {
      Bundle args = getArguments();
      if (args != null) {
        source = args.getInt("source");
        token = args.getString("token");
        secret = args.getString("secret");
        extraToken = args.getString("token_2");
        id = args.getInt("id");
        if (isSearchSource()) {
          search(null, source);
        } else if (source == 3) {
          loadContactProfiles(token, secret, extraToken, true);
        } else {
          loadSource(source, id, null);
        }
      }
    }
    // Registered once per instance and unregistered in onDestroy. It swaps in the updated profile
    // for the first row with the same id, so follow state and similar changes show without
    // reloading.
    if (profileChangeListener == null) {
      profileChangeListener = new Profile.ProfileChangeListener() {
        @Override
        public void onProfileChanged(Profile profile) {
          int count = profiles.size();
          for (int i = 0; i < count; i++) {
            if (profiles.get(i).id == profile.id) {
              profiles.set(i, profile);
              adapter.notifyDataSetChanged();
              break;
            }
          }
        }
      };
      Profile.addListener(getActivity(), profileChangeListener);
    }
  }

  public void searchByEmail(String emailQuery) {
    scheduleSearch(emailQuery, 5);
  }

  public void loadFollowers(int id) {
    loadSource(2, id, null);
  }

  public void loadFollowing(int id) {
    loadSource(1, id, null);
  }

  /**
   * Resets everything to source 3 and starts a contacts-based load. With loadContacts and no
   * permission it waits for the permission flow. With loadContacts it first reads e-mails through
   * the loader. Without it, missing credentials finish at once with login footers; otherwise the
   * request is sent with a null e-mail list.
   */
  public void loadContactProfiles(String t, String s, String fb, boolean loadContacts) {
    token = t;
    secret = s;
    extraToken = fb;
    source = 3;
    id = 0;
    query = null;
    initialized = false;
    loaded = false;
    lastLoadTime = 0;
    if (currentRequest != null) {
      currentRequest.cancel();
      currentRequest = null;
      listView.removeFooterView(footerProgressView);
    }
    nextUrl = null;
    profileCount = 0;
    notifyCountChanged();
    profiles.clear();
    adapter.notifyDataSetChanged();
    progressView.setVisibility(View.VISIBLE);
    listView.removeHeaderView(headerView);
    listView.removeFooterView(facebookFooter);
    listView.removeFooterView(twitterFooter);
    listView.setRefreshEnabled(false);
    if (loadContacts && ContextCompat.checkSelfPermission(requireActivity(),
        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
      Log.i(LOG_TAG, "Contacts permission denied");
      requestContactsPermission(false, false);
    } else {
      if (loadContacts) {
        Log.i(LOG_TAG, "Contacts permission granted");
      }
      Response.Listener<ProfileResult> success = r -> onInitialProfilesLoaded(r);
      Response.ErrorListener error = e -> onInitialProfilesError(e);
      EmailsCallback emails;
      if (loadContacts) {
        emails = emailList -> loadInitialProfilesForEmails(success, error, emailList);
        if (emailLoader == null) {
          emailLoader = new EmailLoaderCallbacks();
        }
        emailLoader.load(emails);
      } else if (TextUtils.isEmpty(token) && TextUtils.isEmpty(secret) &&
          TextUtils.isEmpty(extraToken)) {
        initialized = true;
        loaded = true;
        progressView.setVisibility(View.GONE);
        updateFooters();
      } else {
        currentRequest = new FindFriendsRequest(extraToken, token, secret, null, success,
            error, (BaseActivity) getActivity());
        startRequest(currentRequest);
      }
    }
  }

  /**
   * Reloads source 3 with new credentials and leaves source, id and rows in place until the result
   * replaces them. With keepList, as on pull-to-refresh, the progress view stays hidden and
   * refresh stays enabled.
   */
  public void reloadContactProfiles(String t, String s, String fb, boolean keepList,
      boolean loadContacts) {
    token = t;
    secret = s;
    extraToken = fb;
    if (currentRequest != null) {
      currentRequest.cancel();
      currentRequest = null;
      listView.removeFooterView(footerProgressView);
    }
    nextUrl = null;
    if (!keepList) {
      progressView.setVisibility(View.VISIBLE);
      listView.setRefreshEnabled(false);
    }
    listView.removeFooterView(facebookFooter);
    listView.removeFooterView(twitterFooter);
    if (loadContacts && ContextCompat.checkSelfPermission(requireActivity(),
        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
      Log.i(LOG_TAG, "Contacts permission denied");
      requestContactsPermission(true, keepList);
    } else {
      if (loadContacts) {
        Log.i(LOG_TAG, "Contacts permission granted");
      }
      Response.Listener<ProfileResult> success = r -> onRefreshResultsLoaded(r);
      Response.ErrorListener error = e -> onRefreshResultsError(e);
      EmailsCallback emails;
      if (loadContacts) {
        emails = emailList -> loadRefreshForEmails(success, error, emailList);
        if (emailLoader == null) {
          emailLoader = new EmailLoaderCallbacks();
        }
        emailLoader.load(emails);
      } else if (TextUtils.isEmpty(token) && TextUtils.isEmpty(secret) &&
          TextUtils.isEmpty(extraToken)) {
        progressView.setVisibility(View.GONE);
        listView.completeRefresh();
        updateFooters();
      } else {
        currentRequest = new FindFriendsRequest(extraToken, token, secret, null, success, error,
            (BaseActivity) getActivity());
        startRequest(currentRequest);
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // These integers are read here, so page size, thresholds and the search delay are only valid
    // once the fragment is attached.
    pageSize = getResources().getInteger(R.integer.list_page_size);
    loadThreshold = getResources().getInteger(R.integer.list_page_load_threshold);
    retryMillis = getResources().getInteger(R.integer.list_page_retry_millis);
    searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
  }

  public void setFollowVisible(boolean visible) {
    followVisible = visible;
  }

  public void setCountListener(CountListener listener) {
    countListener = listener;
  }

  public void setProfileClickListener(ProfileClickListener listener) {
    profileClickListener = listener;
  }

  public void setSourceListener(SourceListener listener) {
    sourceListener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Delayed searches run on the main thread, where the list and adapter are touched.
    handler = new Handler(Looper.getMainLooper());
    searchRunnable = new SearchRunnable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_profile_list, container, false);
    listView = (RefreshingListView) v.findViewById(android.R.id.list);
    progressView = (FrameLayout) v.findViewById(R.id.layout_progress);
    // Inflated against listView only for layout parameters; the views are attached later as header
    // or footer when needed.
    footerProgressView =
        (FrameLayout) inflater.inflate(R.layout.list_item_progress, listView, false);
    headerView =
        (FrameLayout) inflater.inflate(R.layout.list_header_no_data, listView, false);
    emptyText = headerView.findViewById(R.id.text_try_again);
    if (!showRetry) {
      emptyText.setCompoundDrawables(null, null, null, null);
    }
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (profileChangeListener != null) {
      // Removes the profile change listener and stops any pending e-mail read or delayed search,
      // so none of them reach the fragment after it is destroyed.
      Broadcaster.getInstance(requireActivity()).unregisterReceiver(profileChangeListener);
    }
    if (emailLoader != null) {
      emailLoader.cancelLoad();
    }
    handler.removeCallbacks(searchRunnable);
  }

  /**
   * One instance is shared by all rows. It expects the clicked control's parent to be the
   * ProfileItemView and lets that view handle the follow request.
   */
  private static class FollowClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      ((ProfileItemView) view.getParent()).updateFollowRequest();
    }
  }

  private interface EmailsCallback {
    void onEmailsLoaded(ArrayList<String> emails);
  }

  /**
   * Reads device e-mail addresses with loader id 0. load stores the callback for onLoadFinished,
   * and the loader is destroyed after each delivery so the next load queries again.
   */
  private class EmailLoaderCallbacks
      implements
      LoaderManager.LoaderCallbacks<Cursor> {
    private EmailsCallback callback;

    @Override
    public Loader<Cursor> onCreateLoader(
        int loaderId, Bundle args) {
      return new CursorLoader(
          requireActivity(), Email.CONTENT_URI, new String[]{ Email.ADDRESS }, null, null, null);
    }

    public void cancelLoad() {
      LoaderManager.getInstance(ProfileListFragment.this).destroyLoader(0);
    }

    public void load(EmailsCallback cb) {
      callback = cb;
      LoaderManager.getInstance(ProfileListFragment.this).initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(
        Loader<Cursor> loader, Cursor result) {
      // Keeps every address row in cursor order, duplicates included.
      ArrayList<String> emails = new ArrayList<String>(result.getCount());
      int emailCol = result.getColumnIndex(Email.ADDRESS);
      while (result.moveToNext()) {
        emails.add(result.getString(emailCol));
      }
      callback.onEmailsLoaded(emails);
      LoaderManager.getInstance(ProfileListFragment.this).destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
  }

  public interface CountListener {
    void onCountChanged(int count);
  }

  public interface ProfileClickListener {
    void onProfileClick(Profile profile);
  }

  public interface SourceListener {
    void onSourceChanged(int source);

    void onCodeChanged(int code);
  }

  /**
   * Binds profiles to ProfileItemView rows. Item ids are simply positions.
   */
  private class ProfileAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return profiles.size();
    }

    @Override
    public Object getItem(int position) {
      if (position >= 0 && position < profiles.size()) {
        return profiles.get(position);
      }
      Log.e(LOG_TAG, "Bad position in getItem");
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup toEmbed) {
      ProfileItemView view;
      // Follow visibility and the click listener are set only on newly built rows; a recycled row
      // keeps the settings it was built with.
      if (convertView instanceof ProfileItemView) {
        view = (ProfileItemView) convertView;
      } else {
        view = new ProfileItemView(toEmbed.getContext(),
            getResources().getDimensionPixelSize(R.dimen.list_item_height));
        view.setFollowVisibility(followVisible);
        view.setFollowClickListener(followClickListener);
      }
      view.setProfile((Profile) getItem(position));
      // Example: with 40 rows and a threshold of 5, binding any position from 35 up calls
      // loadNextPage, which ignores calls it cannot serve.
      if (position >= getCount() - loadThreshold) {
        loadNextPage();
      }
      return view;
    }
  }

  /**
   * Pull-to-refresh: any request in flight is cancelled first. Source 3 reloads contacts while
   * keeping the list. Other sources refetch the first page and replace all rows on success.
   */
  private class RefreshListener
      implements
      RefreshingListView.OnRefreshRequestListener {
    @Override
    public void onRefresh() {
      if (currentRequest != null) {
        currentRequest.cancel();
        currentRequest = null;
        listView.removeFooterView(footerProgressView);
      }
      if (source == 3) {
        reloadContactProfiles(token, secret, extraToken, true, true);
      } else {
        Response.Listener<ClipPage<Profile>> success =
            p -> handleRefreshSuccess(p);
        Response.ErrorListener error = e -> handleRefreshFailure(e);
        currentRequest = createRequest(success, error);
        if (currentRequest != null) {
          startRequest(currentRequest);
        } else {
          Log.e(LOG_TAG, "Ignoring refresh, no data");
          listView.completeRefresh();
          AppUtils.showShortToast(R.string.toast_load_profiles_failed);
        }
      }
    }

    private void handleRefreshSuccess(ClipPage<Profile> result) {
      currentRequest = null;
      loaded = true;
      listView.completeRefresh();
      nextUrl = result.pageInfo.nextUrl;
      profileCount = result.pageInfo.count;
      notifyCountChanged();
      profiles.clear();
      profiles.addAll(result.clips);
      adapter.notifyDataSetChanged();
      // Rows were already replaced above, so an empty result leaves an empty list under the
      // empty-state header.
      if (result.clips.size() > 0) {
        listView.removeHeaderView(headerView);
      } else {
        showEmptyState();
      }
    }

    private void handleRefreshFailure(VolleyError error) {
      Log.e(LOG_TAG, "Error getting profiles", error);
      currentRequest = null;
      listView.completeRefresh();
      if (loaded) {
        AppUtils.showShortToast(R.string.toast_load_profiles_failed);
      }
    }
  }

  /**
   * Its fields are overwritten by scheduleSearch before each post, so only the latest query runs.
   */
  private class SearchRunnable implements Runnable {
    public int source;
    public String query;

    @Override
    public void run() {
      search(query, source);
    }
  }
}
