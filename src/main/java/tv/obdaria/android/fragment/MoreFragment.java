/*
 * Shows the details of one clip as a list screen: a header with the show, network, season and
 * episode, and air time, then rows for following the clip's tags, its owner and the profiles that
 * reclipped it. setClip, or restored state in onViewCreated, fills the tags list and the header,
 * and then loadReclipProfiles fetches every reclip profile in one page. A pull-to-refresh reloads
 * those profiles through RefreshListener, and MoreAdapter lays out tags, owner and profiles by
 * position while ProfileView rows follow or unfollow users. Profile and tag change broadcasts keep
 * clip, tags and profiles current while the view exists, and the action button deletes the clip
 * for its owner or emails a report for anyone else.
 */
package tv.obdaria.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.request.ApiRequest;
import api.request.DeleteClipRequest;
import api.request.FollowRequest;
import api.request.ReclipProfilesRequest;
import api.request.UnfollowRequest;

import app.clip.Intents;
import app.clip.Services;

import accountauth.AuthAccountManager;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Clip;
import model.ClipDetails;
import model.Profile;
import model.Tag;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import result.ClipPage;


import app.clip.ui.SectionHeaderView;
import app.clip.ui.TagItemView;

import app.api.AppUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RobotoTextView;

public final class MoreFragment extends BaseListFragment {

    private static final String LOG_TAG = AppUtils.buildLogTag(MoreFragment.class);

    /**
     * True only after a reclip load or refresh has succeeded; it is saved and restored with the
     * instance state.
     */
    private boolean loaded = false;
    /**
     * True once a reclip load has finished, whether it succeeded or failed; onViewCreated restores
     * the saved profiles only when this is set and otherwise starts a new load.
     */
    private boolean initialized = false;
    /**
     * Change listeners replace this through withOwner, withNetworkTag and withShowTag instead of
     * changing it in place, so code must read the field again rather than keep an older reference.
     */
    private Clip clip;
    private Profile.ProfileChangeListener profileListener;
    private Tag.TagChangeListener tagListener;
    /**
     * Rows under the follow header, built by setClip and sorted by compareTags; adapter positions
     * 1 to tags.size() map onto this list.
     */
    private final ArrayList<Tag> tags = new ArrayList<Tag>();
    /**
     * Reclip profiles shown after the reclips header; when it is empty the reclips header row is
     * left out as well.
     */
    private final ArrayList<Profile> profiles = new ArrayList<Profile>();
    private final MoreAdapter adapter = new MoreAdapter();
    /**
     * Read once when the fragment is created; null means no account, in which case the action
     * button reports and toggleFollow does nothing.
     */
    private final AuthAccountManager.AccountInfo currentUser = Services.getUserSettings().getAccountInfo();

    /**
     * The pending reclip load or refresh; onRefresh cancels it before starting another, and each
     * callback clears it.
     */
    private ApiRequest<?> reclipRequest;
    /**
     * Non-null while a delete is in flight, which makes onDeleteConfirmed ignore further
     * confirmations.
     */
    private ApiRequest<?> deleteRequest;

    private RefreshingListView profileList;
    private RobotoTextView actionButton;
    private LinearLayout headerLayout;
    private RobotoTextView showNameView;
    private RobotoTextView networkNameView;
    private LinearLayout seasonEpisodeLayout;
    private RobotoTextView seasonEpisodeView;
    private RobotoTextView episodeNameView;
    private RobotoTextView airTimeView;

    private void showDeleteDialog() {
        // Confirming goes to onDeleteConfirmed; cancel only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_delete_clip)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> onDeleteConfirmed(d, w))
                .show();
    }

    /**
     * Resets both flags and turns pull-to-refresh off until a callback turns it back on, so a
     * refresh cannot start during the first load. A page size of Integer.MAX_VALUE asks for all
     * reclip profiles at once, which is why only one page is ever handled.
     */
    private void loadReclipProfiles() {
        initialized = false;
        loaded = false;
        profileList.setRefreshEnabled(false);
        profiles.clear();

        reclipRequest = new ReclipProfilesRequest(clip.id,
                page -> onReclipProfilesLoaded(page),
                error -> onReclipProfilesError(error),
                (BaseActivity) getActivity()
        );
        reclipRequest.setPageSize(Integer.MAX_VALUE);
        startRequest(reclipRequest);
    }

