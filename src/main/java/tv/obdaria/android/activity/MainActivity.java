/*
 * Runs the app's main screen, where a TabHost of three tabs (clip, explore, me) and a ViewPager
 * holding a schedule list, discover and profile fragment keep each other in step: a tab change
 * moves the pager and a swipe selects the tab. The options menu's search view lays search
 * fragments over tab 0 or tab 1, adding them by class simple name and removing them when search
 * closes or, on tab 1, when the text empties. Rotating to landscape plays the session's current
 * clip full screen in the video view, and a playback callback decides whether orientation is
 * locked to portrait. Lifecycle methods start and release the playback session, connect the
 * location controller, and register the receiver that redraws the activity badge.
 */
package tv.obdaria.android.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.api.AppUtils;
import app.api.AvatarHelper;
import app.api.NetworkMonitor;
import app.api.PrefsStore;
import app.api.ServerStatusPresenter;
import app.clip.Intents;
import app.clip.Services;
import app.discover.DiscoverFragment;
import app.playback.PlaybackSession;
import broadcast.Broadcaster;
import host.BaseActivity;
import model.Clip;

import java.util.Collections;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ProfileFragment;
import tv.obdaria.android.fragment.ScheduleListFragment;
import tv.obdaria.android.fragment.UniversalSearchFragment;
import tv.obdaria.android.google.LocationController;
import tv.obdaria.android.google.LocationController.ActionReceiver;
import tv.obdaria.android.view.RkSearchView;
import tv.obdaria.android.view.RkSearchView.SearchViewListener;
import tv.obdaria.android.view.RkVideoView;

public final class MainActivity extends BaseActivity
{
  private static final String TAG = AppUtils.buildLogTag(MainActivity.class);

  /**
   * Search overlay fragments, non-null only while a search is shown on tab 0 or tab 1; they are
   * separate from the pager's own fragments, which are found through scheduleTag and discoverTag.
   */
  private ScheduleListFragment scheduleFragment;
  private UniversalSearchFragment searchFragment;

  /**
   * Count last drawn on the activity menu icon; updateActivityIcon redraws only when the
   * controller's count differs from this, so starting at 0 leaves the plain icon in place until a
   * nonzero count arrives.
   */
  private int badgeCount = 0;
  /**
   * Latest search text, saved in onSaveInstanceState and applied again to the search view in
   * onCreateOptionsMenu after recreation.
   */
  private String query;
  /**
   * Set in onCreateOptionsMenu and null before it, which is why updateMenuVisibility checks it
   * before touching the item fields.
   */
  private Menu optionsMenu;
  private MenuItem activityItem;
  private MenuItem favoritesItem;
  private MenuItem bookmarksItem;
  private MenuItem overflowItem;
  private MenuItem searchItem;
  private RkSearchView searchView;
  /**
   * Tags that FragmentPagerAdapter gave the pager fragments, captured in instantiateItem; each
   * stays null until its page has been instantiated.
   */
  private String scheduleTag;
  private String discoverTag;
  private String profileTag;
  private ViewPager viewPager;
  private TabHost tabHost;
  private RkVideoView videoView;
  /**
   * Shared playback session: started in onResume and released in onPause, with mediaCallback
   * registered on its controller in between.
   */
  private final PlaybackSession playbackController = Services.getPlaybackSession();
  private final MediaControllerCompat.Callback mediaCallback = new PlaybackCallback();

  private ActionReceiver connectionCallback;
  private ServerStatusPresenter serverStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate so the value is already set while the base class's onCreate
    // runs.
    actionBarEnabled = false;
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    tabHost = (TabHost)findViewById(android.R.id.tabhost);
    viewPager = (ViewPager)findViewById(R.id.pager);
    videoView = (RkVideoView)findViewById(R.id.view_video);

