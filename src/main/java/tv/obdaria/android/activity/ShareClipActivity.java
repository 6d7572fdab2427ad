/*
 * Lets the user post a new clip or share an existing one to up to three networks, coded 1 for
 * Facebook, 2 for Twitter and 3 for Reddit. Pressing share either creates the clip through a
 * CreateClipRequest or, when launched with a clip, goes straight to sharing. proceedAfterShare
 * then runs the chosen networks one at a time in a fixed order, and each ShareStepCallback marks
 * its network done and calls back into it. Ticking a network in the fragment runs its login
 * straight away and unticks it if the login fails. When nothing is pending, the flow either counts
 * the share and finishes or opens the main screen with the new clip.
 */
package tv.obdaria.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clip.Intents;
import app.clip.Services;

import model.Clip;
import model.Schedule;

import com.android.volley.VolleyError;

import api.request.CreateClipRequest;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ScheduleListFragment;
import tv.obdaria.android.fragment.ShareClipFragment;

import app.api.AppUtils;
import app.api.NetworkMonitor;
import app.api.PrefsStore;
import app.api.RedditSession;

public final class ShareClipActivity extends SocialLoginActivity
{
    private static final String TAG = AppUtils.buildLogTag(ShareClipActivity.class);

    private ShareClipFragment clipFragment;
    private TextView shareButton;
    private ProgressBar progressBar;

    /**
     * True from the moment sharing starts until a clip error resets it; it is saved with the
     * instance state so that a recreated activity doesn't resume a half-run share.
     */
    private boolean processing;
    /**
     * Set by any successful share step; the existing-clip ending counts a share only when this is
     * true.
     */
    private boolean anyShared;
    /**
     * For each network, the share flag says it is chosen and the idle flag says no share is
     * pending. They start as opposites, and a finished share step sets idle back to true while the
     * share flag stays set, so proceedAfterShare skips that network from then on.
     */
    private boolean facebookShare;
    private boolean facebookIdle = true;
    private boolean twitterShare;
    private boolean twitterIdle = true;
    private boolean redditShare;
    private boolean redditIdle = true;

    // share schedule start parameters
    private Schedule sharedItem;
    private long showId;
    private long seasonId;
    private long clipStartMs;
    private long clipEndMs;
    private long videoId;
    /**
     * Comes from EXTRA_CLIP at launch, or from onClipCreated once the server returns the new clip;
     * every share step reads its id.
     */
    private Clip clip;

    /**
     * Finishes this activity when the clip-flow cancel broadcast arrives; it is registered only
     * for the new-clip flow and released in onDestroy.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * True when launched with EXTRA_CLIP; it chooses the title, button text, the end of the share
     * chain, the exit animation and whether the cancel menu shows.
     */
    private boolean fromExistingClip = false;

    /**
     * Runs at most one share per call: the first chosen network still pending, in the order
     * Facebook, Twitter, Reddit, and that network's callback calls back here when done. For
     * example, with Facebook and Reddit chosen, the first call shares to Facebook; the callback
     * sets facebookIdle and calls again, which shares to Reddit; the third call finds nothing
     * pending and ends the flow.
     */
    private void proceedAfterShare()
    {
        if (facebookShare && !facebookIdle)
        {
            shareToFacebookFeed(clip, clipFragment.getCaption(), new ShareStepCallback(1));
        }
        else if (twitterShare && !twitterIdle)
        {
            shareToTwitter(clip, clipFragment.getCaption(), new ShareStepCallback(2));
        }
        else if (redditShare && !redditIdle)
        {
            shareToReddit(clip, RedditSession.getSubreddit(), clipFragment.getCaption(), new ShareStepCallback(3));
        }
        else
        {
            // launched with an existing clip
            if (fromExistingClip)
            {
                if (anyShared)
                {
                    // count shares
                    int shareCount = PrefsStore.getInt("share_count", 0) + 1;
                    PrefsStore.putInt("share_count", shareCount);

                    // if we haven't opened this before, and we've reached our desired count, open the like dialog
                    if (!PrefsStore.getBoolean("like_app_displayed", false) && shareCount == 3)
                    {
                        // The flag is stored before launching, so the like screen opens at most
                        // once, and since the check is shareCount == 3, a stored count of 2
                        // becomes 3 and opens it while counts past 3 never do.
                        PrefsStore.putBoolean("like_app_displayed", true);
                        startActivity(new Intent(ShareClipActivity.this, LikeAppActivity.class));
                        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
                    }
                }

                // The existing-clip flow ends here whether or not any share succeeded.
                finish();
            }
            else
            {
                // A new clip goes on to the main screen carrying the created clip; this method
                // doesn't finish the activity on that path.
                startActivity(Intents.mainIntent(clip));
            }
        }
    }

