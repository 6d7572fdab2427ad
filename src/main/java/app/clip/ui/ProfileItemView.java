/*
 * Fixed-height list row that shows a Profile's avatar, name, username, verified badge and a follow
 * button. updateFollowRequest flips the button icon at once and sends one follow or unfollow
 * request. Its callbacks update the row only if it still shows the same Profile object. On success
 * they also save the toggled profile and broadcast the change. On failure they restore the icon
 * and show a toast. While a request is pending, the row ignores further follow taps.
 */
package app.clip.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.request.FollowRequest;
import api.request.UnfollowRequest;

import accountauth.AuthAccountManager;

import app.api.AppUtils;
import app.clip.Services;

import host.BaseActivity;

import model.Profile;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.view.CircularNetworkImageView;

/**
 * The only constructor takes a row height along with the Context, so this view is built in code
 * and cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class ProfileItemView extends RelativeLayout {
    private static final String LOG_TAG = AppUtils.buildLogTag(ProfileItemView.class);

    private final CircularNetworkImageView avatarView;
    private final TextView nameView;
    private final TextView usernameView;
    private final ImageView verifiedView;
    private final ImageButton followButton;

    /**
     * Read only by setProfile, so a change takes effect at the next setProfile call.
     */
    private boolean showFollowButton = true;
    /**
     * Fetched once in the constructor. When it is null, setProfile never hides the button for
     * being the user's own profile.
     */
    private final AuthAccountManager.AccountInfo currentUser;

    private Profile profile;
    /**
     * Non-null while a follow or unfollow call is in flight, which makes updateFollowRequest
     * ignore taps. requestProfile is the profile that call was made for, and the callbacks compare
     * it with profile by identity.
     */
    private Request<?> pendingRequest;
    private Profile requestProfile;

    public ProfileItemView(Context context, int height) {
        super(context);

        currentUser = Services.getUserSettings().getAccountInfo();

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        inflate(context, R.layout.list_item_profile, this);
        // Keeps the follow button from taking focus away from the row, so the list still receives
        // item clicks.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        avatarView = (CircularNetworkImageView) findViewById(R.id.image_avatar);
        nameView = (TextView) findViewById(R.id.text_name);
        usernameView = (TextView) findViewById(R.id.text_username);
        verifiedView = (ImageView) findViewById(R.id.image_verified);
        followButton = (ImageButton) findViewById(R.id.button_follow);
    }

    /**
     * The row may have been given another profile since the request started, so it updates only if
     * profile is still the same object. The toggled copy is saved and the change broadcast either
     * way.
     */
    private void onUnfollowSuccess(Void data) {
        pendingRequest = null;
        Profile toggled = requestProfile.withToggledFollow();
        if(profile == requestProfile) {
            setProfile(toggled);
        }

        toggled.save();
        Profile.broadcastFollowChange(false);
    }

    /**
     * Puts back the icon that updateFollowRequest swapped out, but only if the row still shows
     * that profile. The toast names the profile the request was for.
     */
    private void onUnfollowError(VolleyError requestError) {
        pendingRequest = null;
        Log.e(LOG_TAG, "Error unfollowing user", requestError);

        if(profile == requestProfile) {
            followButton.setImageResource(R.drawable.icon_following);
        }
        String toastString = RkApplication.getInstance().getString(R.string.toast_unfollow_failed, requestProfile.name);
        AppUtils.showToast(toastString);
    }

    private void onFollowSuccess(Void data) {
        pendingRequest = null;
        Profile toggled = requestProfile.withToggledFollow();
        if(profile == requestProfile) {
            setProfile(toggled);
        }

        toggled.save();
        Profile.broadcastFollowChange(true);
    }

    private void onFollowError(VolleyError requestError) {
        pendingRequest = null;
        Log.e(LOG_TAG, "Error following user", requestError);

        if(profile == requestProfile) {
            followButton.setImageResource(R.drawable.icon_follow);
        }
        String toastString = RkApplication.getInstance().getString(R.string.toast_follow_failed, requestProfile.name);
        AppUtils.showToast(toastString);
    }

    /**
     * Swaps the icon before the server answers, then queues the matching request. The context must
     * be a BaseActivity or the cast throws. Example: for a profile with following false, the icon
     * becomes icon_following and a FollowRequest is sent; if it fails, onFollowError sets
     * icon_follow back.
     */
    public void updateFollowRequest() {
        if(pendingRequest == null) {
            requestProfile = profile;
            if(profile.following) {
                followButton.setImageResource(R.drawable.icon_follow);
                pendingRequest = new UnfollowRequest(profile.followId, this::onUnfollowSuccess, this::onUnfollowError, (BaseActivity)getContext());
            } else {
                followButton.setImageResource(R.drawable.icon_following);
                pendingRequest = new FollowRequest(profile.followId, this::onFollowSuccess, this::onFollowError, (BaseActivity)getContext());
            }

            Services.getSessionStore().add(pendingRequest);
        }
    }

    public void setFollowClickListener(OnClickListener clickListener) {
        followButton.setOnClickListener(clickListener);
    }

    public void setFollowVisibility(boolean enable) {
        showFollowButton = enable;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
        avatarView.setProfile(profile);
        nameView.setText(profile.name);
        usernameView.setText(profile.username);
        verifiedView.setVisibility((profile.verified) ? View.VISIBLE : View.GONE);

        // The button is hidden when turned off or when the profile id equals the signed-in user's
        // id. Otherwise its icon follows profile.following, which also replaces any icon swapped
        // by a pending request.
        if(!showFollowButton || (currentUser != null && currentUser.userId == profile.id)) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setImageResource(profile.following ? R.drawable.icon_following : R.drawable.icon_follow);
        }
    }

}
