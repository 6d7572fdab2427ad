package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;

import host.BaseActivity;

import app.api.AppUtils;
import app.api.TextLinkifier;

import app.clip.Intents;

import model.Clip;
import model.Comment;
import model.Profile;

import result.ClipPage;

import api.request.ClipCommentRequest;
import api.request.CommentsRequest;

import tv.obdaria.android.R;
import tv.obdaria.android.view.AutoCompleteEditText;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.RefreshingListView;

import java.net.URL;
import java.util.ArrayList;

/**
 * The <code>CommentListFragment</code> shows a page of comments for a Clip.
 * There are two ways of using this fragment.  The first is to supply the
 * Clip object as an argument.  The second is to use the #loadClip(Clip)
 * method.  Either way, CommentsRequests will be started as soon as both the
 * Activity and the Clip are ready.
 */
public final class CommentListFragment extends BaseListFragment
{
    private static final String TAG = AppUtils.buildLogTag(CommentListFragment.class);
    private int lastHeight = 0;

    /* UI references. */
    private RelativeLayout mainLayout;
    private FrameLayout progressLayout;
    private TextView tryAgainText;
    private RefreshingListView commentList;
    private AutoCompleteEditText commentInput;
    private TextView postButton;
    private FrameLayout progressHeader;
    private FrameLayout noDataHeader;

    private FrameLayout hashtagContainer;
    private FrameLayout profileContainer;
    private HashtagListFragment hashtagFragment;
    private ProfileListFragment profileFragment;

    /*
     * State values.  This information will be restored from the saved state
     * as necessary if the fragment is killed and restarted.  All values kept
     * separately should also be stored in the Bundle passed to
     * #onSaveInstanceState(Bundle).
     */

    /** The current Clip. */
    private Clip clip;
    /** The server paging URL. */
    private URL nextUrl;
    /** Whether the initial load has finished. */
    private boolean initialized = false;
    /** Whether the fragment has loaded data. */
    private boolean loaded = false;
    /** The content list. */
    private final ArrayList<Comment> comments = new ArrayList<>();
    /** The item count. */
    private int commentCount = 0;
    /** The ListAdapter for the comments collection. */
    private final CommentAdapter adapter = new CommentAdapter();

    /*
     * Non-state values (do not include in the saved state Bundle).
     */

    /** The current pending request, if any. */
    private CommentsRequest pendingRequest;
    /** The last time we attempted to load more data. */
    private long lastLoadTime = 0;
    /** The page size. */
    private int pageSize;
    /** The load threshold. */
    private int loadThreshold;
    /** The retry milliseconds. */
    private long retryMillis;
    /** Code for the currently-shown list (1 = hashtags, 2 = profiles). */
    private int pendingCode = 0;

    /** The count listener, if any. */
    private CountListener countListener = null;


    /**
     * The RefreshListener listens for pull-to-refresh usage.
     */
    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
        private void onRefreshLoaded(final ClipPage page) {
            // pendingRequest is cleared so loadMoreIfNeeded can start paging after this page.
            pendingRequest = null;
            loaded = true;

            commentList.completeRefresh();
            commentList.setRefreshEnabled(false);

            nextUrl = page.pageInfo.nextUrl;
            commentCount = page.pageInfo.count;

            if (page.clips.size() > 0) {
                // Refresh is enabled only by showNoData, which runs while comments is empty, so
                // the page is appended without clearing.
                comments.addAll(page.clips);
                commentList.removeHeaderView(noDataHeader);
                adapter.notifyDataSetChanged();
            }
            else {
                showNoData();
            }

            notifyCountListener(commentCount);
        }


        private void onRefreshError(final VolleyError error) {
            Log.e(TAG, "Error refreshing comments", error);
            pendingRequest = null;
            commentList.completeRefresh();
            showNoData();
        }