    /**
     * Marks the clip deleted and closes the host activity; getActivity() is checked because the
     * fragment may have been detached while the request ran.
     */
    private void onDeleteSuccess(Void v) {
        deleteRequest = null;
        clip.markDeleted();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onDeleteError(VolleyError error) {
        // Clearing the request first lets the user try again after a failure. A 404 is handled the
        // same as a successful delete; any other error keeps the screen open and shows a toast.
        deleteRequest = null;
        // If the clip doesn't exist, assume already deleted
        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
            Log.w(LOG_TAG, "Clip already deleted");
            clip.markDeleted();
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            Log.e(LOG_TAG, "Error deleting clip", error);
            AppUtils.showShortToast(R.string.toast_delete_clip_failed);
        }
    }

    /**
     * Builds and submits the delete only when none is pending, so tapping OK twice sends one
     * request.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (deleteRequest == null) {
            submitRequest(deleteRequest =
                            new DeleteClipRequest(clip.id,
                                    v -> onDeleteSuccess(v),
                                    error -> onDeleteError(error),
                                    (BaseActivity) getActivity()
                            )
            );
        }
    }

    /**
     * Marks the load as finished and successful and turns refresh back on. The page's entries are
     * appended to profiles, which loadReclipProfiles cleared; an empty page leaves the list and
     * adapter untouched.
     */
    private void onReclipProfilesLoaded(ClipPage page) {
        reclipRequest = null;
        initialized = true;
        loaded = true;
        profileList.setRefreshEnabled(true);
        if (page.clips.size() > 0) {
            profiles.addAll(page.clips);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the load as finished but leaves loaded false, and turns refresh back on so the user
     * can retry with a pull.
     */
    private void onReclipProfilesError(VolleyError error) {
        Log.e(LOG_TAG, "Error getting reclip profiles", error);
        reclipRequest = null;
        initialized = true;
        profileList.setRefreshEnabled(true);
    }

    /**
     * Sorts by getOrder ascending, then by name. For orders 1 and 3 the result is -2, so the first
     * tag sorts ahead; equal orders fall back to String.compareTo on the names.
     */
    private static int compareTags(Tag lhs, Tag rhs) {
        int result = lhs.getOrder() - rhs.getOrder();
        if (result == 0) {
            result = lhs.name.compareTo(rhs.name);
        }
        return result;
    }

    /**
     * Shifts the list position down by two before asking the adapter for the row type, then acts
     * on the clicked row view itself. Tag rows update their follow request, and owner and reclip
     * rows toggle following; header rows match no case and do nothing.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (adapter.getItemViewType(position - 2)) {
            case MoreAdapter.TYPE_TAG:
                ((TagItemView) view).updateFollowRequest();
                break;
            case MoreAdapter.TYPE_USER_OWNER:
            case MoreAdapter.TYPE_USER_RECLIP:
                ((ProfileView) view).toggleFollow();
                break;
        }
    }

    /**
     * Uses the same owner test as updateActionButton, so the action matches the button text. The
     * clip owner gets the delete dialog; anyone else, including no account, gets an email to
     * support whose body carries the clip's share URL.
     */
    private void onActionClick(View v) {
        if (currentUser != null && currentUser.userId == clip.owner.id) {
            showDeleteDialog();
        } else {
            String to = getResources().getString(R.string.email_support);
            String subject = getResources().getString(R.string.email_subject_report);
            String body = getResources().getString(R.string.email_body_report, clip.shareUrl.toString());
            AppUtils.sendEmailWithBody(getActivity(), Collections.singletonList(to), subject, body);
        }
    }

    /**
     * Opens the clip list for the show tag when the schedule details carry one, otherwise a list
     * built from the program details.
     */
    private void onShowNameClick(View v) {
        ClipDetails showStub = clip.schedule.details;
        if (showStub.show != null) {
            startActivity(Intents.clipListByTagIntent(showStub.show));
        } else {
            startActivity(Intents.clipListByProgramIntent(showStub));
        }
    }

    private void onNetworkClick(View v) {
        startActivity(Intents.clipListByTagIntent(clip.schedule.station.network));
    }

    @SuppressLint("SimpleDateFormat")
    private void bindClip(Clip clip) {
        showNameView.setText(clip.schedule.details.title);
        showNameView.setOnClickListener(view -> onShowNameClick(view));

        networkNameView.setText(clip.schedule.station.name);
        networkNameView.setOnClickListener(view -> onNetworkClick(view));

        StringBuilder seasonEpisode = new StringBuilder(32);
        int season = clip.schedule.details.season;
        int episode = clip.schedule.details.episode;

        // Season 2 with episode 5 gives the season label, a comma and the episode label. A zero
        // season or episode is left out, and zero for both leaves the builder empty, so nothing is
        // shown.
        if (season != 0) {
            seasonEpisode.append(getString(R.string.label_season, season));
            if (episode != 0) {
                seasonEpisode.append(", ");
            }
        }

        if (episode != 0) {
            seasonEpisode.append(getString(R.string.label_episode, clip.schedule.details.episode));
        }

        if (!seasonEpisode.toString().isEmpty()) {
            seasonEpisodeView.setText(seasonEpisode);
            seasonEpisodeView.setVisibility(View.VISIBLE);
            seasonEpisodeLayout.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(clip.schedule.details.subtitle)) {
            episodeNameView.setText(clip.schedule.details.subtitle);
            episodeNameView.setVisibility(View.VISIBLE);
            seasonEpisodeLayout.setVisibility(View.VISIBLE);
        }

        // Air time is shown in the station's time zone when the station gives one, else in the
        // device's zone.
        TimeZone timeZone;
        String timeZoneId = clip.schedule.station.timezone;
        if (timeZoneId == null) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[] { "am", "pm" }); // use lowercase version
        // The pattern gives weekday, month, day, year, the literal word at, and the hour and
        // minute with the lowercase marker, such as 8:30pm. The trailing space separates it from
        // the zone name appended below.
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM d',' y 'at' h':'mma ");
        df.setDateFormatSymbols(symbols);
        df.setTimeZone(timeZone);

        Date date = new Date(clip.schedule.startTime);
        // The short zone name depends on whether daylight time applies on the air date itself, not
        // today, so a summer air time shows the daylight abbreviation.
        boolean inDaylightSavings = timeZone.inDaylightTime(date);
        String airTime = df.format(date) + timeZone.getDisplayName(inDaylightSavings, TimeZone.SHORT);
        airTimeView.setText(getString(R.string.label_air_time, airTime));
    }

    /**
     * Ownership is decided by comparing the account's user id with the clip owner's id; with no
     * account the report text is used.
     */
    private void updateActionButton() {
        if (currentUser != null && currentUser.userId == clip.owner.id) {
            actionButton.setText(R.string.button_delete_clip);
        } else {
            actionButton.setText(R.string.button_report_clip);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the clip, both load flags and both lists, so onViewCreated can rebuild the screen
        // without calling setClip again.
        super.onSaveInstanceState(outState);
        outState.putParcelable("clip", clip);
        outState.putBoolean("loaded", loaded);
        outState.putBoolean("initialized", initialized);
        outState.putParcelableArrayList("tags", tags);
        outState.putParcelableArrayList("profiles", profiles);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The header is added before setAdapter and cannot be selected; refresh stays off until
        // the clip is bound.
        profileList.addHeaderView(headerLayout, null, false);
        profileList.setAdapter(adapter);
        profileList.setRefreshEnabled(false);
        profileList.setOnRefreshRequestListener(new RefreshListener());
        profileList.setOnItemClickListener((parent, view1, position, id) -> onItemClick(parent, view1, position, id));
        actionButton.setOnClickListener(v -> onActionClick(v));

        // Profiles come back only if the last load had finished; otherwise the load starts over.
        // Unlike setClip, tags are restored exactly as saved rather than rebuilt.
        if (savedState != null) {
            clip = savedState.getParcelable("clip");
            tags.addAll(savedState.<Tag>getParcelableArrayList("tags"));
            initialized = savedState.getBoolean("initialized");
            loaded = savedState.getBoolean("loaded");

            if (initialized) {
                profiles.addAll(savedState.<Profile>getParcelableArrayList("profiles"));
            } else {
                loadReclipProfiles();
            }

            bindClip(clip);
            updateActionButton();
            adapter.notifyDataSetChanged();
            profileList.setRefreshEnabled(true);
        } else {
            // On a first start the clip comes from the clip argument; without arguments nothing is
            // bound and no load starts.
            Bundle args = getArguments();
            if (args != null) {
                clip = args.getParcelable("clip");
                setClip(clip);
            }
        }

        // Listeners are registered once per view and cleared in onDestroyView, so a recreated view
        // registers fresh ones.
        if (profileListener == null) {
            profileListener = new Profile.ProfileChangeListener() {
                @Override
                public void onProfileChanged(Profile profile) {
                    boolean dataSetChanged = false;
                    // The owner is replaced through withOwner, and only the first listed profile
                    // with the same id is swapped. The adapter is notified only when something
                    // matched.
                    if (clip.owner.id == profile.id) {
                        clip = clip.withOwner(profile);
                        dataSetChanged = true;
                    }
                    final int size = profiles.size();
                    for (int i = 0; i < size; i++) {
                        Profile currentProfile = profiles.get(i);
                        if (profile.id == currentProfile.id) {
                            profiles.set(i, profile);
                            dataSetChanged = true;
                            break;
                        }
                    }
                    if (dataSetChanged) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            Profile.addListener(getActivity(), profileListener);
        }

        if (tagListener == null) {
            tagListener = new Tag.TagChangeListener() {
                @Override
                public void onTagChanged(Tag tag) {
                    boolean dataSetChanged = false;
                    // Tags are matched with equals. A change to the network or show tag copies
                    // only its following flag into the clip, while a matching entry in tags is
                    // replaced by the whole new tag.
                    if (tag.equals(clip.schedule.station.network)) {
                        clip = clip.withNetworkTag(tag.following);
                        dataSetChanged = true;
                    }
                    if (tag.equals(clip.schedule.details.show)) {
                        clip = clip.withShowTag(tag.following);
                        dataSetChanged = true;
                    }
                    final int size = tags.size();
                    for (int i = 0; i < size; i++) {
                        Tag currentTag = tags.get(i);
                        if (tag.equals(currentTag)) {
                            tags.set(i, tag);
                            dataSetChanged = true;
                            break;
                        }
                    }
                    if (dataSetChanged) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            Tag.addListener(getActivity(), tagListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        // Views are looked up here and wired in onViewCreated. The header is inflated against the
        // list for its layout params but not attached, because onViewCreated adds it as a header
        // view.
        View view = inflater.inflate(R.layout.fragment_more, parent, false);

        profileList = (RefreshingListView) view.findViewById(android.R.id.list);
        actionButton = (RobotoTextView) view.findViewById(R.id.button_action);

        headerLayout = (LinearLayout) inflater.inflate(R.layout.list_header_more, profileList, false);
        showNameView = (RobotoTextView) headerLayout.findViewById(R.id.text_show_name);
        networkNameView = (RobotoTextView) headerLayout.findViewById(R.id.text_network_name);
        seasonEpisodeLayout = (LinearLayout) headerLayout.findViewById(R.id.layout_season_episode);
        seasonEpisodeView = (RobotoTextView) seasonEpisodeLayout.findViewById(R.id.text_season_episode);
        episodeNameView = (RobotoTextView) seasonEpisodeLayout.findViewById(R.id.text_episode_name);
        airTimeView = (RobotoTextView) headerLayout.findViewById(R.id.text_air_time);

        return view;
    }

    /**
     * Replaces the clip, rebuilds tags, rebinds the header and starts a fresh reclip load. It
     * writes to the header views, so onCreateView must have run first.
     */
    public void setClip(Clip clip) {
        this.clip = clip;
        tags.clear();

        // Collect the show tag and its children, the channel tag, then any
        // other show tags that aren't already in the list
        Tag showTag = clip.schedule.details.show;
        // Only the network tag and the schedule's own tags are checked with contains; the show
        // tag's children are added as they come.
        if (showTag != null) {
            tags.add(showTag);
            List<Tag> showChildren = clip.schedule.details.show.tags;
            if (showChildren != null) {
                tags.addAll(showChildren);
            }
        }
        Tag channelTag = clip.schedule.station.network;
        if (!tags.contains(channelTag)) {
            tags.add(channelTag);
        }
        List<Tag> showTags = clip.schedule.details.tags;
        if (showTags != null) {
            final int size = showTags.size();
            for (int i = 0; i < size; i++) {
                Tag tag = showTags.get(i);
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        // Sorting merges show, network and other tags into one compareTags order, so insertion
        // order is lost.
        Collections.sort(tags, (lhs, rhs) -> compareTags(lhs, rhs));
        adapter.notifyDataSetChanged();

        bindClip(clip);
        updateActionButton();

        loadReclipProfiles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters through Broadcaster and nulls the fields so that the next onViewCreated
        // registers again.
        if (profileListener != null) {
            Broadcaster.getInstance(getActivity()).unregisterReceiver(profileListener);
            profileListener = null;
        }
        if (tagListener != null) {
            Broadcaster.getInstance(getActivity()).unregisterReceiver(tagListener);
            tagListener = null;
        }
    }

    /**
     * Position 0 is the follow header, 1 to tags.size() are tags, tags.size() + 1 is the clip
     * owner, tags.size() + 2 is the reclips header, and later positions are reclip profiles. With
     * 3 tags and 2 profiles, getCount is (3 + 2) + (2 + 1) = 8, and positions 6 and 7 map to
     * profiles 0 and 1.
     */
    private class MoreAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_RECLIPS_HEADER = 1;
        private static final int TYPE_USER_OWNER = 2;
        private static final int TYPE_USER_RECLIP = 3;
        private static final int TYPE_TAG = 4;

        @Override
        public Object getItem(int position) {
            final int type = getItemViewType(position);
            switch (type) {
                case TYPE_HEADER:
                    return MoreFragment.this.getString(R.string.label_follow_uppercase);
                case TYPE_TAG:
                    return tags.get(position - 1);
                case TYPE_USER_OWNER:
                    return clip.owner;
                case TYPE_RECLIPS_HEADER:
                    return MoreFragment.this.getString(R.string.label_reclips_uppercase);
                default:
                    // Subtracting tags.size() + 3 skips the follow header, the tags, the owner and
                    // the reclips header; with 3 tags, position 6 gives index 0.
                    return profiles.get(position - (tags.size() + 1 + 2));
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            int count = 0;
            // The reclips header is counted only when there is at least one profile, so with none
            // the list ends at the owner row.
            count += tags.size() + 2; // header, tags and clip owner
            final int numProfiles = profiles.size();
            if (numProfiles > 0) {
                count += numProfiles + 1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The returned numbers match the TYPE_ constants: 0 header, 4 tag, 2 owner, 1 reclips
            // header, 3 reclip user.
            if (position == 0) {
                return 0;
            }
            if (position > 0 && position <= tags.size()) {
                return 4;
            }
            if (position == tags.size() + 1) {
                return 2;
            }
            return position == tags.size() + 2?1:3;
        }

        @Override
        public int getViewTypeCount() {
            // One type per TYPE_ constant, so the list only hands back recycled views of the same
            // type.
            return 5;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            final int type = getItemViewType(position);
            switch (type) {
                case TYPE_HEADER:
                case TYPE_RECLIPS_HEADER:
                {
                    // A recycled view is reused only if it has the right class; otherwise a new
                    // one is built.
                    if (!(view instanceof SectionHeaderView)) {
                        view = new SectionHeaderView(parent.getContext());
                    }
                    ((SectionHeaderView) view).setText((String) getItem(position));
                    break;
                }
                case TYPE_TAG:
                    if (!(view instanceof TagItemView)) {
                        TagItemView tagItemView = new TagItemView(parent.getContext(),
                                getResources().getDimensionPixelSize(
                                        R.dimen.list_item_height_small));
                        tagItemView.setFollowVisibility(true);
                        tagItemView.setDescriptionVisibility(false);
                        view = tagItemView;
                    }
                    ((TagItemView) view).setTag((Tag) getItem(position));
                    break;
                case TYPE_USER_OWNER:
                case TYPE_USER_RECLIP:
                    if (!(view instanceof ProfileView)) {
                        view = new ProfileView(parent.getContext());
                    }
                    ((ProfileView) view).bind((Profile) getItem(position));
                    break;
                default:
                    view = null;
            }

            return view;
        }
    }

    /**
     * Row for the clip owner or a reclip profile, with avatar, name and follow button. It keeps
     * the profile it shows and, separately, the profile a follow request was sent for, because the
     * list can rebind the row to another profile before the request returns.
     */
    private class ProfileView extends RelativeLayout {

        private final CircularNetworkImageView avatarView;
        private final TextView nameView;
        private final ImageView followButton;

        private Profile profile;
        private Request<?> followRequest;
        private Profile requestProfile;

        public ProfileView(Context context) {
            super(context);
            // AbsListView params give the row the small list item height inside the list.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.list_item_height_small)));
            inflate(context, R.layout.list_item_profile_more, this);

            avatarView = (CircularNetworkImageView) findViewById(R.id.image_avatar);
            nameView = (TextView) findViewById(R.id.text_name);
            followButton = (ImageView) findViewById(R.id.button_follow);
        }

        /**
         * The row may show another profile by now, so only the followed one is updated here; the
         * change is saved and broadcast either way.
         */
        private void onUnfollowSuccess(Void avoid) {
            followRequest = null;
            Profile toggled = requestProfile.withToggledFollow();
            if (profile == requestProfile) {
                bind(toggled);
            }
            toggled.save();
            Profile.broadcastFollowChange(false);
        }

        /**
         * Puts back the following icon that toggleFollow swapped out, only if the row still shows
         * the same profile, and names the requested profile in the toast.
         */
        private void onUnfollowError(VolleyError error) {
            followRequest = null;
            Log.e(LOG_TAG, "Error unfollowing user", error);
            if (profile == requestProfile) {
                followButton.setImageResource(R.drawable.icon_following);
            }
            AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_unfollow_failed,
                    requestProfile.name));
        }

        /**
         * Works like onUnfollowSuccess with following turned on. The profile check is by
         * reference, so a rebind with an equal but new object counts as a different profile.
         */
        private void onFollowSuccess(Void avoid) {
            followRequest = null;
            Profile toggled = requestProfile.withToggledFollow();
            if (profile == requestProfile) {
                bind(toggled);
            }
            toggled.save();
            Profile.broadcastFollowChange(true);
        }

        private void onFollowError(VolleyError error) {
            followRequest = null;
            Log.e(LOG_TAG, "Error following user", error);
            if (profile == requestProfile) {
                followButton.setImageResource(R.drawable.icon_follow);
            }
            AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_follow_failed,
                    requestProfile.name));
        }

        /**
         * Hides the follow button on the current user's own row; otherwise the icon reflects the
         * profile's following state.
         */
        public void bind(Profile profile) {
            this.profile = profile;
            avatarView.setProfile(this.profile);
            nameView.setText(this.profile.name);

            if (currentUser != null && currentUser.userId == this.profile.id) {
                this.followButton.setVisibility(View.GONE);
            } else {
                this.followButton.setVisibility(View.VISIBLE);
                this.followButton.setImageResource(this.profile.following ?
                                                            R.drawable.icon_following :
                                                            R.drawable.icon_follow);
            }
        }

        /**
         * Does nothing with no account, on the user's own profile, or while a request is pending.
         * Otherwise it flips the icon at once, before the server answers, and the callbacks either
         * rebind with the toggled profile or put the icon back.
         */
        public void toggleFollow() {
            if (currentUser != null && currentUser.userId != profile.id && followRequest == null) {
                requestProfile = profile;
                if (profile.following) {
                    followButton.setImageResource(R.drawable.icon_follow);
                    followRequest = new UnfollowRequest(profile.followId,
                            v -> onUnfollowSuccess(v),
                            error -> onUnfollowError(error),
                            (BaseActivity) getContext());
                } else {
                    followButton.setImageResource(R.drawable.icon_following);
                    followRequest = new FollowRequest(profile.followId,
                            v -> onFollowSuccess(v),
                            error -> onFollowError(error),
                            (BaseActivity) getContext());
                }
                submitRequest(followRequest);
            }
        }
    }

    /**
     * A refresh reloads every reclip profile and replaces the list, whereas the first load appends
     * to a list it cleared.
     */
    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {

        /**
         * Sets loaded but not initialized; completeRefresh ends the refresh indicator on both
         * success and error.
         */
        private void onReclipProfilesRefreshed(ClipPage page) {
            reclipRequest = null;
            loaded = true;
            profileList.completeRefresh();
            profiles.clear();
            profiles.addAll(page.clips);
            adapter.notifyDataSetChanged();
        }

        private void onRefreshError(VolleyError error) {
            Log.e(LOG_TAG, "Error refreshing reclip profiles", error);
            reclipRequest = null;
            profileList.completeRefresh();
        }

        @Override
        public void onRefresh() {
            // Any pending load or refresh is cancelled and dropped before the new request starts.
            if (reclipRequest != null) {
                reclipRequest.cancel();
                reclipRequest = null;
            }

            reclipRequest = new ReclipProfilesRequest(clip.id,
                    page -> onReclipProfilesRefreshed(page),
                    error -> onRefreshError(error),
                    (BaseActivity) getActivity()
            );
            reclipRequest.setPageSize(Integer.MAX_VALUE);
            startRequest(reclipRequest);
        }
    }
}
