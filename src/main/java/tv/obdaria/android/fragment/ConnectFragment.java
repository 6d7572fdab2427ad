/*
 * Shows up to three intro video clips in a swipeable pager that plays one clip at a time, with
 * social, login and sign-up entry points below it. The clips are requested when the view is
 * created; success fills the clip list and shows the pager, while failure shows a default
 * thumbnail instead. The pager adapter creates each page's video view lazily and caches it by
 * position, and the page and playback listeners share currentPage and completedVideos to
 * auto-advance, wrapping from page 2 back to 0. The playback session is started in onResume and
 * released in onPause. Login flows disable the buttons and either hand off to the ConnectListener
 * or start an activity with request code 4; onActivityResult and AccountCallback resolve them.
 */
package tv.obdaria.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import accountauth.AuthAccountManager;

import api.request.ApiRequest;
import api.request.IntroClipsRequest;

import app.api.AppUtils;

import app.clip.Intents;
import app.clip.Services;

import app.playback.PlaybackSession;

import model.Clip;

import com.android.volley.VolleyError;

import result.ClipPage;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RkThumbnailView;
import tv.obdaria.android.view.RkVideoView;
import tv.obdaria.android.view.RobotoTextView;
import tv.obdaria.android.view.VideoViewPager;

import java.util.ArrayList;

public final class ConnectFragment extends BaseListFragment {

  private static final String TAG = AppUtils.buildLogTag(ConnectFragment.class);

  /**
   * Backing list for the pager adapter; its size is the page count.
   */
  private final ArrayList<Clip> clips = new ArrayList<>(3);
  /**
   * Video views keyed by page position, created in instantiateItem and kept after destroyItem, so
   * returning to a page reuses the same view.
   */
  private final SparseArray<RkVideoView> videoViews = new SparseArray<>(3);
  private final VideoPagerAdapter pagerAdapter = new VideoPagerAdapter();
  private final PlaybackSession mediaManager = Services.getPlaybackSession();
  private final MediaControllerCompat.Callback playbackCallback = new PlaybackCallback();

  private ConnectListener connectListener;

  private RobotoTextView twitterText;
  private RobotoTextView facebookText;
  private RobotoTextView loginText;
  private VideoViewPager viewPager;
  private RkThumbnailView thumbnailView;
  private ImageView picker1;
  private ImageView picker2;
  private ImageView picker3;

  private AccountCallback accountCallback;
  private Bundle loginArguments;

  /**
   * Position whose video is playing; onPageSelected resets this page's view before overwriting it.
   */
  private int currentPage = 0;
  /**
   * Counts consecutive playback errors; a stop or pause resets it to zero. Once it reaches 3,
   * onPageSelected skips autoplay and clears it.
   */
  private int completedVideos = 0;

  private void loadClips() {
    ApiRequest<ClipPage<Clip>> request =
        new IntroClipsRequest(this::onClipsLoaded, this::onClipsError);
    // Three clips match the three picker dots and the fixed 0..2 loops and wrap-around below.
    request.setPageSize(3);
    startRequest(request);
  }

  private void setPage(int page) {
    viewPager.setCurrentItem(page);
  }

  private void onClipsLoaded(ClipPage<Clip> result) {
    // Clearing first makes a reload replace the list rather than append to it.
    clips.clear();
    clips.addAll(result.clips);

    thumbnailView.setVisibility(View.GONE);
    viewPager.setVisibility(View.VISIBLE);
    // Views already cached in videoViews keep their old clip, because instantiateItem sets media
    // only when it creates a view.
    pagerAdapter.notifyDataSetChanged();
  }

  private void onClipsError(VolleyError error) {
    Log.e(TAG, "Error loading clips", error);

    thumbnailView.setDefaultImageResId(R.drawable.thumbnail_intro_default);
    // A null URL makes the view fall back to the default resource set just above.
    thumbnailView.setImageUrl((String) null);
    thumbnailView.setVisibility(View.VISIBLE);
    viewPager.setVisibility(View.GONE);
  }

  /// Event Handlers ///

  private void onTwitterClick(View view) {
    // Buttons stay disabled until the login flow ends and something calls setButtonsEnabled(true).
    setButtonsEnabled(false);
    // Network 2 is the value AccountCallback maps to the Twitter failure toast; 1 is Facebook.
    connectListener.onLoginRequested(2, false);
  }

  private void onFacebookClick(View view) {
    setButtonsEnabled(false);
    connectListener.onLoginRequested(1, false);
  }

  private void onPicker1Click(View view) {
    setPage(0);
  }

  private void onPicker2Click(View view) {
    setPage(1);
  }

  private void onPicker3Click(View view) {
    setPage(2);
  }

  /**
   * Exactly one dot is selected for positions 0 to 2; any other position leaves all three
   * unselected.
   */
  private void updatePickerDots(int position) {
    picker1.setImageResource(position == 0 ?
        R.drawable.image_connect_dot_selected : R.drawable.image_connect_dot_unselected);
    picker2.setImageResource(position == 1 ?
        R.drawable.image_connect_dot_selected : R.drawable.image_connect_dot_unselected);
    picker3.setImageResource(position == 2 ?
        R.drawable.image_connect_dot_selected : R.drawable.image_connect_dot_unselected);
  }

