/*
 * Fixed-height list row for a Tag that shows its name, a follow button and, by tag type, a
 * description or league name. updateFollowRequest flips the icon at once and queues one follow or
 * unfollow request. Its callbacks update the row only if it still shows the same Tag object. On
 * success they also notify and broadcast the change; on failure they restore the icon and show a
 * toast. setTag lays out the text from the tag type and the showDescription and appendLeague
 * flags.
 */
package app.clip.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.api.AppUtils;
import app.clip.Services;

import host.BaseActivity;

import api.request.FollowRequest;
import api.request.UnfollowRequest;

import model.Tag;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.view.RobotoTextView;

@SuppressLint("ViewConstructor")
public final class TagItemView extends RelativeLayout {
    private static final String LOG_TAG = AppUtils.buildLogTag(TagItemView.class);

    private final RobotoTextView nameView;
    private final ImageView followButton;
    private final RobotoTextView descriptionView;
    private Tag tag;
    /**
     * Both flags are read only in setTag, so they must be set before setTag to affect the row.
     * appendLeague is on by default.
     */
    private boolean showDescription = false;
    private boolean appendLeague = true;

    /**
     * Non-null while a request is in flight, which blocks new taps. requestTag is the tag that
     * request was made for, and the callbacks compare it with tag by identity.
     */
    private Request<?> pendingRequest;
    private Tag requestTag;

    public TagItemView(Context context, int height) {
        super(context);

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        inflate(context, R.layout.list_item_tag, this);

        nameView = (RobotoTextView) findViewById(R.id.text_name);
        followButton = (ImageView) findViewById(R.id.button_follow);
        descriptionView = (RobotoTextView) findViewById(R.id.text_description);
    }

    /**
     * pendingRequest is cleared first so a new tap is accepted. The row may show another tag by
     * now, so only the followed one is updated here; the change is broadcast either way.
     */
    private void onUnfollowSuccess(Void data) {
        pendingRequest = null;
        Tag toggled = requestTag.toggleFollowing();
        if(tag == requestTag) {
            setTag(toggled);
        }

        toggled.notifyChanged();
        Tag.broadcastFollowChange(false);
    }

    /**
     * Restores the icon swapped by updateFollowRequest, but only if the row still shows the tag
     * the request was for. The toast names that tag in either case.
     */
    private void onUnfollowError(VolleyError requestError) {
        Log.e(LOG_TAG, "Error unfollowing tag", requestError);
        pendingRequest = null;
        AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_unfollow_failed, requestTag.name));
        if(tag == requestTag) {
            followButton.setImageResource(R.drawable.icon_following);
        }
    }

    private void onFollowSuccess(Void data) {
        pendingRequest = null;
        Tag toggled = requestTag.toggleFollowing();
        if(tag == requestTag) {
            setTag(toggled);
        }

        toggled.notifyChanged();
        Tag.broadcastFollowChange(true);
    }

    private void onFollowError(VolleyError requestError) {
        Log.e(LOG_TAG, "Error following tag", requestError);
        pendingRequest = null;
        AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_follow_failed, requestTag.name));
        if(tag == requestTag) {
            followButton.setImageResource(R.drawable.icon_follow);
        }
    }

    /**
     * Swaps the icon before the reply. The cast requires the context to be a BaseActivity, and
     * setTag must have run first. Example: a tag with following true gets icon_follow and an
     * UnfollowRequest; if that fails, onUnfollowError puts icon_following back.
     */
    public void updateFollowRequest() {
        final BaseActivity activity = (BaseActivity) getContext();

        if(pendingRequest == null) {
            requestTag = tag;
            if(tag.following) {
                followButton.setImageResource(R.drawable.icon_follow);
                pendingRequest = new UnfollowRequest(tag.followId, this::onUnfollowSuccess, this::onUnfollowError, activity);
            } else {
                followButton.setImageResource(R.drawable.icon_following);
                pendingRequest = new FollowRequest(tag.followId, this::onFollowSuccess, this::onFollowError, activity);
            }

            Services.getSessionStore().add(pendingRequest);
        }
    }

    public void setDescriptionVisibility(boolean visible) {
        showDescription = visible;
    }

    /**
     * Unlike the description flag, this acts at once, and setTag never changes the button's
     * visibility.
     */
    public void setFollowVisibility(boolean visible) {
        followButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The name text is reset on every call, so a league suffix from an earlier call never piles
     * up. type must not be null, because a switch on a null String throws a NullPointerException.
     */
    public void setTag(Tag tag) {
        this.tag = tag;
        nameView.setText(tag.name);
        followButton.setImageResource((this.tag.following) ? R.drawable.icon_following : R.drawable.icon_follow);

        switch(this.tag.type) {
            // A show gets its description only when descriptions are on and the text is non-empty;
            // otherwise the description view is hidden.
            case "show": {
                if(showDescription && !TextUtils.isEmpty(tag.description)) {
                    descriptionView.setText(tag.description);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
                break;
            }

            case "team": {
                // In case it was showing a description.
                descriptionView.setVisibility(View.GONE);

                // Only the first child tag is checked, so a league tag later in the list is
                // ignored, and with no league tag the description stays hidden. showDescription
                // takes priority and puts the league in the description. Example: a team "Rovers"
                // whose first child tag has type "league" and name "Premier", with only
                // appendLeague on, shows label_team_name_with_league formatted with "Rovers" and
                // "Premier".
                if (showDescription || appendLeague) {
                    Tag leagueTag = null;
                    if (tag.tags != null && tag.tags.size() > 0) {
                        Tag test = tag.tags.get(0);
                        if ("league".equals(test.type)) {
                            leagueTag = test;
                        }
                    }

                    if (leagueTag != null) {
                        if (showDescription) {
                            descriptionView.setText(leagueTag.name);
                            descriptionView.setVisibility(View.VISIBLE);
                        } else if (appendLeague) {
                            nameView.setText(getResources().getString(R.string.label_team_name_with_league, tag.name, leagueTag.name));
                        }
                    }
                }

                break;
            }

            default: {
                // In case it was showing a description.
                descriptionView.setVisibility(View.GONE);
                break;
            }
        }

    }

    public void setTeamAppendLeague(boolean enable){
        appendLeague = enable;
    }
}