    /**
     * Asks the login layer about Reddit (network 3); the third argument is false on the first try
     * and true on the single retry that onVerifyResult makes after result 3.
     */
    private void verifyAccounts(final boolean firstAttempt)
    {
        ResultCallback verifyCallback = result -> onVerifyResult(firstAttempt, result);
        loginForShare(3, verifyCallback, !firstAttempt);
    }

    /**
     * Locks the share button and inputs and shows progress while Reddit is verified;
     * onVerifyResult or onActivityResult unlocks them again. Called when the subreddit row is
     * clicked and when launched for Reddit with Reddit off.
     */
    private void startPosting()
    {
        shareButton.setEnabled(false);
        clipFragment.setInputsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        verifyAccounts(true);
    }

    /**
     * Result 0 opens the Reddit settings screen under request code 2, whose return
     * onActivityResult handles. Result 3 on the first attempt retries once. Anything else,
     * including a second 3, restores the inputs and turns Reddit sharing off through
     * setRedditShare.
     */
    private void onVerifyResult(boolean firstAttempt, int result)
    {
        if (result == 0)
        {
            startActivityForResult(new Intent(this, RedditSettingsActivity.class), 2);
        }
        else if (result == 3 && firstAttempt)
        {
            verifyAccounts(false);
        }
        else
        {
            clipFragment.setInputsEnabled(true);
            progressBar.setVisibility(View.GONE);
            setRedditShare(false);
        }
    }

    /**
     * Dismiss handler for the empty-caption warning; it lets the user press share again.
     */
    private void reenableShareButton(DialogInterface dialog)
    {
        shareButton.setEnabled(true);
    }

