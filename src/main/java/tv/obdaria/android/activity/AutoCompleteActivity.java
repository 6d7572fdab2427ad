/*
 * Text editor panel that slides in from an offset given by the caller, suggests hashtags and
 * mentions while the user types, and returns the edited text. The edit text reports hashtag or
 * mention queries; these set listMode and feed one of two suggestion fragments, and each
 * fragment's count listener shows or hides its container. Back presses, the OK button and
 * suggestion picks all go through hideLists or dismissPanel. dismissPanel slides the panel away
 * before returnResult finishes with RESULT_OK and the text, and listMode survives recreation
 * through the saved state.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.api.TextLinkifier;

import app.clip.Intents;

import host.BaseActivity;

import model.Profile;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.HashtagListFragment;
import tv.obdaria.android.fragment.ProfileListFragment;
import tv.obdaria.android.view.AutoCompleteEditText;
import tv.obdaria.android.view.RobotoTextView;

public final class AutoCompleteActivity extends BaseActivity {

    /**
     * While true, a back press with a list showing only disarms the flag. The next press, or any
     * press with no list showing, dismisses the panel, and a touch on the edit text sets the flag
     * again.
     */
    private boolean backPressArmed = true;

    /**
     * Which list the last query targeted: 0 for none, 1 for hashtags, 2 for profiles. hideLists
     * clears only that list and then resets the value to 0.
     */
    private int listMode = 0;

    /**
     * Panel's vertical offset at the start of the slide-in and the end of the slide-out. It comes
     * from EXTRA_TOP and is 0 when that extra is absent.
     */
    private int startTranslationY;
    /**
     * Resting offset once the panel is shown, from the margin_8 dimension.
     */
    private int shownTranslationY;

    private RelativeLayout panelLayout;
    private AutoCompleteEditText editText;
    private RobotoTextView charCountView;

    private FrameLayout hashtagListContainer;
    private FrameLayout profileListContainer;

    private HashtagListFragment hashtagListFragment;
    private ProfileListFragment profileListFragment;

    /**
     * Passing null as the search text clears that fragment's query. With listMode 0 nothing is
     * hidden, but the mode is still reset.
     */
    private void hideLists() {
        if (listMode == 1) {
            hashtagListContainer.setVisibility(View.GONE);
            hashtagListFragment.onSearchTextChanged(null);
            hashtagListFragment.setUserVisibleHint(false);
        } else if (listMode == 2) {
            profileListContainer.setVisibility(View.GONE);
            profileListFragment.searchByEmail(null);
            profileListFragment.setUserVisibleHint(false);
        }

        listMode = 0;
    }

    private boolean isListVisible() {
        // Reads the containers' visibility, so it reflects what the count listeners last showed
        // regardless of listMode.
        return (hashtagListContainer.getVisibility() == View.VISIBLE) || (profileListContainer.getVisibility() == View.VISIBLE);
    }

    private boolean onEditTextTouch(View v, MotionEvent event) {
        if (!backPressArmed) {
            backPressArmed = true;
        }

        // All touch events arm the back press button
        hideLists();
        // Returning false leaves the touch unconsumed, so the edit text still handles it normally.
        return false;
    }

    private boolean onEditTextKey(int keyCode, KeyEvent event) {
        // Acts only on the key-up of back. Example: a list is showing and the flag is set, so the
        // first back clears the flag and returns false, leaving the event unconsumed; the second
        // back hides both lists, dismisses the panel and returns true to consume it.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backPressArmed && isListVisible()) {
                    backPressArmed = false;
                } else {
                    profileListContainer.setVisibility(View.GONE);
                    hashtagListContainer.setVisibility(View.GONE);
                    hashtagListFragment.setUserVisibleHint(false);
                    profileListFragment.setUserVisibleHint(false);

                    dismissPanel();
                    return true;
                }
            }
        }

        return false;
    }

    private void onOkClicked(View v) {
        // Hides both lists directly, regardless of listMode, before the panel slides away.
        profileListContainer.setVisibility(View.GONE);
        hashtagListContainer.setVisibility(View.GONE);
        hashtagListFragment.setUserVisibleHint(false);
        profileListFragment.setUserVisibleHint(false);

        dismissPanel();
    }

    private void onHashtagSelected(String hashtag) {
        // Passes the chosen hashtag to the edit text, then closes the list so the next query
        // starts from mode 0.
        editText.insertSuggestion(hashtag);
        hideLists();
    }

    private void onHashtagCountChanged(int count) {
        // A count of 0 hides the container. Any positive count shows it and marks the fragment as
        // visible to the user.
        if (count > 0) {
            hashtagListContainer.setVisibility(View.VISIBLE);
            hashtagListFragment.setUserVisibleHint(true);
        } else {
            hashtagListContainer.setVisibility(View.GONE);
            hashtagListFragment.setUserVisibleHint(false);
        }
    }

    private void onProfileSelected(Profile record) {
        // Only the profile's username is inserted into the text.
        editText.insertSuggestion(record.username);
        hideLists();
    }

    private void onProfileCountChanged(int count) {
        if (count > 0) {
            profileListContainer.setVisibility(View.VISIBLE);
            profileListFragment.setUserVisibleHint(true);
        } else {
            profileListContainer.setVisibility(View.GONE);
            profileListFragment.setUserVisibleHint(false);
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        // The caller receives the full text under EXTRA_TEXT.
        data.putExtra(Intents.EXTRA_TEXT, this.editText.getText().toString());

        setResult(RESULT_OK, data);
        finish();
        // Replaces the default close animation with a fade-out, and no enter animation plays for
        // the screen underneath.
        overridePendingTransition(0, R.anim.anim_activity_auto_complete_fade_out);
    }

    private void dismissPanel() {
        // Focus is cleared and the keyboard hidden before the 150 ms slide back to
        // startTranslationY. The result is returned only from the animation's end action, so the
        // caller gets it after the panel has moved away.
        editText.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        panelLayout.animate()
                   .setDuration(150)
                   .translationY(startTranslationY)
                   .setInterpolator(interpolator)
                   .withEndAction(this::returnResult);
    }

    private void slideInPanel() {
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // Jumps the panel to the start offset first, so the 300 ms slide always begins from the
        // same place.
        panelLayout.setTranslationY(startTranslationY);
        panelLayout.animate()
                   .setDuration(300)
                   .translationY(shownTranslationY)
                   .setInterpolator(interpolator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        actionBarEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auto_complete);

        FragmentManager fm = this.getSupportFragmentManager();

        // Hold on to references for these so we can manipulate the IME and the activity transition
        panelLayout = findViewById(R.id.layout_auto_complete);
        editText = findViewById(R.id.edit_text);
        charCountView = findViewById(R.id.text_char_count);
        RobotoTextView okText = findViewById(R.id.text_ok);

        hashtagListContainer = findViewById(R.id.layout_list_1);
        profileListContainer = findViewById(R.id.layout_list_2);

        // Reuses the fragment if one is found; otherwise creates one and adds it to its list
        // container.
        hashtagListFragment = (HashtagListFragment) fm.findFragmentById(R.id.fragment_hashtag_list);
        if (hashtagListFragment == null) {
            hashtagListFragment = new HashtagListFragment();
            fm.beginTransaction()
              .add(R.id.layout_list_1, hashtagListFragment)
              .commit();
        }

        profileListFragment = (ProfileListFragment) fm.findFragmentById(R.id.fragment_profile_list);
        if (profileListFragment == null) {
            profileListFragment = new ProfileListFragment();
            fm.beginTransaction()
              .add(R.id.layout_list_2, profileListFragment)
              .commit();
        }

        // Each query records which list is active and forwards the text to that fragment; the
        // fragment's count listener then decides whether the list appears. Dismissing the
        // autocomplete hides the active list.
        editText.setOnAutoCompleteListener(new AutoCompleteEditText.AutoCompleteListener() {
            @Override
            public void onDismiss() {
                hideLists();
            }

            @Override
            public void onHashtagQuery(String query) {
                listMode = 1;
                hashtagListFragment.onSearchTextChanged(query);
            }

            @Override
            public void onMentionQuery(String query) {
                listMode = 2;
                profileListFragment.searchByEmail(query);
            }
        });

        // Listen for events to handle back button.  We have to track several separate
        // state manipulations as part of this behavior
        editText.setOnTouchListener(this::onEditTextTouch);
        editText.setKeyImeListener(this::onEditTextKey);

        // Listen to the text field and update the character count in the upper right
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count ignores leading and trailing whitespace. For "  hi " it shows 2, and
                // text that is empty or all spaces clears the label.
                int length = editText.getText()
                                     .toString()
                                     .trim()
                                     .length();

                charCountView.setText(length > 0 ? Integer.toString(length) : null);
            }
        });

        // Listen to the button that simply dismisses the panel
        okText.setOnClickListener(this::onOkClicked);

        // Begin with no list of hashtags showing, and listen for when a hashtag is selected
        hashtagListFragment.setUserVisibleHint(false);
        // Picking a hashtag inserts it and hides the list; count changes show or hide the
        // container.
        hashtagListFragment.setSelectListener(this::onHashtagSelected);
        hashtagListFragment.setCountListener(this::onHashtagCountChanged);

        profileListFragment.setUserVisibleHint(false);
        profileListFragment.setFollowVisible(false);
        // Picking a profile inserts its username, and count changes show or hide its container.
        profileListFragment.setProfileClickListener(this::onProfileSelected);
        profileListFragment.setCountListener(this::onProfileCountChanged);

        // Load extras
        Intent intent = getIntent();
        // With no EXTRA_TOP the panel slides from offset 0.
        startTranslationY = intent.getIntExtra(Intents.EXTRA_TOP, 0);
        shownTranslationY = getResources().getDimensionPixelSize(R.dimen.margin_8);

        // Update text if we're not restored
        if (savedInstanceState == null) {
            String text = intent.getStringExtra(Intents.EXTRA_TEXT);
            // The cursor defaults to the end of the text: for "abc" with no EXTRA_SELECTION both
            // selection ends are 3, and an empty or null text gives 0.
            int selection = intent.getIntExtra(Intents.EXTRA_SELECTION, !TextUtils.isEmpty(text) ? text.length() : 0);
            String hint = intent.getStringExtra(Intents.EXTRA_HINT);

            editText.setText(TextLinkifier.linkifyTextWithColor(this, text, ContextCompat.getColor(this, R.color.teal_4)));
            editText.setSelection(selection, selection);
            editText.setHint(hint);

            // Slide in the panel
            slideInPanel();
        } else {
            // Restores which list was active, so hideLists still clears the right one.
            listMode = savedInstanceState.getInt("code");
        }

        // Show the keyboard
        editText.requestFocus();
        InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // If the service is null, the keyboard is not toggled.
        if (im != null) {
            // SHOW_IMPLICIT shows the keyboard as an implicit request; HIDE_IMPLICIT_ONLY limits
            // hiding to a keyboard that was shown implicitly.
            im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }


    /**
     * Saves listMode under "code", the key onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //  store member state values that need to survive device and Activity destruction/re-creation below
        outState.putInt("code", this.listMode);
    }
}