    // A TabHost obtained through findViewById must be set up before any tab is added.
    tabHost.setup();
    // Each tab needs content, but the real pages live in the ViewPager, so every tab gets an empty
    // view from this factory.
    DummyTabContentFactory contentFactory = new DummyTabContentFactory();
    TabSpec tab1 = tabHost.newTabSpec("clip")
        .setIndicator(null, ContextCompat.getDrawable(this, R.drawable.selector_action_bar_tab_clip))
        .setContent(contentFactory);
    tabHost.addTab(tab1);
    TabSpec tab2 = tabHost.newTabSpec("explore")
        .setIndicator(null, ContextCompat.getDrawable(this, R.drawable.selector_action_bar_tab_explore))
        .setContent(contentFactory);
    tabHost.addTab(tab2);
    TabSpec tab3 = tabHost.newTabSpec("me")
        .setIndicator(null, ContextCompat.getDrawable(this, R.drawable.selector_action_bar_tab_profile))
        .setContent(contentFactory);
    tabHost.addTab(tab3);
    tabHost.setOnTabChangedListener(new TabChangeListener());

    // Attach the click listener to each tab view
    OnClickListener jumpListener = v -> onTabViewClicked(v);
    TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
    tabs.setDividerDrawable(R.drawable.tab_divider);
    // Each tab view is tagged with its index (0, 1, 2) for onTabViewClicked, and this click
    // listener replaces the widget's default one, so a tap on the already selected tab still
    // reaches onTabSelected.
    View tabItem1 = tabs.getChildTabViewAt(0);
    tabItem1.setBackgroundResource(R.drawable.selector_action_bar_tab_indicator);
    tabItem1.setTag(0);
    tabItem1.setOnClickListener(jumpListener);
    View tabItem2 = tabs.getChildTabViewAt(1);
    tabItem2.setBackgroundResource(R.drawable.selector_action_bar_tab_indicator);
    tabItem2.setTag(1);
    tabItem2.setOnClickListener(jumpListener);
    View tabItem3 = tabs.getChildTabViewAt(2);
    tabItem3.setBackgroundResource(R.drawable.selector_action_bar_tab_indicator);
    tabItem3.setTag(2);
    tabItem3.setOnClickListener(jumpListener);

    TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new PageChangeListener());

    // Refreshes the activity icon when notified
    connectionCallback = new ActionReceiver()
    {
      @Override
      public void onAction()
      {
        updateActivityIcon();
      }
    };

    // Its server check runs on every onStart.
    serverStatus = new ServerStatusPresenter(this);

    // Grab the search text on rotate
    if (savedInstanceState != null)
    {
      query = savedInstanceState.getString("query");
      badgeCount = savedInstanceState.getInt("count");
    }
    else
    {
      // Jump to other than default tab?
      Intent intent = getIntent();
      if (intent.hasExtra(Intents.EXTRA_TAB))
      {
        // Selecting a tab other than the current one fires TabChangeListener, which moves the
        // pager to match; for example EXTRA_TAB 2 sets keep-screen-on, shows page 2 and titles the
        // bar with the profile label.
        int tabIndex = getIntent().getIntExtra(Intents.EXTRA_TAB, 0);
        tabHost.setCurrentTab(tabIndex);
      }
    }
  }

  /** Supplies the fragments of the three tabs and records their tags. */
  private class TabPagerAdapter extends FragmentPagerAdapter
  {
    public TabPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    /**
     * After recreation FragmentPagerAdapter reuses fragments already in the manager instead of
     * calling getItem, so the tag is read here on every instantiation to stay correct in both
     * cases.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      Fragment fragment = (Fragment)super.instantiateItem(container, position);
      if (position == 0)
        scheduleTag = fragment.getTag();
      else if (position == 1)
        discoverTag = fragment.getTag();
      else if (position == 2)
        profileTag = fragment.getTag();
      return fragment;
    }

    @Override
    public Fragment getItem(int position)
    {
      Fragment fragment = null;
      Bundle args = new Bundle();
      if (position == 0)
      {
        args.putInt("source", 1);
        fragment = new ScheduleListFragment();
        fragment.setArguments(args);
      }
      else if (position == 1)
      {
        fragment = new DiscoverFragment();
      }
      else if (position == 2)
      {
        if (Services.getUserSettings().isLoggedIn())
        {
          args.putInt("id", Services.getUserSettings().getAccountId());
          fragment = new ProfileFragment();
          fragment.setArguments(args);
        }
        else
        {
          Log.e(TAG, "No account on getItem() of TabAdapter"); // Shouldn't see
          fragment = new Fragment();
          launchStartScreen();
        }
      }
      return fragment;
    }

    @Override
    public int getCount()
    {
      // Must match the three tabs added in onCreate, since tab and page indexes are used
      // interchangeably.
      return 3;
    }
  }

  /** An unused tab needs a factory, but doesn't require anything inside. */
  private class DummyTabContentFactory implements TabHost.TabContentFactory
  {
    @Override
    public View createTabContent(String tag)
    {
      // A zero-size view, so the unused tab content takes no space.
      View v = new View(MainActivity.this);
      v.setMinimumWidth(0);
      v.setMinimumHeight(0);
      return v;
    }
  }

  /** Tab bar selection triggers page compatible with current tab. */
  private class TabChangeListener implements OnTabChangeListener
  {
    @Override
    public void onTabChanged(String tabId)
    {
      // Hide the keyboard on any tab change
      clearSearchFocus();

      // When the pager already shows this tab the change came from a swipe, and PageChangeListener
      // has already set the keep-screen-on flag, so it is set here only for changes begun at the
      // tab bar.
      int tab = tabHost.getCurrentTab();
      if (tab != viewPager.getCurrentItem())
      {
        if (tab == 2)
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      // Triggers page listener to change page
      viewPager.setCurrentItem(tab);

      ActionBar bar = getActionBar();
      switch (tab)
      {
        case 0:
          bar.setTitle(R.string.app_name);
          break;

        case 1:
          bar.setTitle(R.string.label_discover);
          break;

        case 2:
          // The profile title needs a logged-in account; without one the activity hands over to
          // the start screen.
          if (Services.getUserSettings().isLoggedIn())
          {
            bar.setTitle(R.string.label_profile);
          }
          else
          {
            Log.e(TAG, "No account on tab changed to Profile"); // Shouldn't see
            launchStartScreen();
          }
          break;
      }
      updateMenuVisibility();
    }
  }

  /**
   * Finishing after starting the connect screen keeps this activity off the back stack.
   */
  private void launchStartScreen()
  {
    startActivity(Intents.connectIntent());
    finish();
  }

  /** Swipe-to-navigate triggers tab selection. */
  private class PageChangeListener implements OnPageChangeListener
  {
    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
      // Don't allow swipe while the search view is expanded
      if (searchItem != null && searchItem.isActionViewExpanded())
      {
        Log.i(TAG, "Page change disallowed");
        viewPager.setCurrentItem(tabHost.getCurrentTab());
      }
      else
      {
        if (position != tabHost.getCurrentTab())
        {
          // Keep the screen on only on the profile tab
          if (position == 2)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Triggers action bar tab listener
        tabHost.setCurrentTab(position);
      }
    }
  }

  private void onTabViewClicked(View view)
  {
    // The tag is the Integer index set on each tab view in onCreate.
    int index = (Integer)view.getTag();
    onTabSelected(index);
  }

  /**
   * Tapping the tab that is already selected scrolls its page's fragment to the top, for example
   * on tab 1 it calls DiscoverFragment.scrollToTop; tapping any other tab selects it, which moves
   * the pager via TabChangeListener.
   */
  private void onTabSelected(int index)
  {
    int prevIndex = tabHost.getCurrentTab();

    // Do extras on re-displaying current page
    if (index == prevIndex)
    {
      if (prevIndex == 0)
      {
        ScheduleListFragment frag =
            (ScheduleListFragment)getSupportFragmentManager().findFragmentByTag(scheduleTag);
        if (frag != null)
          frag.scrollToTop();
        else
          Log.e(TAG, "No schedule frag on jump");
      }
      else if (prevIndex == 1)
      {
        DiscoverFragment frag =
            (DiscoverFragment)getSupportFragmentManager().findFragmentByTag(discoverTag);
        if (frag != null)
          frag.scrollToTop();
        else
          Log.e(TAG, "No discover frag on jump");
      }
      else if (prevIndex == 2)
      {
        ProfileFragment frag =
            (ProfileFragment)getSupportFragmentManager().findFragmentByTag(profileTag);
        if (frag != null)
          frag.scrollToTop();
        else
          Log.e(TAG, "No profile frag on jump");
      }
    }
    else
      tabHost.setCurrentTab(index);
  }

  // Manually insert
  private void addFragment(Fragment frag)
  {
    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.layout_main, frag, frag.getClass().getSimpleName())
        .commit();
  }

  private void removeFragment(Fragment frag)
  {
    getSupportFragmentManager().beginTransaction().remove(frag).commit();
  }

  /** Visibility depends on the current tab. */
  private void updateMenuVisibility()
  {
    if (optionsMenu != null)
    {
      int tab = tabHost.getCurrentTab();

      if (tab == 2)
      {
        bookmarksItem.setVisible(false);
        favoritesItem.setVisible(false);
        activityItem.setVisible(true);
        overflowItem.setVisible(true);
        searchItem.setVisible(false);
      }
      else if (tab == 1)
      {
        bookmarksItem.setVisible(false);
        favoritesItem.setVisible(false);
        activityItem.setVisible(false);
        overflowItem.setVisible(true);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHintWithIcon(getString(R.string.hint_search), false);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setVisible(true);
      }
      else
      {
        bookmarksItem.setVisible(true);
        favoritesItem.setVisible(true);
        activityItem.setVisible(false);
        overflowItem.setVisible(true);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHintWithIcon(getString(R.string.hint_search_live_schedules), true);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
            | MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setVisible(true);
      }
    }
  }

  /**
   * Shows the current clip full screen in landscape and restores the tabs in portrait.
   */
  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Back in portrait the video is reset and hidden, the tabs and action bar return, and the mask
    // limits the flag change to FLAG_FULLSCREEN, which is cleared.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      videoView.reset();
      getActionBar().show();
      videoView.setVisibility(View.GONE);
      tabHost.setVisibility(View.VISIBLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);

      MediaControllerCompat controller = playbackController.getController();
      // With nothing playing or buffering, orientation is locked to portrait so turning the device
      // does not enter full screen; during playback it stays unlocked so turning it back shows the
      // video.
      if (controller != null)
      {
        PlaybackStateCompat state = controller.getPlaybackState();
        int playbackState = state.getState();
        boolean playing =
            playbackState == PlaybackStateCompat.STATE_PLAYING
                || playbackState == PlaybackStateCompat.STATE_BUFFERING;
        if (!playing)
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      else
      {
        Log.e(TAG, "No controller"); // Shouldn't see
      }
    }
    else
    {
      // Close the overflow menu if it is open
      if (overflowItem != null)
        overflowItem.getSubMenu().close();

      // Full screen needs a current clip; without one the screen stays as it was.
      Clip clip = playbackController.getCurrentClip();
      if (clip != null)
      {
        videoView.setClipMedia(clip, false);
        videoView.startPlayback();
        getActionBar().hide();
        videoView.setVisibility(View.VISIBLE);
        tabHost.setVisibility(View.GONE);
        getWindow()
            .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      else
      {
        Log.e(TAG, "No clip on rotate"); // Shouldn't see
      }
    }
  }

  public void clearSearchFocus()
  {
    if (searchView != null)
      searchView.clearFocus();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.menu_action_bar_main, menu);
    optionsMenu = menu;
    searchItem = menu.findItem(R.id.menu_search);
    bookmarksItem = menu.findItem(R.id.menu_bookmarks);
    favoritesItem = menu.findItem(R.id.menu_favorites);
    activityItem = menu.findItem(R.id.menu_activity);
    overflowItem = menu.findItem(R.id.menu_overflow);

    searchView = (RkSearchView)searchItem.getActionView();
    searchView.setOnQueryTextListener(new OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextChange(String newText)
      {
        // The text is stored even while the view is iconified, so it can be saved and restored.
        query = newText;

        if (!searchView.isIconified())
        {
          int tab = tabHost.getCurrentTab();
          // On tab 0 the text goes to the overlay schedule fragment that onExpanded created.
          if (tab == 0)
          {
            scheduleFragment.onSearchTextChanged(query);
          }
          else if (tab == 1)
          {
            // On tab 1 the first non-empty text creates the search fragment with the query as an
            // argument and hides the discover page; later text goes through the debounced setter;
            // empty text removes the fragment and shows discover again. Typing "a", then "ab",
            // then clearing creates, updates, then removes it.
            if (newText.length() > 0)
            {
              // Add fragment to list + pass query
              if (searchFragment == null)
              {
                Bundle args = new Bundle(1);
                args.putString("query", query);
                searchFragment = new UniversalSearchFragment();
                searchFragment.setArguments(args);
                addFragment(searchFragment);

                // Default: results on top of Discover page
                Fragment discFrag = getSupportFragmentManager().findFragmentByTag(discoverTag);
                if (discFrag != null)
                  discFrag.setUserVisibleHint(false);
                else
                  Log.e(TAG, "No discover frag on expand"); // Shouldn't see
              }
              else
              {
                searchFragment.setQueryDebounced(query);
              }
            }
            else
            {
              // Remove fragment from list
              if (searchFragment != null)
              {
                searchFragment.setQueryDebounced(null);
                removeFragment(searchFragment);
                searchFragment = null;
                Fragment frag = getSupportFragmentManager().findFragmentByTag(discoverTag);
                if (frag != null)
                  frag.setUserVisibleHint(true);
                else
                  Log.e(TAG, "No discover frag on collapse"); // Shouldn't see
              }
            }
          }
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query)
      {
        // Hide the keyboard on submit
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
      }
    });

    searchView.setSearchViewListener(new SearchViewListener()
    {
      @Override
      public void onExpanded()
      {
        // On tab 0 expansion hides the other items and lays a schedule fragment, created without
        // the source argument the pager's one gets, over the pager's schedule page, which is
        // marked not visible to the user.
        getActionBar().setIcon(R.drawable.icon_logo);

        int tab = tabHost.getCurrentTab();
        if (tab == 0)
        {
          bookmarksItem.setVisible(false);
          favoritesItem.setVisible(false);
          activityItem.setVisible(false);
          overflowItem.setVisible(false);

          if (scheduleFragment == null)
          {
            scheduleFragment = new ScheduleListFragment();
            addFragment(scheduleFragment);
          }
          ScheduleListFragment frag =
              (ScheduleListFragment)getSupportFragmentManager().findFragmentByTag(scheduleTag);
          if (frag != null)
            frag.setUserVisibleHint(false);
          else
            Log.e(TAG, "No schedule frag on expand"); // Shouldn't see
        }
      }

      @Override
      public void onCollapsed()
      {
        // The stored query is cleared along with the view's text, so a later save has nothing to
        // keep.
        query = null;

        searchView.setQuery(null, false);

        int currentTab = tabHost.getCurrentTab();
        // On tab 0 the overlay gets null text, is removed, and the pager's schedule fragment is
        // marked visible again; updateMenuVisibility then restores the items onExpanded hid.
        if (currentTab == 0)
        {
          scheduleFragment.onSearchTextChanged(null);
          removeFragment(scheduleFragment);
          scheduleFragment = null;
          ScheduleListFragment frag =
              (ScheduleListFragment)getSupportFragmentManager().findFragmentByTag(scheduleTag);
          if (frag != null)
            frag.setUserVisibleHint(true);
          else
            Log.e(TAG, "No schedule frag on collapse"); // Shouldn't see
        }

        updateMenuVisibility();
      }
    });

    // Restore the search query saved on rotate
    if (!TextUtils.isEmpty(query))
    {
      // After recreation the fragment manager restores the overlays under their class simple
      // names, so the fields are re-attached here instead of creating duplicates.
      int currentTab = tabHost.getCurrentTab();
      // Find the search fragments again by their tags
      if (currentTab == 0 && scheduleFragment == null)
      {
        scheduleFragment =
            (ScheduleListFragment)getSupportFragmentManager().findFragmentByTag(
                ScheduleListFragment.class.getSimpleName());
      }
      else if (currentTab == 1 && searchFragment == null)
      {
        searchFragment =
            (UniversalSearchFragment)getSupportFragmentManager().findFragmentByTag(
                UniversalSearchFragment.class.getSimpleName());
      }
      // Expanding the action view resets the search text, which reaches onQueryTextChange and
      // overwrites query, so it is kept in temp and put back before setting the view's text.
      String temp = query; // Keep the query across expanding the search widget
      if (currentTab == 0)
        searchItem.expandActionView();
      query = temp;
      // Setting the text fires onQueryTextChange, which passes the restored query to the
      // re-attached search fragment when the view is open.
      searchView.setQuery(query, false);
    }

    updateMenuVisibility();

    // Update to show current count
    updateActivityIcon();

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    if (id == R.id.menu_bookmarks)
    {
      startActivity(new Intent(this, BookmarkListActivity.class));
      overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
      return true;
    }
    else if (id == R.id.menu_favorites)
    {
      // Favorites are built from the networks held by the pager's schedule fragment.
      ScheduleListFragment frag =
          (ScheduleListFragment)getSupportFragmentManager().findFragmentByTag(scheduleTag);
      if (frag != null)
        startActivity(Intents.favoriteNetworksIntent(frag.getNetworks(), frag.getNetworkNames()));
      else
        Log.e(TAG, "No schedule frag for favorites"); // Shouldn't see
      return true;
    }
    else if (id == R.id.menu_activity)
    {
      startActivity(Intents.activityListIntent());
      return true;
    }
    else if (id == R.id.menu_faq)
    {
      AppUtils.openUrlInBrowser(this, getString(R.string.url_faq));
      clearSearchFocus();
      return true;
    }
    else if (id == R.id.menu_send_feedback)
    {
      AppUtils.sendEmail(this,
                         Collections.singletonList(getResources().getString(R.string.email_feedback)),
                         getResources().getString(R.string.email_subject_feedback));
      clearSearchFocus();
      return true;
    }
    else if (id == R.id.menu_settings)
    {
      // Settings are disabled during a monkey test
      if (!NetworkMonitor.isUserAMonkey())
      {
        startActivity(new Intent(this, SettingsActivity.class));
        clearSearchFocus();
      }
      else
      {
        Log.w(TAG, "Monkey test is ON, so Settings is disabled. To turn it OFF, "
            + "go to system settings and hit 'clear data'.");
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart()
  {
    // Connecting before super.onStart and disconnecting after super.onStop bracket the whole
    // started period.
    Services.getLocationController().connect(this);
    super.onStart();

    serverStatus.checkServerStatus();

    // Local notices auto-updated as they come in
    if (connectionCallback != null)
      LocationController.registerReceiver(this, connectionCallback);

    // Catches count changes that arrived while the activity was stopped.
    updateActivityIcon();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Close the overflow menu if it is open
    if (overflowItem != null)
      overflowItem.getSubMenu().close();

    // Stop receiving local notices
    if (connectionCallback != null)
      Broadcaster.getInstance(this).unregisterReceiver(connectionCallback);

    Services.getLocationController().disconnect(this);

    Services.getPreferenceStore().clear();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // The session is started before its controller is read, and the callback is registered on the
    // controller it returns; onPause reverses both in the opposite order.
    playbackController.startSession();
    MediaControllerCompat controller = playbackController.getController();
    if (controller != null)
    {
      controller.registerCallback(mediaCallback);
    }
    else
    {
      Log.e(TAG, "No controller");
    }
  }

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  protected void onPause()
  {
    super.onPause();

    MediaControllerCompat controller = playbackController.getController();
    if (controller != null)
    {
      controller.unregisterCallback(mediaCallback);
    }
    else
    {
      Log.e(TAG, "No controller");
    }
    playbackController.releaseSession();

    // Leave the full screen video when pausing in landscape
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      videoView.reset();
      getActionBar().show();
      videoView.setVisibility(View.GONE);
      tabHost.setVisibility(View.VISIBLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Only a clip extra is acted on; other new intents change nothing here.
    if (intent.hasExtra(Intents.EXTRA_CLIP))
    {
      Clip clip = intent.getParcelableExtra(Intents.EXTRA_CLIP);
      handleIncomingClip(clip);
    }
  }

  /** Adds an incoming clip to the profile and may prompt the user afterwards. */
  private void handleIncomingClip(Clip clip)
  {
    if (clip != null)
    {
      ProfileFragment profileFragment =
          (ProfileFragment)getSupportFragmentManager().findFragmentByTag(profileTag);
      if (profileFragment != null)
        profileFragment.addClip(clip);
      else
        Log.e(TAG, "No profile frag on reset");

      int clipCount = PrefsStore.getInt("clip_count", 0);
      boolean alreadyDisplayed =
          PrefsStore.getBoolean("like_app_displayed", false);

      // Prompt to like app after user shares a third clip
      if (!alreadyDisplayed && clipCount == 3)
      {
        PrefsStore.putBoolean("like_app_displayed", true);
        startActivity(new Intent(this, LikeAppActivity.class));
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
      }
      else if (clipCount == 5)
      {
        startActivity(Intents.inviteFriendsIntent());
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Both values are saved only with a non-empty query; otherwise onCreate reads a null query and
    // a count of 0.
    if (query != null && !query.isEmpty())
    {
      outState.putString("query", query);
      outState.putInt("count", badgeCount);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The location controller gets the result first, and the superclass only sees what it did not
    // handle.
    boolean handled =
        Services.getLocationController().onActivityResult(requestCode, resultCode, data);
    if (!handled)
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Same order as for activity results: the location controller first, then the superclass.
    boolean handled =
        Services.getLocationController().onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (!handled)
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * The icon is redrawn only when the controller's count differs from badgeCount: a count of 4
   * draws a badge bitmap showing 4 on the activity icon, 0 restores the plain icon, and an
   * unchanged count does nothing.
   */
  private void updateActivityIcon()
  {
    if (activityItem != null)
    {
      int count = Services.getLocationController().getMessageCount();
      if (count != badgeCount)
      {
        badgeCount = count;

        if (count == 0)
        {
          activityItem.setIcon(R.drawable.icon_action_bar_activity);
        }
        else
        {
          int iconId = R.drawable.icon_action_bar_activity;
          Bitmap bitmap = AvatarHelper.createBadgeBitmap(iconId, count);
          BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
          activityItem.setIcon(drawable);
        }
      }
    }
  }

  /**
   * Orientation stays free while in landscape or while playing or buffering, and is locked to
   * portrait otherwise; for example, pausing in portrait locks it, and starting playback unlocks
   * it so rotation can open full screen.
   */
  private class PlaybackCallback extends MediaControllerCompat.Callback
  {
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state)
    {
      int playbackState = state.getState();
      boolean isFullScreen =
          getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      boolean isPlaying =
          playbackState == PlaybackStateCompat.STATE_PLAYING
              || playbackState == PlaybackStateCompat.STATE_BUFFERING;
      setRequestedOrientation(isFullScreen || isPlaying
          ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
}
