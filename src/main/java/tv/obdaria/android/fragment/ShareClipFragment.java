/*
 * Shows the share screen for either a clip or a schedule at a given time: a thumbnail, a caption
 * editor, Facebook and Twitter switches and a Reddit target button. onCreateView finds the views.
 * onViewCreated then takes the share flags from stored preferences on a fresh start or from the
 * saved bundle, binds them to the views, and only afterwards attaches listeners. Switch flips and
 * Reddit clicks reach the host through ShareClipListener, and the Facebook and Twitter choices are
 * written back under the same preference keys the settings screen uses. Focusing the caption opens
 * a separate editing activity whose result replaces the caption text.
 */
package tv.obdaria.android.fragment;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.api.RedditSession;
import app.api.TextLinkifier;
import app.clip.Intents;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import model.Clip;
import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RkThumbnailView;
import tv.obdaria.android.view.RobotoTextView;

public final class ShareClipFragment extends BaseListFragment {
  public interface ShareClipListener {
    void onTwitterShareChanged(boolean enable);
    void onRedditSubredditClicked();
    void onFacebookShareChanged(boolean enable);
  }

  private static final String TAG = AppUtils.buildLogTag(ShareClipFragment.class);

  /**
   * Assigned in onCreateView; every binding and setter method below needs that to have run.
   */
  private RkThumbnailView thumbnailView;
  private EditText captionEditor;
  private Switch facebookSwitch;
  private RobotoTextView facebookAccountName;
  private Switch twitterSwitch;
  private RobotoTextView redditButton;

  /**
   * Either schedule and time or clip describe what is shared; onViewCreated restores the schedule
   * path only when no clip was saved.
   */
  private Schedule schedule;
  private long time;
  private Clip clip;

  private boolean facebookShare = false;
  private boolean twitterShare = false;
  private boolean redditShare = false;

  /**
   * captionEditorEnabled is cleared when the caption becomes empty, so the next focus only clears
   * focus instead of opening the editor. loaded marks that the editing activity was started and
   * blocks a second launch until its result arrives.
   */
  private boolean captionEditorEnabled = true;
  private boolean loaded = false;

  private ShareClipListener listener = null;

  private void onFacebookSwitchChanged(CompoundButton button,
                                       boolean checked) {
    // A change made by setFacebookShare has already set the flag, and that call notifies itself.
    if (checked != facebookShare)
      setFacebookShare(checked, true);
  }

  /**
   * Same guard as the Facebook handler: it ignores the echo of setTwitterShare's own setChecked.
   */
  private void onTwitterSwitchChanged(CompoundButton button,
                                      boolean checked) {
    if (checked != twitterShare)
      setTwitterShare(checked, true);
  }

  private void onRedditClicked(View button) {
    // The host picks the Reddit target; this button only asks for it.
    listener.onRedditSubredditClicked();
  }

  private static boolean onCaptionTouch(View view, MotionEvent event) {
    // do not intercept touches - prevent touches from being intercepted by view container
    view.getParent().requestDisallowInterceptTouchEvent(true);
    // Returning false leaves the touch to the editor's own handling.
    return false;
  }

