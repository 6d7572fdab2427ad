/*
 * Runs one social sign-in or share flow at a time for Facebook, Twitter and Reddit, and reports
 * its outcome to a subclass-supplied ResultCallback using this class's own result codes. The
 * protected entry methods claim the single in-progress slot and store the callback. Each flow then
 * moves forward through SDK callbacks, Volley request listeners, a main-thread timeout and
 * onActivityResult, and ends by calling finishWithResult, which clears the shared flow state
 * before notifying the caller. Facebook flows refresh the token, check permissions and can fetch
 * pages for a chooser whose choice is kept in PrefsStore. Twitter and Reddit flows go through
 * OauthActivity, then exchange the returned verifier or code for stored tokens.
 */
package tv.obdaria.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.api.RedditSession;
import app.api.TwitterOAuth;

import app.clip.Intents;

import app.clip.ui.DialogBuilder;

import app.error.RedditRateLimitError;
import com.android.volley.AuthFailureError;

import com.android.volley.VolleyError;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import host.BaseActivity;

import model.Clip;
import model.RedditToken;
import model.TwitterRequestToken;
import model.TwitterAccessToken;

import api.request.AuthCodeTokenRequest;
import api.request.CurrentUserSubredditRequest;
import api.request.RedditShareRequest;
import api.request.StatusUpdateRequest;
import api.request.RedditTokenRefreshRequest;
import api.request.TwitterAccessTokenRequest;
import api.request.TwitterRequestTokenRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.obdaria.android.R;

public abstract class SocialLoginActivity extends BaseActivity {
  /**
   * Provider ids that subclasses pass to the entry methods, getAuthPair and clearSessions; Twitter
   * and Reddit ids are also sent to OauthActivity as EXTRA_PROVIDER.
   */
  private static final int PROVIDER_FACEBOOK = 1;
  private static final int PROVIDER_TWITTER = 2;
  private static final int PROVIDER_REDDIT = 3;

  /**
   * These result codes belong to this class and are passed to ResultCallback. RESULT_SUCCESS is 0,
   * not Activity.RESULT_OK (-1), which subclasses and onActivityResult use for activity results.
   */
  private static final int RESULT_SUCCESS = 0;
  /**
   * Sent straight to the new caller's callback when a flow is already running; the running flow's
   * state and callback are left untouched.
   */
  private static final int RESULT_IGNORED = 1;
  private static final int RESULT_CANCEL = 2;
  /**
   * Reported when stored credentials are missing or were rejected, for example a Twitter 401 or a
   * second Reddit auth failure after one refresh.
   */
  private static final int RESULT_FAILED_RETRY = 3;
  /**
   * Reported by handleFacebookError for a Graph error code of 200 that is not login-recoverable.
   */
  private static final int RESULT_DUPLICATE = 4;
  /**
   * Reported once the Reddit rate-limit dialog is closed by OK or by cancelling.
   */
  private static final int RESULT_FAILED_SHOW = 5;

  private static final String TAG = AppUtils.buildLogTag(SocialLoginActivity.class);

  /**
   * Request codes for the two OauthActivity launches; any other code falls to the default branch
   * of onActivityResult and reaches the Facebook callback manager.
   */
  private static final int REQUEST_CODE_TWITTER = 0;
  private static final int REQUEST_CODE_REDDIT = 1;

  /**
   * Facebook login modes; they decide which extra read permissions are checked and whether pages
   * are fetched afterwards. 0 means no Facebook flow and is restored by resetState.
   */
  private static final int MODE_LOGIN_SIGNUP = 1;
  private static final int MODE_LOGIN_FRIENDS = 2;
  private static final int MODE_LOGIN_SHARE = 3;
  private static final int MODE_LOGIN_APP = 4;

  /**
   * Receives one of the RESULT_* codes above; finishWithResult calls it after state is reset, so a
   * new flow may start from inside it.
   */
  protected interface ResultCallback {
    void onResult(int result);
  }

  /**
   * One posting target for the page chooser; addPageAndChoose appends the user's own profile with
   * a null token.
   */
  private static class PageAccount {
    public final String id;
    public final String name;
    public final String token;

    public PageAccount(String id, String name, String token) {
      this.id = id;
      this.name = name;
      this.token = token;
    }
  }

  /**
   * List row for the page chooser, sized from a dimension resource and showing a name plus a check
   * mark.
   */
  private static class AccountItemView extends RelativeLayout {
    private final TextView nameText;
    private final ImageView checkMark;

    public AccountItemView(Context context) {
      super(context);

      setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
          getResources().getDimensionPixelSize(R.dimen.account_selector_item_height)));

      inflate(context, R.layout.list_item_account_selector, this);