  /// Lifecycle Events ///

  @Override
  public void onPause() {
    super.onPause();

    // The callback is detached before the session is released, the reverse of onResume, which
    // starts the session before registering.
    final MediaControllerCompat controller = mediaManager.getController();
    if (controller != null) {
      controller.unregisterCallback(playbackCallback);
    } else {
      Log.e(TAG, "No controller");
    }

    mediaManager.releaseSession();

    // Only the current page's view needs resetting; onPageSelected already reset the others when
    // they were left.
    final RkVideoView view = videoViews.get(currentPage);
    if (view != null) {
      view.reset();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The session is started first because the controller is read from it on the next line.
    mediaManager.startSession();

    final MediaControllerCompat controller = mediaManager.getController();
    if (controller != null) {
      controller.registerCallback(playbackCallback);
    } else {
      Log.e(TAG, "No controller");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    loadClips();
  }

  /// Public Methods ///

  public void connectAccount(int network, Pair<String, String> userAuth) {
    // Kept in a field so onDestroy can detach it while pending; the callback clears the field
    // itself when it finishes.
    accountCallback = new AccountCallback(network);
    Services.getUserSettings().socialConnect(userAuth.first, userAuth.second, network,
        accountCallback);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 4 is used by both LoginSpan and AccountCallback for the login and
    // create-account activities.
    if (requestCode == 4) {
      if (resultCode == Activity.RESULT_OK) {
        if (connectListener != null) {
          connectListener.onAuthResult(data);
        } else {
          Log.e(TAG, "No connection listener");
        }
      } else {
        // Cancelled or failed activity: re-enable the buttons disabled when it was started.
        setButtonsEnabled(true);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void setLoginArguments(Bundle loginArguments) {
    this.loginArguments = loginArguments;
  }

  public void setConnectListener(ConnectListener listener) {
    connectListener = listener;
  }

  /**
   * Relies on onCreateView having assigned the three text views.
   */
  public void setButtonsEnabled(boolean enabled) {
    twitterText.setEnabled(enabled);
    facebookText.setEnabled(enabled);
    loginText.setEnabled(enabled);
  }

  /// Overrides ///

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_connect, container, false);

    twitterText = view.findViewById(R.id.text_twitter);
    facebookText = view.findViewById(R.id.text_facebook);

    loginText = view.findViewById(R.id.text_login);

    viewPager = view.findViewById(R.id.view_pager);
    thumbnailView = view.findViewById(R.id.view_thumbnail);

    picker1 = view.findViewById(R.id.view_picker_1);
    picker2 = view.findViewById(R.id.view_picker_2);
    picker3 = view.findViewById(R.id.view_picker_3);

    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new PageChangeListener());

    // Left padding that centres the text of the social buttons.
    final int textWidth = (int) twitterText.getPaint()
        .measureText(twitterText.getText().toString());
    // Free width left of the text: screen width minus both side margins, the margin_12 gap, the
    // text width and the compound left padding. For example, 1080 − 2×30 − 36 − 300 − 60 = 624.
    final int standardLargePad = getResources().getDisplayMetrics().widthPixels -
        getResources().getDimensionPixelSize(R.dimen.margin_10) * 2 -
        getResources().getDimensionPixelSize(R.dimen.margin_12) - textWidth -
        twitterText.getCompoundPaddingLeft();
    // Half the free space becomes the left padding, e.g. 624 / 2 = 312, and both buttons get the
    // same value.
    final int padding = standardLargePad / 2;
    twitterText.setPadding(padding, 0, 0, 0);
    facebookText.setPadding(padding, 0, 0, 0);

    // Builds "login + separator + sign-up", with one span on each button word; the separator
    // itself is not clickable.
    SpannableStringBuilder text = new SpannableStringBuilder();
    text.append(getString(R.string.button_login));
    text.setSpan(new LoginSpan(true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.append(getString(R.string.list_separator_or));
    // Start is taken after the separator, so the sign-up span covers only the sign-up text.
    final int start = text.length();
    text.append(getString(R.string.button_signup));
    text.setSpan(new LoginSpan(false), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Without LinkMovementMethod, touches on the ClickableSpans would not reach their onClick.
    loginText.setMovementMethod(LinkMovementMethod.getInstance());
    loginText.setText(text);

    twitterText.setOnClickListener(this::onTwitterClick);
    facebookText.setOnClickListener(this::onFacebookClick);

    picker1.setOnClickListener(this::onPicker1Click);
    picker2.setOnClickListener(this::onPicker2Click);
    picker3.setOnClickListener(this::onPicker3Click);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Fixed bound 3 matches the page size; positions never inflated are null and skipped.
    for (int i = 0; i < 3; ++i) {
      final RkVideoView view = videoViews.get(i);
      if (view != null) {
        view.reset();
      }
    }

    // Non-null only between connectAccount and that callback's onSuccess or onError.
    if (accountCallback != null) {
      accountCallback.detach();
    }
  }

  /// Nested Classes ///

  public interface ConnectListener {

    /**
     * isNew is true only when AccountCallback gets error code 6.
     */
    void onLoginRequested(int network, boolean isNew);
    void onAuthResult(Intent result);
  }

  private class LoginSpan extends ClickableSpan {

    private final boolean isLogin;

    public LoginSpan(boolean isLogin) {
      this.isLogin = isLogin;
    }

    @Override
    public void onClick(View view) {
      setButtonsEnabled(false);

      try {
        // The result returns to onActivityResult with request code 4. startActivityForResult
        // throws IllegalStateException when the fragment is not attached, so the catch re-enables
        // the buttons.
        startActivityForResult(isLogin ? Intents.loginIntent(false, loginArguments) :
            Intents.createAccountIntent(false, 0, loginArguments), 4);
      } catch (IllegalStateException ex) {
        Log.e(TAG, "Error starting login", ex);
        setButtonsEnabled(true);
      }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      // super is not called, so the span only takes the teal colour and gets no underline.
      ds.setColor(ContextCompat.getColor(requireContext(), R.color.teal_1));
    }
  }

  private class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {}

    @Override
    public void onPageSelected(int position) {
      final RkVideoView current = videoViews.get(currentPage);
      // Stops the page being left before the new one starts.
      current.reset();

      // After the third error, a jump to page 0 arrives here with the count at 3, so page 0 is
      // shown without autoplay and the count resets.
      if (completedVideos < 3) {
        videoViews.get(position).startPlayback();
      } else {
        completedVideos = 0;
      }

      updatePickerDots(position);
      currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
  }

  private class PlaybackCallback extends MediaControllerCompat.Callback {

    @SuppressLint("SwitchIntDef")
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
      switch (state.getState()) {
        case PlaybackStateCompat.STATE_STOPPED: {
          // A stop is taken as the clip finishing: move to the next page, wrapping 0→1, 1→2, 2→0.
          videoViews.get(currentPage).fadeThumbnail(false);
          completedVideos = 0;
          viewPager.setCurrentItem(currentPage != 2 ? currentPage + 1 : 0);
          break;
        }
        case PlaybackStateCompat.STATE_PAUSED: {
          // A pause breaks the error run, so the count restarts.
          completedVideos = 0;
          break;
        }
        case PlaybackStateCompat.STATE_ERROR: {
          final RkVideoView view = videoViews.get(currentPage);
          view.reset();
          view.fadeThumbnail(false);

          // Example: errors on pages 0, 1 and 2 raise the count to 3, and the third error jumps to
          // page 0 instead of wrapping to it.
          ++completedVideos;
          if (completedVideos >= 3) {
            viewPager.setCurrentItem(0);
          } else {
            viewPager.setCurrentItem(currentPage != 2 ? currentPage + 1 : 0);
          }
          break;
        }
      }
    }
  }

  private class VideoPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      // Zero until clips load, so the pager shows no pages before then.
      return clips.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page's key object is its view, as returned by instantiateItem.
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the view from the container only; videoViews still holds it for reuse.
      container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      RkVideoView videoView = videoViews.get(position);
      if (videoView == null) {
        videoView = (RkVideoView) View.inflate(getActivity(),
            R.layout.view_video_player_connect, null);
        // Media is bound only when the view is first created for this position.
        videoView.setClipMedia(clips.get(position), true);
        videoViews.put(position, videoView);
      }

      container.addView(videoView);
      return videoView;
    }
  }

  /**
   * The network code passed to connectAccount, used to pick the create-account, login-request or
   * toast fallback.
   */
  private class AccountCallback extends AuthAccountManager.ProfileCallback {

    private final int accountType;

    public AccountCallback(int network) {
      this.accountType = network;
    }

    @Override
    public void onSuccess(Intent result) {
      // Clearing the field stops onDestroy from detaching a callback that has already finished.
      accountCallback = null;
      connectListener.onAuthResult(result);
    }

    @Override
    public void onError(int code) {
      Log.e(TAG, "Error creating account " + code);
      accountCallback = null;

      // Code 5 opens account creation for this network, code 6 asks the listener for a new-user
      // login, and code 11 shows an unverified-email dialog. Other codes show a network-specific
      // toast, and only for networks 1 and 2.
      if (code == 5) {
        startActivityForResult(Intents.createAccountIntent(false, accountType, loginArguments),
            4);
      } else if (code == 6) {
        connectListener.onLoginRequested(accountType, true);
      } else if (code == 11) {
        setButtonsEnabled(true);
        (new AlertDialog.Builder(getActivity()))
            .setMessage(R.string.alert_unverified_email)
            .setNegativeButton(android.R.string.ok, null)
            .show();
      } else {
        setButtonsEnabled(true);
        if (accountType == 1) {
          AppUtils.showShortToast(R.string.toast_facebook_connect_failed);
        } else if (accountType == 2) {
          AppUtils.showShortToast(R.string.toast_twitter_connect_failed);
        }
      }
    }
  }

}