        /**
         * This method will be called when a refresh has been requested.
         */
        @Override
        public void onRefresh() {
            if (pendingRequest != null) {
                pendingRequest.cancel();
            }
            // Any running request is cancelled before it is replaced, so only the newest request's
            // callbacks are expected.
            pendingRequest = new CommentsRequest(clip.id,
                    page -> onRefreshLoaded(page),
                    error -> onRefreshError(error),
                    (BaseActivity) getActivity());
            pendingRequest.setPageSize(pageSize);
            startRequest(pendingRequest);
        }
    }


    /**
     * This method will be called if there was a problem loading the intial
     * page of comments.
     */
    private void onInitialLoadError(final VolleyError error) {
        Log.e(TAG, "Error getting comments", error);
        pendingRequest = null;
        // initialized is set even on failure, so a restore shows the no-data state instead of
        // loading again.
        initialized = true;
        progressLayout.setVisibility(View.GONE);
        showNoData();
    }


    /**
     * This method will be called if there was a problem loading more
     * comments.
     */
    private void onMoreLoadError(final VolleyError error) {
        Log.e(TAG, "Error getting comments", error);
        pendingRequest = null;
        commentList.removeHeaderView(progressHeader);
        // Recording the failure time makes loadMoreIfNeeded wait retryMillis before trying again.
        lastLoadTime = System.currentTimeMillis();
        AppUtils.showShortToast(R.string.toast_load_comments_failed);
    }


    /**
     * This method will be called if there is a layout change in the main
     * layout, e. g. the on-screen keyboard is shown or hidden.
     */
    private void onLayoutChanged() {
        if (commentList.getCount() > 0) {
            // lastHeight starts at 0, so the first layout only records the height. A smaller
            // height, such as when the keyboard opens, scrolls to the newest comment at the
            // bottom.
            int currentHeight = mainLayout.getHeight();
            if (currentHeight != lastHeight) {
                if (currentHeight < lastHeight) {
                    /* Scroll to the bottom when the layout has shrunk. */
                    commentList.setSelection(commentList.getCount() - 1);
                }
                lastHeight = currentHeight;
            }
        }
    }


    /**
     * onCommentTouch(View, MotionEvent) will be called when the user touches
     * the comment EditText.
     */
    private boolean onCommentTouch(final View view, final MotionEvent event) {
        clearAutoComplete();
        return false;
    }


    /**
     * onHashtagSelected(String) will be called when the user selects a
     * hashtag from the list.
     */
    private void onHashtagSelected(final String tag) {
        commentInput.insertSuggestion(tag);
        clearAutoComplete();
    }


    /**
     * onHashtagCountChanged(int) will be called when the number of matching
     * hashtags changes.  It updates the size of the list.
     */
    private void onHashtagCountChanged(final int count) {
        if (count > 0) {
            hashtagContainer.setVisibility(View.VISIBLE);
            hashtagFragment.setUserVisibleHint(true);
        }
        else {
            hashtagContainer.setVisibility(View.GONE);
            hashtagFragment.setUserVisibleHint(false);
        }
    }


    /**
     * onProfileSelected(Profile) will be called when the user selects a
     * username from the list.
     */
    private void onProfileSelected(final Profile profile) {
        commentInput.insertSuggestion(profile.username);
        clearAutoComplete();
    }


    /**
     * onProfileCountChanged(int) will be called when the number of matching
     * profiles changes.  It updates the size of the list.
     */
    private void onProfileCountChanged(final int count) {
        if (count > 0) {
            profileContainer.setVisibility(View.VISIBLE);
            profileFragment.setUserVisibleHint(true);
        }
        else {
            profileContainer.setVisibility(View.GONE);
            profileFragment.setUserVisibleHint(false);
        }
    }


    /**
     * The user has tapped the post comment button.  We must remove the
     * on-screen keyboard, and close the autocomplete submenu.
     */
    private class PostClickListener implements View.OnClickListener {
        private void onCommentPosted(final Comment comment) {
            commentInput.setText(null);
            commentCount++;
            notifyCountListener(commentCount);

            // Index 0 is the newest slot, which the adapter shows as the last row, so the list is
            // then scrolled to the bottom.
            comments.add(0, comment);
            adapter.notifyDataSetChanged();
            commentList.setSelection(commentList.getCount() - 1);

            // A size of 1 means the list was empty before this post, so the no-data header and
            // pull-to-refresh are removed.
            if (comments.size() == 1) {
                commentList.setRefreshEnabled(false);
                commentList.removeHeaderView(noDataHeader);
            }

            // withCommentAdded yields a Clip that replaces the held one, so later saves carry the
            // updated clip.
            clip = clip.withCommentAdded();
            clip.notifyChanged(false);
        }


        private void onPostError(final VolleyError error) {
            Log.e(TAG, "Error creating comment", error);
            postButton.setEnabled(true);
            AppUtils.showShortToast(R.string.toast_comment_failed);
        }


        @Override
        public void onClick(final View view) {
            // The button stays disabled while the post is in flight, which stops duplicate posts.
            // An error re-enables it. On success, clearing the text disables it again through the
            // text watcher.
            postButton.setEnabled(false);
            clearAutoComplete();

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
            commentInput.clearFocus();

            ClipCommentRequest request = new ClipCommentRequest(clip.id,
                    commentInput.getText().toString().trim(),
                    comment -> onCommentPosted(comment),
                    error -> onPostError(error),
                    (BaseActivity) getActivity());
            submitRequest(request);
        }
    }


    /**
     * This method will be called when more data has been loaded.
     */
    private void onMoreLoaded(final ClipPage page) {
        pendingRequest = null;
        commentList.removeHeaderView(progressHeader);
        // Zero lets the next page load as soon as the top rows are reached again.
        lastLoadTime = 0;

        nextUrl = page.pageInfo.nextUrl;
        int skipCount;
        // A grown total means comments were posted on the server since the last page. That shifts
        // the paging, so the first items of this page repeat ones already shown. With commentCount
        // 40, a total of 43 and pageSize 20, the first 3 items are skipped and commentCount
        // becomes 43.
        if (page.pageInfo.count > commentCount) {
            /* Comments were added on the server since the last page; skip the shifted ones. */
            skipCount = page.pageInfo.count - commentCount;
            if (skipCount <= pageSize) {
                commentCount = page.pageInfo.count;
            }
            else {
                skipCount = page.clips.size();
                commentCount += skipCount;
            }
        }
        else {
            skipCount = 0;
        }

        int position = commentList.getFirstVisiblePosition();
        comments.addAll(page.clips.subList(skipCount, page.clips.size()));
        adapter.notifyDataSetChanged();
        // The listener gets the server's current total, which can differ from commentCount when
        // more than a page was added.
        notifyCountListener(page.pageInfo.count);

        /* Move up by the received count to prevent scrolling with the new content.  */
        commentList.setSelection(position + page.clips.size());
    }


    /**
     * This method is called by the adapter to load more data if necessary.
     */
    private void loadMoreIfNeeded() {
        if (nextUrl != null) {
            long currentTime = System.currentTimeMillis();
            // Only one request runs at a time. After a failure, lastLoadTime holds the failure
            // time, so scrolling near the top does not retry until retryMillis has passed. A
            // success resets it to 0, so there is no wait.
            if (pendingRequest == null && currentTime - lastLoadTime > retryMillis) {
                commentList.addHeaderView(progressHeader, null, false);
                pendingRequest = new CommentsRequest(nextUrl,
                        page -> onMoreLoaded(page),
                        error -> onMoreLoadError(error));
                startRequest(pendingRequest);
            }
        }
    }


    /**
     * Notifies the count listener (if any) of the current count.
     */
    private void notifyCountListener(final int count) {
        if (countListener != null) {
            countListener.onCountChanged(count);
        }
    }


    /**
     * Show data unavailable, set up for refresh.
     */
    private void showNoData() {
        progressLayout.setVisibility(View.GONE);
        // loaded picks the text: a refresh prompt once a page has arrived, and an unable-to-load
        // text otherwise.
        tryAgainText.setText(loaded ? R.string.alert_refresh_comments : R.string.alert_unable_to_load);
        // This is the only place pull-to-refresh is turned on. A refresh either turns it off on
        // success or comes back here on error.
        commentList.setRefreshEnabled(true);
        // noDataHeader is added only while fewer than two headers are present, so repeated calls
        // do not stack it.
        if (commentList.getHeaderViewsCount() < 2) {
            commentList.addHeaderView(noDataHeader, null, false);
        }
    }


    /**
     * Clears the autocomplete submenu.
     */
    private void clearAutoComplete() {
        // pendingCode says which suggestion list is open, and 0 means none is. A null query resets
        // that list.
        if (pendingCode == 1) {
            hashtagContainer.setVisibility(View.GONE);
            hashtagFragment.onSearchTextChanged(null);
            hashtagFragment.setUserVisibleHint(false);
        }
        else if (pendingCode == 2) {
            profileContainer.setVisibility(View.GONE);
            profileFragment.searchByEmail(null);
            profileFragment.setUserVisibleHint(false);
        }
        pendingCode = 0;
    }


    /**
     * Called when the initial content page has been loaded.
     */
    private void onInitialLoaded(final ClipPage page) {
        pendingRequest = null;
        initialized = true;
        loaded = true;

        progressLayout.setVisibility(View.GONE);

        nextUrl = page.pageInfo.nextUrl;
        commentCount = page.pageInfo.count;
        if (page.clips.size() > 0) {
            comments.addAll(page.clips);
            adapter.notifyDataSetChanged();
        }
        else {
            showNoData();
        }
        notifyCountListener(commentCount);
    }


    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }


    /**
     * This method allows us to load a Clip manually, or when onCreate is not
     * an appropriate time to load.
     */
    public void loadClip(final Clip clip) {
        this.clip = clip;

        // All paging state is reset and any in-flight request is cancelled before the new clip's
        // first page is requested, so the list starts empty.
        initialized = false;
        loaded = false;
        lastLoadTime = 0;
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        commentList.setRefreshEnabled(false);
        commentList.removeHeaderView(noDataHeader);
        commentList.removeHeaderView(progressHeader);
        progressLayout.setVisibility(View.VISIBLE);

        nextUrl = null;
        commentCount = 0;
        comments.clear();
        adapter.notifyDataSetChanged();

        pendingRequest = new CommentsRequest(this.clip.id,
                page -> onInitialLoaded(page),
                error -> onInitialLoadError(error),
                (BaseActivity) getActivity());
        pendingRequest.setPageSize(pageSize);
        startRequest(pendingRequest);
    }


    /**
     * This method allows someone to be notified when the number of items has
     * changed.
     */
    public void setCountListener(final CountListener listener) {
        countListener = listener;
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingRequest and lastLoadTime are not saved. A restore with initialized false starts
        // the initial load again instead.
        outState.putParcelable("clip", clip);
        outState.putParcelableArrayList("comments", comments);
        outState.putSerializable("url", nextUrl);
        outState.putInt("count", commentCount);
        outState.putBoolean("initialized", initialized);
        outState.putBoolean("loaded", loaded);
        outState.putInt("code", pendingCode);
    }


    /**
     * Focuses the comment input.
     */
    public void focusCommentInput() {
        commentInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }


    /**
     * Sets up the list, restores the saved state and wires the input listeners.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both headers are added before setAdapter and removed right after, so the ListView wraps
        // the adapter for headers. This lets the later addHeaderView and removeHeaderView calls in
        // the paging and no-data paths work.
        progressHeader = (FrameLayout) View.inflate(getActivity(), R.layout.list_item_progress, null);
        commentList.addCustomHeaderView(noDataHeader, null, false);
        commentList.addHeaderView(progressHeader, null, false);
        commentList.setAdapter(adapter);
        commentList.removeHeaderView(noDataHeader);
        commentList.removeHeaderView(progressHeader);
        commentList.setOnRefreshRequestListener(new RefreshListener());

        if (savedInstanceState != null) {
            Log.i(TAG, "Loading from saved state");

            clip = savedInstanceState.getParcelable("clip");
            nextUrl = (URL) savedInstanceState.getSerializable("url");
            commentCount = savedInstanceState.getInt("count");
            initialized = savedInstanceState.getBoolean("initialized");
            loaded = savedInstanceState.getBoolean("loaded");
            pendingCode = savedInstanceState.getInt("code");

            // Once initialized, the saved comments are reused without a request. An empty saved
            // list returns to the no-data state.
            if (initialized) {
                ArrayList<Comment> commentsSaved = savedInstanceState.getParcelableArrayList("comments");
                if (!commentsSaved.isEmpty()) {
                    comments.addAll(commentsSaved);
                    adapter.notifyDataSetChanged();
                    commentList.setRefreshEnabled(false);
                }
                else {
                    showNoData();
                }
                notifyCountListener(commentCount);
            }
            else if (clip != null) {
                loadClip(clip);
            }
        }
        else if (clip != null) {
            // Without a saved state but with a clip set, the fragment's fields outlived its view.
            // The comments are already in place, and only the no-data header needs restoring.
            if (initialized && comments.isEmpty()) {
                showNoData();
            }
        }
        else {
            // With neither saved state nor a held clip, the clip comes from the arguments under
            // "clip" and loading starts at once.
            Bundle args = getArguments();
            if (args != null) {
                clip = args.getParcelable("clip");
                loadClip(clip);
            }
        }

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged());

        postButton.setEnabled(false);
        postButton.setOnClickListener(new PostClickListener());
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                if (getActivity() != null) {
                    // Whitespace-only input counts as empty, matching the trimmed text the post
                    // request sends.
                    boolean isValid = !commentInput.getText().toString().trim().isEmpty();
                    postButton.setEnabled(isValid);
                    postButton.setTextColor(ContextCompat.getColor(isValid ? requireContext() : requireContext(), isValid ? R.color.grey_2 : R.color.grey_6));
                }
            }
        });
        commentInput.setOnAutoCompleteListener(new AutoCompleteEditText.AutoCompleteListener() {
            @Override
            public void onHashtagQuery(final String text) {
                pendingCode = 1;
                hashtagFragment.onSearchTextChanged(text);
            }

            @Override
            public void onMentionQuery(final String text) {
                pendingCode = 2;
                profileFragment.searchByEmail(text);
            }

            @Override
            public void onDismiss() {
                clearAutoComplete();
            }
        });
        commentInput.setOnTouchListener((view1, event) -> onCommentTouch(view1, event));

        hashtagFragment.setSelectListener(tag -> onHashtagSelected(tag));
        hashtagFragment.setCountListener(count -> onHashtagCountChanged(count));
        profileFragment.setFollowVisible(false);
        profileFragment.setProfileClickListener(profile -> onProfileSelected(profile));
        profileFragment.setCountListener(count -> onProfileCountChanged(count));
    }


    /**
     * Reads the paging values from the resources.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Resources resources = getResources();
        // These are read here, before the view is created, so pageSize is set before loadClip
        // starts a request.
        pageSize = resources.getInteger(R.integer.list_page_size);
        loadThreshold = resources.getInteger(R.integer.list_page_load_threshold);
        retryMillis = resources.getInteger(R.integer.list_page_retry_millis);
    }


    /**
     * Sets up the layout for the fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_list, container, false);

        mainLayout = view.findViewById(R.id.layout_main);
        progressLayout = view.findViewById(R.id.layout_progress);

        commentList = view.findViewById(android.R.id.list);
        noDataHeader = (FrameLayout) inflater.inflate(R.layout.list_header_no_data, commentList, false);
        tryAgainText = noDataHeader.findViewById(R.id.text_try_again);

        commentInput = view.findViewById(R.id.edit_comment);
        postButton = view.findViewById(R.id.button_post);

        FragmentManager fm = getChildFragmentManager();
        hashtagContainer = view.findViewById(R.id.layout_list_1);
        profileContainer = view.findViewById(R.id.layout_list_2);

        // A child fragment already held by the manager, such as after recreation, is reused so a
        // second copy is not added.
        hashtagFragment = (HashtagListFragment) fm.findFragmentById(R.id.layout_list_1);
        if (hashtagFragment == null) {
            hashtagFragment = new HashtagListFragment();
            getChildFragmentManager().beginTransaction().add(R.id.layout_list_1, hashtagFragment).commit();
        }
        if (hashtagFragment != null) {
            hashtagFragment.setUserVisibleHint(false);
        }

        profileFragment = (ProfileListFragment) fm.findFragmentById(R.id.layout_list_2);
        if (profileFragment == null) {
            profileFragment = new ProfileListFragment();
            getChildFragmentManager().beginTransaction().add(R.id.layout_list_2, profileFragment).commit();
        }
        if (profileFragment != null) {
            profileFragment.setUserVisibleHint(false);
        }

        return view;
    }


    /**
     * Interface providing a callback for notifying when the total number of
     * comments changes.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }


    /**
     * The CommentItemView is the view metadata about individual comments
     * shown in the thread.
     */
    private static class CommentItemView extends RelativeLayout {
        private final CircularNetworkImageView avatar;
        private final TextView usernameText;
        private final TextView commentText;
        private final TextView dateText;

        private Comment comment;


        private void openProfile(final View view) {
            // comment is the one from the latest bind, so a recycled row opens the profile it
            // currently shows.
            getContext().startActivity(Intents.profileIntent(comment.profile));
        }


        public CommentItemView(final Context context) {
            super(context);
            View.inflate(context, R.layout.list_item_comment, this);

            avatar = (CircularNetworkImageView) findViewById(R.id.image_avatar);
            usernameText = (TextView) findViewById(R.id.text_username);
            commentText = (TextView) findViewById(R.id.text_comment);
            dateText = (TextView) findViewById(R.id.text_date);

            commentText.setMovementMethod(LinkMovementMethod.getInstance());
            View.OnClickListener profileListener = view -> openProfile(view);
            avatar.setOnClickListener(profileListener);
            usernameText.setOnClickListener(profileListener);
        }


        /**
         * Bind a Comment.
         */
        public void bind(final Comment comment) {
            this.comment = comment;
            avatar.setProfile(comment.profile);
            usernameText.setText(this.comment.profile.username);
            dateText.setText(AppUtils.formatRelativeTime(this.comment.timeCreated, 0));
            commentText.setText(TextLinkifier.linkifyText(getContext(), this.comment.text));
        }
    }


    /**
     * This class provides an Adapter for the comment list.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }


        @Override
        public Object getItem(final int position) {
            final int count = getCount();
            Object item = null;
            if (position >= 0 && position < count) {
                // comments is stored newest first and shown oldest first, so positions are
                // mirrored. With 3 comments, position 0 reads index 2 and position 2 reads index
                // 0. Older pages are appended to the end of the list and appear at the top, while
                // posted comments go in at index 0 and appear at the bottom.
                item = comments.get(count - 1 - position);
            }
            else {
                Log.e(TAG, "Bad position in getItem");
            }
            return item;
        }


        @Override
        public long getItemId(final int position) {
            return position;
        }


        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            CommentItemView view;
            if (convertView instanceof CommentItemView) {
                view = (CommentItemView) convertView;
            }
            else {
                view = new CommentItemView(parent.getContext());
            }
            view.bind((Comment) getItem(position));
            // Rows near the top hold the oldest loaded comments, so reaching them asks for the
            // next page. loadMoreIfNeeded itself drops repeated calls.
            if (position < loadThreshold) {
                loadMoreIfNeeded();
            }
            return view;
        }
    }
}