    /**
     * The isEnabled check followed by an immediate disable keeps a double tap from starting two
     * posts. Reddit needs a caption, so an empty one shows a warning instead, and the button comes
     * back only when that dialog is dismissed.
     */
    private void onShareClicked(View v)
    {
        if (shareButton.isEnabled())
        {
            shareButton.setEnabled(false);
            String caption = clipFragment.getCaption();

            if (redditShare && caption.isEmpty())
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.label_reddit)
                        .setMessage(R.string.alert_reddit_no_caption)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.setOnDismissListener(d -> reenableShareButton(d));
                dialog.show();
            }
            else
            {
                // From here processing stays true until a clip error, so a recreated activity
                // won't restart the share.
                processing = true;
                clipFragment.setInputsEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // An existing clip already has an id, so sharing starts at once; otherwise the
                // clip is created first and onClipCreated continues the chain.
                if (fromExistingClip)
                {
                    proceedAfterShare();
                }
                else
                {
                    createClip();
                }
            }
        }
    }

    /**
     * Success callback of CreateClipRequest: it stores the clip every share step needs, marks its
     * schedule selected in the list, bumps the stored clip_count and logs the creation before
     * sharing starts.
     */
    private void onClipCreated(Clip result)
    {
        clip = result;
        ScheduleListFragment.setSelectedSchedule(sharedItem, true);
        int clipCount = PrefsStore.getInt("clip_count", 0) + 1;
        PrefsStore.putInt("clip_count", clipCount);
        Services.getPreferenceStore().logClipCreated(this, clip.id);
        proceedAfterShare();
    }

    /**
     * Failure undoes everything onShareClicked locked and clears processing so the user can press
     * share again; no share step has run yet at this point.
     */
    private void onClipError(VolleyError error)
    {
        Log.e(TAG, "Error creating clip", error);
        AppUtils.showShortToast(R.string.toast_create_clip_failed);

        processing = false;
        clipFragment.setInputsEnabled(true);
        shareButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the request from the launch extras and the current caption, and submitRequest reports
     * to onClipCreated or onClipError. sharedItem must be non-null here, so this path needs
     * EXTRA_SCHEDULE in the launch intent.
     */
    private void createClip()
    {
        int scheduleId = sharedItem.id;
        String caption = clipFragment.getCaption();

        submitRequest(new CreateClipRequest(scheduleId, clipStartMs, clipEndMs, videoId, showId,
                seasonId, caption, null, true, this::onClipCreated, this::onClipError, this));
    }

    /**
     * Keeps redditIdle the opposite of redditShare and mirrors the choice into the fragment and
     * RedditSession, which onCreate reads back on a fresh launch. The button is always enabled for
     * a new clip, and for an existing one only when some network is chosen.
     */
    private void setRedditShare(boolean shared)
    {
        redditShare = shared;
        redditIdle = !shared;
        boolean buttonEnabled = shared || facebookShare || twitterShare;
        shareButton.setEnabled(buttonEnabled || !fromExistingClip);
        clipFragment.setRedditShare(shared);
        RedditSession.setEnabled(shared);
    }

    /**
     * The exit animation is set right after super.finish so it applies to this close; the
     * existing-clip flow keeps the default animation.
     */
    @Override
    public void finish()
    {
        super.finish();

        // Override out animation when not launched from existing clip
        if (!fromExistingClip)
        {
            overridePendingTransition(0, R.anim.anim_activity_out);
        }
    }

    /**
     * Request code 2 is the Reddit settings screen opened by onVerifyResult. The result code is
     * ignored, and the session's enabled state decides the Reddit choice instead; other codes go
     * to SocialLoginActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If coming back from reddit subreddit settings activity...
        if (requestCode == 2)
        {
            clipFragment.setInputsEnabled(true);
            progressBar.setVisibility(View.GONE);
            setRedditShare(RedditSession.isEnabled());
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_share_clip);

        clipFragment = (ShareClipFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_create_clip);
        shareButton = (TextView) findViewById(R.id.text_share);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Checkbox listener from the fragment: ticking Facebook or Twitter runs a login for that
        // network at once, and the network stays chosen only when that login returns 0.
        clipFragment.setListener(new ShareClipFragment.ShareClipListener()
        {
            @Override
            public void onFacebookShareChanged(boolean checked)
            {
                facebookShare = checked;
                facebookIdle = !facebookShare;
                shareButton.setEnabled(!checked && (!fromExistingClip || twitterShare || redditShare));

                if (facebookShare)
                {
                    clipFragment.setInputsEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // Inputs stay locked until handleFacebookResult runs.
                    loginForShare(1, this::handleFacebookResult, false);
                }
                else
                {
                    clipFragment.updateFacebookAccount(false);
                }
            }

            private void handleFacebookResult(int result)
            {
                // Any non-zero result unticks Facebook in the fragment and resets both of its
                // flags; afterwards the button is enabled for a new clip, or when any network is
                // still chosen.
                if (result != 0)
                {
                    facebookShare = false;
                    facebookIdle = true;
                    clipFragment.setFacebookShare(facebookShare, false);
                    clipFragment.updateFacebookAccount(false);
                }
                else
                {
                    clipFragment.updateFacebookAccount(true);
                }
                shareButton.setEnabled(!fromExistingClip || facebookShare || twitterShare || redditShare);
                clipFragment.setInputsEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onTwitterShareChanged(boolean checked)
            {
                twitterShare = checked;
                twitterIdle = !twitterShare;
                shareButton.setEnabled(!checked && (!fromExistingClip || facebookShare || redditShare));

                if (twitterShare)
                {
                    clipFragment.setInputsEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // Same login-on-tick flow as Facebook, except that no account row is updated.
                    loginForShare(2, this::handleTwitterResult, false);
                }
            }

            private void handleTwitterResult(int result)
            {
                if (result != 0)
                {
                    twitterShare = false;
                    twitterIdle = true;
                    clipFragment.setTwitterShare(twitterShare, false);
                }
                shareButton.setEnabled(!fromExistingClip || facebookShare || twitterShare || redditShare);
                clipFragment.setInputsEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRedditSubredditClicked()
            {
                // Picking a subreddit goes through the same Reddit verification as a Reddit-only
                // launch.
                startPosting();
            }
        });

        shareButton.setOnClickListener(view -> onShareClicked(view));

        Intent intent = getIntent();
        // EXTRA_CLIP decides the mode: with it, the clip is shared as it is; without it, the
        // schedule, times and ids needed to create one are read, and each missing long defaults to
        // 0.
        clip = intent.getParcelableExtra(Intents.EXTRA_CLIP);
        if (clip == null)
        {
            sharedItem = intent.getParcelableExtra(Intents.EXTRA_SCHEDULE);
            clipStartMs = intent.getLongExtra(Intents.EXTRA_SEGMENT_START, 0);
            clipEndMs = intent.getLongExtra(Intents.EXTRA_SEGMENT_END, 0);
            videoId = intent.getLongExtra(Intents.EXTRA_CLIP_START, 0);
            showId = intent.getLongExtra(Intents.EXTRA_CLIP_END, 0);
            seasonId = intent.getLongExtra(Intents.EXTRA_THUMB_TIME, 0);
        }
        else
        {
            fromExistingClip = true;
        }

        if (savedState == null)
        {
            // One-time reset on the first launch ever: the fragment's Facebook and Twitter choices
            // are cleared, and fb_reset is stored so that this never runs again.
            if (!PrefsStore.getBoolean("fb_reset", false))
            {
                clipFragment.setFacebookShare(false, false);
                clipFragment.setTwitterShare(false, false);
                PrefsStore.putBoolean("fb_reset", true);
            }

            // Fresh launches start from the stored choices, and each idle flag starts as the
            // opposite of its share flag, so every chosen network is pending.
            facebookShare = PrefsStore.getBoolean(getString(R.string.preference_key_facebook), false);
            facebookIdle = !facebookShare;
            twitterShare = PrefsStore.getBoolean(getString(R.string.preference_key_twitter), false);
            twitterIdle = !twitterShare;
            redditShare = RedditSession.isEnabled();
            redditIdle = !redditShare;

            if (fromExistingClip)
            {
                clipFragment.bindClip(clip);

                // A provider extra of 1, 2 or 3 narrows sharing to that one network by turning the
                // other two off and the wanted one on; 0 or any other value keeps the stored
                // choices. Reddit is never switched on directly here, but through startPosting,
                // which verifies the account first.
                int provider = intent.getIntExtra(Intents.EXTRA_PROVIDER, 0);
                if (provider == 1)
                {
                    if (redditShare)
                    {
                        setRedditShare(false);
                    }
                    if (twitterShare)
                    {
                        clipFragment.setTwitterShare(false, true);
                    }
                    if (!facebookShare)
                    {
                        clipFragment.setFacebookShare(true, true);
                    }
                }
                else if (provider == 2)
                {
                    if (redditShare)
                    {
                        setRedditShare(false);
                    }
                    if (facebookShare)
                    {
                        clipFragment.setFacebookShare(false, true);
                    }
                    if (!twitterShare)
                    {
                        clipFragment.setTwitterShare(true, true);
                    }
                }
                else if (provider == 3)
                {
                    if (facebookShare)
                    {
                        clipFragment.setFacebookShare(false, true);
                    }
                    if (twitterShare)
                    {
                        clipFragment.setTwitterShare(false, true);
                    }
                    if (!redditShare)
                    {
                        startPosting();
                    }
                }
            }
            else
            {
                // A new clip shows the schedule being clipped.
                clipFragment.setSchedule(sharedItem, seasonId);
            }
        }
        else
        {
            // Only the three share flags come back, and each idle flag follows its share flag.
            processing = savedState.getBoolean("processing");

            // A share or clip creation was under way when the activity was destroyed. Instead of
            // resuming it, the existing-clip flow closes and the new-clip flow goes to the main
            // screen without a clip.
            if (processing)
            {
                if (fromExistingClip)
                {
                    finish();
                }
                else
                {
                    startActivity(Intents.mainIntent(null));
                }
            }
            else
            {
                facebookShare = savedState.getBoolean("facebook_share");
                twitterShare = savedState.getBoolean("twitter_share");
                redditShare = savedState.getBoolean("reddit_share");
                facebookIdle = !facebookShare;
                twitterIdle = !twitterShare;
                redditIdle = !redditShare;
            }
        }

        if (fromExistingClip)
        {
            getActionBar().setTitle(R.string.label_share);
            shareButton.setText(R.string.button_share_uppercase);

            // Sharing an existing clip needs at least one network chosen before the button works.
            boolean buttonEnabled = (facebookShare || twitterShare || redditShare);
            shareButton.setEnabled(buttonEnabled);
        }
        else
        {
            getActionBar().setTitle(R.string.label_post);
            shareButton.setText(R.string.button_clipit_uppercase);

            // The null check keeps the receiver registered only once per instance.
            if (finishReceiver == null)
            {
                finishReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        finish();
                    }
                };
                NetworkMonitor.registerClipFlowCancelledReceiver(this, finishReceiver);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Only the new-clip flow offers the cancel item.
        if (!fromExistingClip)
        {
            getMenuInflater().inflate(R.menu.menu_action_bar_share, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (finishReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_cancel)
        {
            // Cancel is sent as a broadcast, and this activity closes when finishReceiver gets it.
            NetworkMonitor.sendClipFlowCancelledBroadcast();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
        // processing is saved so that onCreate can tell a recreation in the middle of a share from
        // an idle one.
        super.onSaveInstanceState(savedState);
        savedState.putBoolean("facebook_share", facebookShare);
        savedState.putBoolean("twitter_share", twitterShare);
        savedState.putBoolean("reddit_share", redditShare);
        savedState.putBoolean("processing", processing);
    }

    /**
     * Completion callback for one network's share; it stays bound to that network code through any
     * retries.
     */
    private class ShareStepCallback implements SocialLoginActivity.ResultCallback
    {
        private final int shareNetwork;

        public ShareStepCallback(int shareNetwork)
        {
            this.shareNetwork = shareNetwork;
        }

        /**
         * Results 3 and 4 lead to a login for the same network, passing true only for 3, and to a
         * retry of the share when that login succeeds; any other result is final.
         */
        @Override
        public void onResult(int result)
        {
            if (result == 3 || result == 4)
            {
                loginForShare(shareNetwork, retryResult -> handleRetryResult(retryResult),
                        result == 3);
            }
            else
            {
                handleShareResult(result);
            }
        }

        /**
         * On 0 the network's idle flag is still false, so proceedAfterShare picks the same network
         * again and repeats its share.
         */
        private void handleRetryResult(int result)
        {
            if (result == 0)
            {
                proceedAfterShare();
            }
            else
            {
                handleShareResult(result);
            }
        }

        /**
         * Marks the network done, then records a success (anyShared plus logging and recordShare)
         * or shows a failure toast, and finally moves the chain on. Reddit result 5 gets neither a
         * toast nor a record, and a network code outside 1 to 3 only moves the chain on.
         */
        private void handleShareResult(int result)
        {
            switch (shareNetwork)
            {
                case 1:
                    facebookIdle = true;
                    if (result == 0)
                    {
                        anyShared = true;
                        Services.getPreferenceStore().logFacebookShare(ShareClipActivity.this, clip.id);
                        Services.getPreferenceStore().recordShare(clip, shareNetwork, !fromExistingClip);
                    }
                    else
                    {
                        AppUtils.showLongToast(R.string.toast_facebook_share_failed);
                    }
                    break;

                case 2:
                    twitterIdle = true;
                    if (result == 0)
                    {
                        anyShared = true;
                        Services.getPreferenceStore().logTwitterShare(ShareClipActivity.this, clip.id);
                        Services.getPreferenceStore().recordShare(clip, shareNetwork, !fromExistingClip);
                    }
                    else
                    {
                        AppUtils.showLongToast(R.string.toast_twitter_share_failed);
                    }
                    break;

                case 3:
                    redditIdle = true;
                    if (result == 0)
                    {
                        anyShared = true;
                        Services.getPreferenceStore().recordShare(clip, shareNetwork, !fromExistingClip);
                    }
                    else if (result != 5)
                    {
                        AppUtils.showLongToast(R.string.toast_reddit_share_failed);
                    }
                    break;
            }
            proceedAfterShare();
        }
    }
}