  private void onCaptionFocusChanged(View view, boolean hasFocus) {
    if (hasFocus) {
      if (captionEditorEnabled) {
        if (!loaded) {
          loaded = true;
          // go into edit mode
          int top = captionEditor.getTop() + requireActivity().getActionBar().getHeight();

          Intent intent = Intents.autoCompleteIntent(top, (captionEditor.getText()).toString(),
                                                     captionEditor.getHint().toString(),
                                                     captionEditor.getSelectionStart());
          // Request code 8 is the one matched in onActivityResult.
          startActivityForResult(intent, 8);
          // Zero enter and exit animations make the switch to the editing activity look immediate.
          requireActivity().overridePendingTransition(0, 0);
        }
      } else {
        // re-enable and clear focus
        captionEditorEnabled = true;
        captionEditor.clearFocus();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Keys match the reads in onViewCreated.
    bundle.putParcelable("schedule", schedule);
    bundle.putLong("time", time);
    bundle.putParcelable("clip", clip);
    bundle.putBoolean("facebook_share", facebookShare);
    bundle.putBoolean("twitter_share", twitterShare);
    bundle.putBoolean("reddit_share", redditShare);
    bundle.putBoolean("loaded", loaded);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);

    if (bundle == null) {
      // read prefs
      facebookShare = PrefsStore.getBoolean(getString(R.string.preference_key_facebook), false);
      twitterShare = PrefsStore.getBoolean(getString(R.string.preference_key_twitter), false);
      redditShare = RedditSession.isEnabled();
    }
    else {
      loaded = bundle.getBoolean("loaded");
      clip = bundle.getParcelable("clip");
      // A saved clip takes priority; otherwise the saved schedule and time are applied again.
      if (clip == null)
        setSchedule(bundle.getParcelable("schedule"), bundle.getLong("time"));
      else
        bindClip(clip);

      facebookShare = bundle.getBoolean("facebook_share");
      twitterShare = bundle.getBoolean("twitter_share");
      redditShare = bundle.getBoolean("reddit_share");
    }

    // bind ui
    updateFacebookAccount(facebookShare);
    // The switches are set before their listeners are attached and with notify false, so the host
    // hears nothing of the restore.
    setFacebookShare(facebookShare, false);
    setTwitterShare(twitterShare, false);
    setRedditShare(redditShare);

    facebookSwitch.setOnCheckedChangeListener(this::onFacebookSwitchChanged);
    twitterSwitch.setOnCheckedChangeListener(this::onTwitterSwitchChanged);
    redditButton.setOnClickListener(this::onRedditClicked);
    captionEditor.setOnTouchListener(ShareClipFragment::onCaptionTouch);
    captionEditor.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Emptying the caption turns off the editor launch for the next focus, and
        // onCaptionFocusChanged then turns it back on.
        if (TextUtils.isEmpty(s) && captionEditorEnabled) {
          captionEditorEnabled = false;
        }
      }
    });
    captionEditor.setOnFocusChangeListener(this::onCaptionFocusChanged);
  }

  public String getCaption() {
    // Surrounding whitespace is trimmed, so a caption of only spaces yields an empty string.
    return captionEditor.getText().toString().trim();
  }

  public void bindClip(Clip clip) {
    this.clip = clip;

    // A clip without a thumbnail URL throws a NullPointerException here.
    thumbnailView.setImageUrl(Objects.requireNonNull(clip.thumbnailUrl));
    captionEditor.setHint(R.string.hint_message);
    // The caption is shown with its links styled in the teal_4 color.
    captionEditor.setText(TextLinkifier.linkifyTextWithColor(getActivity(), this.clip.caption,
                                           ContextCompat.getColor(requireContext(), R.color.teal_4)));
  }

  public void setInputsEnabled(boolean enabled) {
    facebookSwitch.setEnabled(enabled);
    twitterSwitch.setEnabled(enabled);
    redditButton.setEnabled(enabled);
    captionEditor.setEnabled(enabled);
  }

  /**
   * Also persists the choice under the key read on a fresh start. The switch listener skips the
   * change made here, so the listener hears of it once, and only when notify is set.
   */
  public void setFacebookShare(boolean shared,
                               boolean notify) {
    this.facebookShare = shared;
    facebookSwitch.setChecked(facebookShare);

    PrefsStore.putBoolean(getString(R.string.preference_key_facebook), facebookShare);

    if (notify)
      listener.onFacebookShareChanged(facebookShare);
  }

  public void setListener(ShareClipListener value) {
    listener = value;
  }

  public void setRedditShare(boolean shared) {
    // make sure subreddit is set
    String subreddit = RedditSession.getSubreddit();
    // Enabling Reddit without a chosen subreddit is refused: the session is switched off and the
    // button shows the off label.
    if (subreddit == null && shared) {
      Log.e(TAG, "No subreddit on set, disable");
      RedditSession.setEnabled(false);
      shared = false;
    }

    // update label
    this.redditShare = shared;
    if (redditShare) {
      // The label reads as the user's own profile when the subreddit equals the profile name;
      // otherwise it is the subreddit name.
      String label = subreddit.equals(RedditSession.getProfile()) ? getString(R.string.label_your_profile)
          : subreddit;
      redditButton.setText(label);
    }
    else
      redditButton.setText(R.string.label_off);
  }

  public void setSchedule(Schedule schedule,
                          long time) {
    this.schedule = schedule;
    this.time = time;
    // The thumbnail comes from the schedule at the given time, and the hint differs from the one a
    // clip gets.
    thumbnailView.loadImage(this.schedule, this.time);
    captionEditor.setHint(R.string.hint_caption);
  }

  public void setTwitterShare(boolean shared,
                              boolean notify) {
    this.twitterShare = shared;
    twitterSwitch.setChecked(twitterShare);

    // Mirrors setFacebookShare: it writes the same kind of stored key and notifies the host once,
    // only when notify is set.
    PrefsStore.putBoolean(getString(R.string.preference_key_twitter), twitterShare);

    if (notify)
      listener.onTwitterShareChanged(twitterShare);
  }

  public void updateFacebookAccount(boolean enable) {
    String accountName = PrefsStore.getString("fb_page_account_name", null);
    // The name is shown only when sharing is on and a name is stored; otherwise the row is hidden.
    if (enable && accountName != null) {
      facebookAccountName.setText(accountName);
      facebookAccountName.setVisibility(View.VISIBLE);
    }
    else
      facebookAccountName.setVisibility(View.GONE);
  }

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data) {
    switch (requestCode) {
      case 8:
        // Only a successful result replaces the caption and resets both flags, so the next focus
        // opens the editor again.
        if (resultCode == android.app.Activity.RESULT_OK) {
          String text = data.getStringExtra(Intents.EXTRA_TEXT);
          captionEditor.setText(TextLinkifier.linkifyTextWithColor(getActivity(), text,
                                                 ContextCompat.getColor(requireContext(), R.color.teal_4)));
          captionEditor.clearFocus();
          captionEditorEnabled = true;
          loaded = false;
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle b) {
    // The views are found here so that onViewCreated and all setters can use them; none of those
    // work before this runs.
    View view = inflater.inflate(R.layout.fragment_share_clip, container, false);

    thumbnailView = (RkThumbnailView) view.findViewById(R.id.view_thumbnail);
    captionEditor = (EditText) view.findViewById(R.id.edit_caption);
    facebookSwitch = (Switch) view.findViewById(R.id.switch_facebook);
    twitterSwitch = (Switch) view.findViewById(R.id.switch_twitter);
    redditButton = (RobotoTextView) view.findViewById(R.id.button_reddit);
    facebookAccountName = (RobotoTextView) view.findViewById(R.id.text_account_name);

    return view;
  }
}