      nameText = findViewById(R.id.text_account_name);
      checkMark = findViewById(R.id.image_account_selector);
    }

    public void bind(PageAccount account, String storedId) {
      nameText.setText(account.name);

      // INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not a
      // row is marked.
      if (storedId != null && storedId.equals(account.id)) {
        checkMark.setVisibility(View.VISIBLE);
      } else {
        checkMark.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Adapter for the page chooser; the stored page id is read once when the adapter is built, so
   * the check mark reflects the preference at the moment the dialog opens.
   */
  private static class AccountListAdapter extends BaseAdapter {
    private final String storedId;
    private final ArrayList<PageAccount> accounts;

    public AccountListAdapter(ArrayList<PageAccount> accounts) {
      this.accounts = accounts;
      this.storedId = PrefsStore.getString("fb_page_account_id", null);
    }

    @Override
    public int getCount() {
      return accounts.size();
    }

    @Override
    public Object getItem(int position) {
      PageAccount item = null;

      // Out-of-range positions log and return null instead of throwing.
      if (position >= 0 && position < accounts.size()) {
        item = accounts.get(position);
      } else {
        Log.e(TAG, "Bad position in getItem");
      }

      return item;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AccountItemView retView;

      // A recycled view is reused only when it is already an AccountItemView; anything else is
      // replaced with a new row.
      if (convertView instanceof AccountItemView) {
        retView = (AccountItemView) convertView;
      } else {
        retView = new AccountItemView(parent.getContext());
      }

      retView.bind((PageAccount) getItem(position), storedId);

      return retView;
    }
  }

  /**
   * Current Facebook mode (one of the MODE_LOGIN_* values, or 0), read by
   * requestFacebookPermissions and onPermissionConfirmed.
   */
  private int loginMode = 0;
  /**
   * Single-flow guard: set by each entry method and cleared only in resetState; showPageChooser
   * also checks it before opening the dialog.
   */
  private boolean inProgress = false;
  /**
   * Becomes true once the SDK login screen has been shown for this flow. Later missing permissions
   * then bring up an explanation dialog first, instead of reopening the login screen directly.
   */
  private boolean permissionRequested = false;
  private CallbackManager callbackManager;
  private ProfileTracker profileTracker;
  private AccessTokenTracker accessTokenTracker;
  private Handler mainHandler;
  /**
   * The one pending timeout, for either a token refresh or a profile fetch. The tracker callback,
   * the timeout itself or resetState clears it, whichever runs first.
   */
  private Runnable timeoutRunnable;
  private ArrayList<String> pendingPermissions;
  private ResultCallback resultCallback;
  /**
   * Twitter request token and secret, kept between the request-token call, the OauthActivity
   * result and the verifier exchange.
   */
  private String twitterToken;
  private String twitterTokenSecret;
  private String twitterVerifier;
  /**
   * Random state sent to the Reddit OAuth screen; onActivityResult accepts a code only when the
   * returned state equals it.
   */
  private String redditState;
  private String redditCode;

  /**
   * Works out which mode-specific read permission is still missing from the token. If none is
   * missing it moves on (pages for share mode, success otherwise); if one is missing it asks
   * again. SDK login results come back here through the LoginManager callback registered in
   * onCreate.
   */
  private void requestFacebookPermissions(AccessToken accessToken) {
    Set<String> permissions;

    // Without a token every mode permission counts as missing.
    if (accessToken != null) {
      permissions = accessToken.getPermissions();
    } else {
      permissions = Collections.emptySet();
    }

    ArrayList<String> extraPermissions = new ArrayList<>(3);
    int messageId = R.string.alert_facebook_share_permissions;

    // Only signup and friends modes add a permission. Example: signup with a token that holds only
    // public_profile gives ["email"] and the email message. Share and app modes add nothing and
    // keep the default message.
    switch (loginMode) {
      case MODE_LOGIN_SIGNUP:
        if (!permissions.contains("email")) {
          extraPermissions.add("email");
          messageId = R.string.alert_facebook_email_permission;
        }
        break;

      case MODE_LOGIN_FRIENDS:
        if (!permissions.contains("user_friends")) {
          extraPermissions.add("user_friends");
          messageId = R.string.alert_facebook_friends_permission;
        }
        break;
    }

    // Share mode goes on to pick a page; other modes end here with success.
    if (extraPermissions.isEmpty()) {
      if (loginMode == MODE_LOGIN_SHARE) {
        fetchFacebookAccounts();
      } else {
        finishWithResult(RESULT_SUCCESS);
      }
    } else {
      Log.i(TAG, "Need FB permissions");

      pendingPermissions = new ArrayList<>(extraPermissions);

      // public_profile is recorded as pending only; it is not added to the list sent to the login
      // manager.
      if (accessToken == null) {
        pendingPermissions.add("public_profile");
      }

      // The first pass launches the login screen directly. A repeat pass explains the need first:
      // OK relaunches login, while Cancel or back closes the flow with RESULT_CANCEL.
      if (permissionRequested) {
        new AlertDialog.Builder(this)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, (d, w) -> onPermissionConfirmed(extraPermissions, d, w))
            .setNegativeButton(android.R.string.cancel, (d, w) -> onPermissionDeclined(d, w))
            .setOnCancelListener(d -> onPermissionDeclined(d, DialogInterface.BUTTON_NEGATIVE))
            .show();
      } else {
        permissionRequested = true;
        LoginManager.getInstance().logInWithReadPermissions(this, extraPermissions);
      }
    }
  }

  /**
   * Copies the callback before resetState nulls the field, then calls it after the reset. This way
   * the callback sees inProgress false and may start another flow.
   */
  private void finishWithResult(int result) {
    ResultCallback callback = resultCallback;

    resetState();

    if (callback != null) {
      callback.onResult(result);
    }
  }

  /**
   * Fetches the Reddit profile name only if none is cached. doRefresh allows one token refresh on
   * an auth failure, and the retry runs with doRefresh false so the loop ends.
   */
  private void ensureRedditProfile(boolean doRefresh) {
    if (RedditSession.getProfile() == null) {
      startRequest(new CurrentUserSubredditRequest(
          s -> storeRedditName(s),
          e -> onRedditProfileError(doRefresh, e)));
    } else {
      finishWithResult(RESULT_SUCCESS);
    }
  }

  private void onPageSelected(DialogBuilder builder, ArrayList<PageAccount> pages, AdapterView<?> p, View v,
      int pos, long id) {
    // The dialog is dismissed before saving, and the selected entry's id, name and token go under
    // the keys that shareToFacebookFeed reads.
    builder.dismiss();
    PrefsStore.putString("fb_page_account_id", pages.get(pos).id);
    PrefsStore.putString("fb_page_account_name", pages.get(pos).name);
    PrefsStore.putString("fb_page_account_token", pages.get(pos).token);
    finishWithResult(RESULT_SUCCESS);
  }

  private void onPageChooserCancelled(DialogInterface d) {
    finishWithResult(RESULT_CANCEL);
  }

  /**
   * Fires 3000 ms after a profile fetch if the profile tracker has not answered. It stops the
   * tracker so a late answer cannot reach addPageAndChoose after the flow has ended.
   */
  private void onProfileRefreshTimeout() {
    Log.w(TAG, "Profile refresh timeout");

    timeoutRunnable = null;

    if (profileTracker != null) {
      profileTracker.stopTracking();
      profileTracker = null;
    }

    finishWithResult(RESULT_CANCEL);

    AppUtils.showShortToast(R.string.toast_facebook_login_failed);
  }

  /**
   * Builds the list of pages the token can post to. A page is kept if any of its tasks is MANAGE
   * or CREATE_CONTENT; the inner break adds it once even when both appear. A JSONException stops
   * parsing but keeps the pages collected so far.
   */
  private void onPagesResponse(GraphResponse response) {
    FacebookRequestError error = response.getError();

    if (error == null) {
      ArrayList<PageAccount> pages = new ArrayList<>();
      JSONObject json = response.getJSONObject();

      try {
        JSONArray ds = Objects.requireNonNull(json).getJSONArray("data");
        int dl = ds.length();

        for (int i = 0; i < dl; i++) {
          JSONObject d = ds.getJSONObject(i);
          JSONArray ts = d.getJSONArray("tasks");
          int tl = ts.length();

          for (int j = 0; j < tl; j++) {
            String t = ts.getString(j);

            // Example: tasks ["ANALYZE", "CREATE_CONTENT", "MANAGE"] add the page at
            // CREATE_CONTENT and skip MANAGE.
            if (t.equals("MANAGE") || t.equals("CREATE_CONTENT")) {
              String id = d.getString("id");
              String n = d.getString("name");
              String token = d.getString("access_token");

              pages.add(new PageAccount(id, n, token));

              break;
            }
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "Exception parsing pages", e);
      }

      // The chooser needs the user's own profile as an extra entry. If the SDK has not loaded it
      // yet, it is fetched with a tracker racing a 3000 ms timeout.
      if (pages.size() > 0) {
        Profile profile = Profile.getCurrentProfile();

        if (profile == null) {
          Log.w(TAG, "No profile with pages");

          profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
              // Both the tracker and the timeout are cleared first, so only one of the two paths
              // goes on.
              if (profileTracker != null) {
                profileTracker.stopTracking();
                profileTracker = null;
              }

              if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
              }

              if (currentProfile != null) {
                addPageAndChoose(pages, currentProfile);
              } else {
                Log.w(TAG, "No profile on refresh");
                finishWithResult(RESULT_CANCEL);
                AppUtils.showShortToast(R.string.toast_facebook_login_failed);
              }
            }
          };
          profileTracker.startTracking();

          // Tracking starts before the fetch is triggered, so a fast answer is not missed.
          Profile.fetchProfileForCurrentAccessToken();

          timeoutRunnable = () -> onProfileRefreshTimeout();
          mainHandler.postDelayed(timeoutRunnable, 3000);
        } else {
          addPageAndChoose(pages, profile);
        }
      } else {
        Log.i(TAG, "No pages with perms");

        // With no postable pages the saved page choice is dropped, and later reads of these keys
        // fall back to their defaults.
        PrefsStore.remove("fb_page_account_id");
        PrefsStore.remove("fb_page_account_name");
        PrefsStore.remove("fb_page_account_token");
        finishWithResult(RESULT_SUCCESS);
      }
    } else {
      Log.e(TAG, "Error fetching FB pages");
      // handleFacebookError ends the flow; the toast is shown afterwards.
      handleFacebookError(error);
      AppUtils.showShortToast(R.string.toast_facebook_login_failed);
    }
  }

  // region facebook callbacks

  private void onTokenRefreshTimeout(AccessToken accessToken) {
    Log.w(TAG, "Token refresh timeout");

    timeoutRunnable = null;

    if (accessTokenTracker != null) {
      accessTokenTracker.stopTracking();
      accessTokenTracker = null;
    }

    requestFacebookPermissions(accessToken);
  }

  /**
   * Result of the page-feed POST; a Graph error is mapped to a result code by handleFacebookError.
   */
  private void onFacebookShareResponse(GraphResponse response) {
    FacebookRequestError error = response.getError();

    if (error == null) {
      finishWithResult(RESULT_SUCCESS);
    } else {
      Log.e(TAG, "Error sharing to FB");
      handleFacebookError(error);
    }
  }

  // endregion

  private void onPermissionConfirmed(ArrayList<String> extraPermissions, DialogInterface d, int which) {
    // Share mode asks for publish permissions and other modes ask for read permissions; either
    // way, the outcome comes back through the LoginManager callback.
    if (loginMode == MODE_LOGIN_SHARE) {
      LoginManager.getInstance().logInWithPublishPermissions(this, extraPermissions);
    } else {
      LoginManager.getInstance().logInWithReadPermissions(this, extraPermissions);
    }
  }

  private void onPermissionDeclined(DialogInterface d, int which) {
    Log.i(TAG, "FB permissions declined");
    // Clears the pending list before ending the flow as cancelled.
    pendingPermissions = null;
    finishWithResult(RESULT_CANCEL);
  }

  // region reddit callbacks

  private void storeRedditName(String name) {
    // The profile name is saved before success is reported, so the next loginToReddit finds it
    // cached.
    RedditSession.saveProfile(name);
    finishWithResult(RESULT_SUCCESS);
  }

  private void retryRedditProfile() {
    ensureRedditProfile(false);
  }

  private void onRedditProfileError(boolean doRefresh, VolleyError error) {
    Log.e(TAG, "Error getting profile", error);

    // An auth failure triggers one token refresh and retry. A second auth failure reports
    // RESULT_FAILED_RETRY, and any other error cancels with a toast.
    if (error instanceof AuthFailureError) {
      if (doRefresh) {
        Log.i(TAG, "Refresh");
        runAfterRedditRefresh(() -> retryRedditProfile());
      } else {
        finishWithResult(RESULT_FAILED_RETRY);
      }
    } else {
      finishWithResult(RESULT_CANCEL);
      AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
    }
  }

  private void onRedditAuthSuccess(RedditToken token) {
    // The new token is saved before the profile request, which needs it; refresh is allowed
    // because the token is fresh.
    RedditSession.saveToken(token);
    ensureRedditProfile(true);
  }

  private void onRedditAuthError(VolleyError error) {
    Log.e(TAG, "Reddit auth error", error);
    finishWithResult(RESULT_CANCEL);
    AppUtils.showShortToast(R.string.toast_reddit_login_failed);
  }

  private void onRedditPostSuccess(Void aVoid) {
    finishWithResult(RESULT_SUCCESS);
  }

  private void retryRedditPost(Clip clip, String title, String subreddit) {
    postToReddit(clip, title, subreddit, false);
  }

  private void dismissRedditRateLimit(DialogInterface d, int which) {
    finishWithResult(RESULT_FAILED_SHOW);
  }

  private void onRedditPostError(boolean doRefresh, Clip clip, String title, String subreddit, VolleyError error) {
    Log.e(TAG, "Reddit post error", error);

    // Same refresh-once rule as the profile fetch. A rate-limit error instead shows the server's
    // message in a dialog and ends with RESULT_FAILED_SHOW once that dialog closes.
    if (error instanceof AuthFailureError) {
      if (doRefresh) {
        Log.i(TAG, "Refresh");
        runAfterRedditRefresh(() -> retryRedditPost(clip, title, subreddit));
      } else {
        finishWithResult(RESULT_FAILED_RETRY);
      }
    } else if (error instanceof RedditRateLimitError) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.label_reddit)
          .setMessage(error.getMessage())
          .setPositiveButton(android.R.string.ok, (d, w) -> dismissRedditRateLimit(d, w))
          .setOnCancelListener(d -> dismissRedditRateLimit(d, DialogInterface.BUTTON_POSITIVE))
          .show();
    } else {
      finishWithResult(RESULT_CANCEL);
    }
  }

  /**
   * Saves the refreshed token before running the retry, so the retried request uses it.
   */
  private static void runAfterRedditAuth(Runnable runnable, RedditToken token) {
    RedditSession.saveToken(token);
    runnable.run();
  }

  private void onRedditRefreshError(VolleyError error) {
    Log.e(TAG, "Refresh error", error);

    // A rejected refresh (auth failure or HTTP 400) asks the caller to log in again. Other
    // failures are treated as connection errors and show a toast.
    if (error instanceof AuthFailureError ||
        (error.networkResponse != null && error.networkResponse.statusCode == 400)) {
      finishWithResult(RESULT_FAILED_RETRY);
    } else {
      finishWithResult(RESULT_CANCEL);
      AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
    }
  }

  // endregion

  // region twitter callbacks

  private void onTwitterTokenReceived(TwitterAccessToken accessToken) {
    // The access token and secret replace the request token in the fields and are stored for later
    // shares.
    twitterToken = accessToken.token;
    twitterTokenSecret = accessToken.tokenSecret;
    TwitterOAuth.storeTwitterToken(twitterToken, twitterTokenSecret);
    finishWithResult(RESULT_SUCCESS);
  }

  private void onTwitterAuthError(VolleyError error) {
    Log.e(TAG, "TW auth error", error);
    finishWithResult(RESULT_CANCEL);
    AppUtils.showShortToast(R.string.toast_twitter_login_failed);
  }

  private void onTwitterCallback(TwitterRequestToken result) {
    // Only a confirmed request token goes on. Its token and secret are kept for the verifier
    // exchange and for the match check in onActivityResult.
    if (result.confirmed) {
      twitterToken = result.token;
      twitterTokenSecret = result.tokenSecret;

      Intent intent = new Intent(this, OauthActivity.class)
          .putExtra(Intents.EXTRA_PROVIDER, PROVIDER_TWITTER)
          .putExtra(Intents.EXTRA_TOKEN, twitterToken);

      startActivityForResult(intent, REQUEST_CODE_TWITTER);
    } else {
      Log.e(TAG, "TW callback not confirmed");
      finishWithResult(RESULT_CANCEL);
      AppUtils.showShortToast(R.string.toast_twitter_login_failed);
    }
  }

  private void onTwitterRequestError(VolleyError error) {
    Log.e(TAG, "TW request error", error);
    finishWithResult(RESULT_CANCEL);
    AppUtils.showShortToast(R.string.toast_twitter_login_failed);
  }

  private void onTweetPosted(Void aVoid) {
    finishWithResult(RESULT_SUCCESS);
  }

  private void onTweetError(VolleyError error) {
    Log.e(TAG, "Error posting tweet", error);

    // A 401 clears the stored Twitter token so the caller can log in again; other errors just
    // cancel.
    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
      TwitterOAuth.storeTwitterToken(null, null);
      finishWithResult(RESULT_FAILED_RETRY);
    } else {
      finishWithResult(RESULT_CANCEL);
    }
  }

  // endregion

  // region reddit auth

  private void exchangeRedditCode() {
    startRequest(new AuthCodeTokenRequest(
        redditCode,
        p -> onRedditAuthSuccess(p),
        e -> onRedditAuthError(e)));
  }

  /**
   * Three cases: a token and a cached profile succeed at once; a token without a profile fetches
   * the profile; no token opens OauthActivity with a new random state.
   */
  private void loginToReddit(boolean clearSession) {
    if (clearSession) {
      clearSessions(PROVIDER_REDDIT);
    }

    RedditToken token = RedditSession.getToken();

    if (token != null) {
      if (RedditSession.getProfile() != null) {
        finishWithResult(RESULT_SUCCESS);
      } else {
        Log.w(TAG, "Need profile");
        ensureRedditProfile(true);
      }
    } else {
      Log.i(TAG, "Need Reddit login");

      redditState = UUID.randomUUID().toString();

      startActivityForResult(new Intent(this, OauthActivity.class)
          .putExtra(Intents.EXTRA_PROVIDER, PROVIDER_REDDIT)
          .putExtra(Intents.EXTRA_STATE, redditState), REQUEST_CODE_REDDIT);
    }
  }

  private void postToReddit(Clip clip, String title, String subreddit, boolean doRefresh) {
    // The subreddit is cut to at most 300 characters, so a 350-character value sends its first
    // 300. Retries pass the original value and cut it again the same way.
    submitRequest(new RedditShareRequest(clip, title, subreddit.substring(0, Math.min(300, subreddit.length())),
        v -> onRedditPostSuccess(v), e -> onRedditPostError(doRefresh, clip, title, subreddit, e)));
  }

  private void runAfterRedditRefresh(Runnable runnable) {
    startRequest(new RedditTokenRefreshRequest(p -> runAfterRedditAuth(runnable, p), e -> onRedditRefreshError(e)));
  }

  // endregion

  private void resetState() {
    inProgress = false;
    resultCallback = null;

    loginMode = 0;
    permissionRequested = false;

    twitterToken = null;
    twitterTokenSecret = null;
    twitterVerifier = null;

    redditState = null;
    redditCode = null;

    if (accessTokenTracker != null) {
      accessTokenTracker.stopTracking();
      accessTokenTracker = null;
    }

    if (profileTracker != null) {
      profileTracker.stopTracking();
      profileTracker = null;
    }

    if (timeoutRunnable != null) {
      mainHandler.removeCallbacks(timeoutRunnable);
      timeoutRunnable = null;
    }
  }

  // region twitter auth

  private void exchangeTwitterVerifier() {
    startRequest(new TwitterAccessTokenRequest(twitterToken, twitterTokenSecret, twitterVerifier,
        t -> onTwitterTokenReceived(t),
        e -> onTwitterAuthError(e)));
  }

  /**
   * An empty stored token or secret starts the request-token step; clearSessions stores empty
   * strings, so a reset always leads there.
   */
  private void loginToTwitter(boolean clearSession) {
    if (clearSession) {
      clearSessions(PROVIDER_TWITTER);
    }

    Pair<String, String> tokenPair = TwitterOAuth.getStoredTwitterToken();

    if (tokenPair.first.isEmpty() || tokenPair.second.isEmpty()) {
      Log.i(TAG, "Need TW login");
      startRequest(new TwitterRequestTokenRequest(t -> onTwitterCallback(t), e -> onTwitterRequestError(e)));
    } else {
      finishWithResult(RESULT_SUCCESS);
    }
  }

  // endregion

  // region facebook auth

  private void showPageChooser(ArrayList<PageAccount> pages) {
    // The chooser opens only while a flow is running; otherwise the flow is closed as cancelled.
    if (inProgress) {
      DialogBuilder builder = new DialogBuilder(this);

      builder.setTitleResource(R.string.label_post_to);
      builder.setAdapter(new AccountListAdapter(pages));

      builder.setOnItemClickListener((p, v, pos, id) -> onPageSelected(builder, pages, p, v, pos, id));

      builder.setOnCancelListener(dialog -> onPageChooserCancelled(dialog));

      builder.show();
    } else {
      Log.w(TAG, "Not in process when choosing account");
      finishWithResult(RESULT_CANCEL);
    }
  }

  private void fetchFacebookAccounts() {
    // Asks the Graph API for the user's pages with the current token; the answer goes to
    // onPagesResponse.
    new GraphRequest(AccessToken.getCurrentAccessToken(), "me/accounts", null, HttpMethod.GET,
        r -> onPagesResponse(r)).executeAsync();
  }

  private void addPageAndChoose(ArrayList<PageAccount> pages, Profile profile) {
    // The user's own profile is appended last with a null token, so picking it stores no page
    // token.
    pages.add(new PageAccount(profile.getId(), profile.getName(), null));

    String storedId = PrefsStore.getString("fb_page_account_id", null);

    // A saved id that is no longer in the list is cleared. Example: saved id X with entries [A, B,
    // own profile] drops all three keys, so no row shows a check mark.
    if (storedId != null) {
      boolean found = false;

      for (PageAccount p : pages) {
        if (p.id.equals(storedId)) {
          found = true;
          break;
        }
      }

      if (!found) {
        PrefsStore.remove("fb_page_account_id");
        PrefsStore.remove("fb_page_account_name");
        PrefsStore.remove("fb_page_account_token");
      }
    }

    showPageChooser(pages);
  }

  private void handleFacebookError(FacebookRequestError error) {
    Log.e(TAG, "FB error: " + error.toString());

    // The login-recoverable category is checked before the error code, so a recoverable error with
    // code 200 still reports RESULT_FAILED_RETRY.
    if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
      finishWithResult(RESULT_FAILED_RETRY);
    } else if (error.getErrorCode() == 200) {
      finishWithResult(RESULT_DUPLICATE);
    } else {
      finishWithResult(RESULT_CANCEL);
    }
  }

  /**
   * Stores the mode first, since the refresh and permission callbacks read it. With an existing
   * token, a refresh races a 3000 ms timeout; without one, the SDK login starts with the mode's
   * permissions.
   */
  private void loginToFacebook(int mode, boolean clearSession) {
    loginMode = mode;

    if (clearSession) {
      clearSessions(PROVIDER_FACEBOOK);
    }

    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken != null) {
      // refresh the token first; on timeout the current one is used
      accessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
          // Stops the tracker and cancels the timeout so the timeout cannot also call
          // requestFacebookPermissions.
          if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
            accessTokenTracker = null;
          }

          if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
          }

          if (newToken != null) {
            requestFacebookPermissions(newToken);
          } else {
            Log.w(TAG, "No token on refresh");
            // A refresh that ends with no token restarts the login with clearSession true, which
            // logs out first and then takes the no-token branch.
            loginToFacebook(loginMode, true);
          }
        }
      };
      accessTokenTracker.startTracking();

      AccessToken.refreshCurrentAccessTokenAsync();

      timeoutRunnable = () -> onTokenRefreshTimeout(accessToken);
      mainHandler.postDelayed(timeoutRunnable, 3000);
    } else {
      Log.i(TAG, "Need FB login");

      ArrayList<String> perms = new ArrayList<>(2);

      // Signup and friends modes mark the permission request as made, so a later missing
      // permission gets the explanation dialog. Share and app modes log in with an empty list.
      switch (loginMode) {
        case MODE_LOGIN_SIGNUP:
          perms.add("email");
          perms.add("user_friends");
          permissionRequested = true;
          break;

        case MODE_LOGIN_FRIENDS:
          perms.add("user_friends");
          permissionRequested = true;
          break;
      }

      // Sized for public_profile plus up to two mode permissions.
      pendingPermissions = new ArrayList<>(3);
      pendingPermissions.add("public_profile");
      pendingPermissions.addAll(perms);

      LoginManager.getInstance().logInWithReadPermissions(this, perms);
    }
  }

  // endregion

  protected void shareAppLinkToFacebook(ResultCallback callback) {
    // Unlike the other entry methods, a call made while a flow is running returns without calling
    // the given callback.
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;
      loginMode = MODE_LOGIN_APP;

      FacebookDialogBase<ShareContent, Sharer.Result> shareDialog = new ShareDialog(this);

      // The share dialog reports through callbackManager, which receives its activity result in
      // the default branch of onActivityResult.
      shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
          Log.w(TAG, "FB post cancel");
          finishWithResult(RESULT_CANCEL);
        }

        @Override
        public void onError(FacebookException e) {
          Log.e(TAG, "FB post error", e);
          finishWithResult(RESULT_CANCEL);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
          finishWithResult(RESULT_SUCCESS);
        }
      });

      ShareContent content = new ShareLinkContent.Builder()
          .setContentUrl(Uri.parse("https://www.videoshare.example/download"))
          .build();

      shareDialog.show(content);
    }
  }

  /**
   * With a saved page token, posts the clip link and message straight to that page's feed through
   * the Graph API. Without one, it opens the SDK share dialog for the clip URL.
   */
  protected void shareToFacebookFeed(Clip clip, String message, ResultCallback callback) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      loginMode = MODE_LOGIN_SHARE;

      String token = PrefsStore.getString("fb_page_account_token", null);

      if (token != null) {
        // With a page token present the saved id is used; "me" is the fallback if no id is stored.
        String accountId = PrefsStore.getString("fb_page_account_id", "me");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
          Log.i(TAG, "Need FB login");
          finishWithResult(RESULT_FAILED_RETRY);
          return;
        }

        // Builds a copy of the current token that carries the stored page token and uses the page
        // id as the user id. All other fields come from the current token. A missing Facebook
        // login has already ended the flow above.
        accessToken = new AccessToken(
            token,
            Objects.requireNonNull(accessToken).getApplicationId(),
            accountId,
            accessToken.getPermissions(),
            accessToken.getDeclinedPermissions(),
            accessToken.getExpiredPermissions(),
            accessToken.getSource(),
            accessToken.getExpires(),
            accessToken.getLastRefresh(),
            accessToken.getDataAccessExpirationTime());

        Bundle params = new Bundle();

        params.putString("link", clip.shareUrl.toString());
        params.putString("message", message);

        // Example: account id 12345 gives the path "/12345/feed".
        new GraphRequest(accessToken, String.format("/%s/feed", accountId), params,
            HttpMethod.POST, r -> onFacebookShareResponse(r)).executeAsync();
      } else {
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(clip.shareUrl.toString()))
            .build();

        FacebookDialogBase<ShareContent, Sharer.Result> shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
          @Override
          public void onCancel() {
            Log.w(TAG, "FB share cancel");
            finishWithResult(RESULT_CANCEL);
          }

          @Override
          public void onError(FacebookException e) {
            Log.e(TAG, "FB share error", e);
            finishWithResult(RESULT_CANCEL);
          }

          @Override
          public void onSuccess(Sharer.Result result) {
            finishWithResult(RESULT_SUCCESS);
          }
        });

        shareDialog.show(content);
      }
    } else {
      Log.e(TAG, "FB share in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  /**
   * Returns a token and secret for the provider. Facebook and Reddit have no secret and use "" for
   * both parts when logged out; an unknown provider returns null.
   */
  protected final Pair<String, String> getAuthPair(int provider) {
    Pair<String, String> tokenPair = null;

    if (provider == PROVIDER_FACEBOOK) {
      AccessToken accessToken = AccessToken.getCurrentAccessToken();

      tokenPair = new Pair<>(accessToken != null ? accessToken.getToken() : "", "");
    } else if (provider == PROVIDER_TWITTER) {
      tokenPair = TwitterOAuth.getStoredTwitterToken();
    } else if (provider == PROVIDER_REDDIT) {
      RedditToken token = RedditSession.getToken();

      tokenPair = new Pair<>(token != null ? token.accessToken : "", "");
    }

    return tokenPair;
  }

  protected boolean hasFriendsPermission() {
    boolean hasFriends = false;
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken != null) {
      // Reads only the current token's granted permissions, with no network call.
      hasFriends = accessToken.getPermissions().contains("user_friends");
    }

    return hasFriends;
  }

  /**
   * Facebook runs in friends mode and Twitter runs its normal login; reset clears the stored
   * session first.
   */
  protected final void loginForFriends(int provider, ResultCallback callback, boolean reset) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      if (provider == PROVIDER_FACEBOOK) {
        loginToFacebook(MODE_LOGIN_FRIENDS, reset);
      } else if (provider == PROVIDER_TWITTER) {
        loginToTwitter(reset);
      }
    } else {
      Log.e(TAG, "Login for friends in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  /**
   * Each provider runs its own login; Facebook uses share mode, which leads on to the page
   * chooser.
   */
  protected final void loginForShare(int provider, ResultCallback callback, boolean reset) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      if (provider == PROVIDER_FACEBOOK) {
        loginToFacebook(MODE_LOGIN_SHARE, reset);
      } else if (provider == PROVIDER_TWITTER) {
        loginToTwitter(reset);
      } else if (provider == PROVIDER_REDDIT) {
        loginToReddit(reset);
      }
    } else {
      Log.e(TAG, "Login for share in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  /**
   * Facebook runs in signup mode, which checks for the email permission once a token exists.
   */
  protected final void loginForSignup(int provider, ResultCallback callback, boolean reset) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      if (provider == PROVIDER_FACEBOOK) {
        loginToFacebook(MODE_LOGIN_SIGNUP, reset);
      } else if (provider == PROVIDER_TWITTER) {
        loginToTwitter(reset);
      }
    } else {
      Log.e(TAG, "Login for signup in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  protected void shareToReddit(Clip clip, String title, String subreddit, ResultCallback callback) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      // Sharing does not start a Reddit login; without a stored token the caller receives
      // RESULT_FAILED_RETRY.
      RedditToken token = RedditSession.getToken();

      if (token != null) {
        // doRefresh true allows one token refresh if the post is rejected for auth.
        postToReddit(clip, title, subreddit, true);
      } else {
        Log.i(TAG, "Need Reddit login");
        finishWithResult(RESULT_FAILED_RETRY);
      }
    } else {
      Log.e(TAG, "Reddit share in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_TWITTER:
        if (resultCode == Activity.RESULT_OK) {
          String token = data.getStringExtra(Intents.EXTRA_TOKEN);

          twitterVerifier = data.getStringExtra(Intents.EXTRA_VERIFIER);

          // The returned token must equal the one sent to OauthActivity and a verifier must be
          // present before the exchange.
          if (token != null && token.equals(twitterToken) && twitterVerifier != null) {
            exchangeTwitterVerifier();
          } else {
            Log.e(TAG, "TW login error");
            finishWithResult(RESULT_CANCEL);
            AppUtils.showShortToast(R.string.toast_twitter_login_failed);
          }
        } else {
          Log.i(TAG, "TW login cancelled");
          finishWithResult(RESULT_CANCEL);
        }
        break;

      case REQUEST_CODE_REDDIT:
        if (resultCode == Activity.RESULT_OK) {
          String error = data.getStringExtra(Intents.EXTRA_ERROR);
          String code = data.getStringExtra(Intents.EXTRA_CODE);
          String state = data.getStringExtra(Intents.EXTRA_STATE);

          // A code is accepted only without an error and with a state matching redditState. An
          // "access_denied" error cancels quietly; any other mismatch cancels with a toast.
          if (error == null && code != null && state != null && state.equals(redditState)) {
            redditCode = code;
            exchangeRedditCode();
          } else if ("access_denied".equals(error)) {
            Log.i(TAG, "Reddit login denied");
            finishWithResult(RESULT_CANCEL);
          } else {
            Log.e(TAG, "Reddit login error");
            finishWithResult(RESULT_CANCEL);
            AppUtils.showShortToast(R.string.toast_reddit_login_failed);
          }
        } else {
          Log.i(TAG, "Reddit login cancelled");
          finishWithResult(RESULT_CANCEL);
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook callback manager so the login and share dialog
        // callbacks run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The handler and callback manager must exist before any entry method runs, because the
    // Facebook flows and timeouts use them.
    mainHandler = new Handler(Looper.getMainLooper());

    callbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onCancel() {
        Log.w(TAG, "FB login cancel");
        finishWithResult(RESULT_CANCEL);
      }

      @Override
      public void onError(FacebookException e) {
        Log.e(TAG, "FB login error", e);
        AppUtils.showShortToast(R.string.toast_facebook_login_failed);
        finishWithResult(RESULT_CANCEL);
      }

      @Override
      public void onSuccess(LoginResult result) {
        // A successful SDK login continues with a permission check on the new token, which may
        // loop back to the login screen.
        AccessToken accessToken = result.getAccessToken();
        requestFacebookPermissions(accessToken);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancels trackers and the pending timeout; the stored callback is dropped without being
    // called.
    resetState();
  }

  protected void shareToTwitter(Clip clip, String message, ResultCallback callback) {
    if (!inProgress) {
      inProgress = true;
      resultCallback = callback;

      Pair<String, String> tokenPair = TwitterOAuth.getStoredTwitterToken();
      String token = tokenPair.first;
      String secret = tokenPair.second;

      // Missing stored credentials report RESULT_FAILED_RETRY instead of starting a login.
      if (token.isEmpty() || secret.isEmpty()) {
        Log.i(TAG, "Need TW login");
        finishWithResult(RESULT_FAILED_RETRY);
      } else {
        StringBuilder text = new StringBuilder(280);
        // The message is cut to 256 characters, then a space and the clip URL are added. A
        // 300-character message becomes its first 256 characters plus " " plus the URL.
        int messageCount = Math.min(256, message.length());

        text.append(message.substring(0, messageCount)).append(" ").append(clip.shareUrl);
        submitRequest(new StatusUpdateRequest(text.toString(), token, secret,
            v -> onTweetPosted(v),
            e -> onTweetError(e)));
      }
    } else {
      Log.e(TAG, "TW share in process");
      if (callback != null) {
        callback.onResult(RESULT_IGNORED);
      }
    }
  }

  protected final void clearSessions(int provider) {
    if (provider == PROVIDER_FACEBOOK) {
      // Facebook logout goes through the SDK; Twitter and Reddit also remove all WebView cookies.
      LoginManager.getInstance().logOut();
    } else if (provider == PROVIDER_TWITTER) {
      // Empty strings here are what loginToTwitter and shareToTwitter read as "no token".
      TwitterOAuth.storeTwitterToken("", "");
      CookieManager.getInstance().removeAllCookies(null);
    } else if (provider == PROVIDER_REDDIT) {
      String profile = RedditSession.getProfile();
      boolean canClear = true;

      // The stored subreddit is kept when a profile exists under a different name. Example:
      // profile "x" with subreddit "x" clears it, while subreddit "y" keeps it.
      if (profile != null && !profile.equals(RedditSession.getSubreddit())) {
        canClear = false;
      }

      RedditSession.clearToken();
      RedditSession.clearProfile();

      if (canClear) {
        RedditSession.clearSubreddit();
      }

      CookieManager.getInstance().removeAllCookies(null);
    }
  }
}
