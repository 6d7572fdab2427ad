/*
 * Shows the comment list for the clip passed in the intent, with the action bar title showing the
 * comment count.
 */
package tv.obdaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import app.clip.Intents;

import host.BaseActivity;

import model.Clip;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.CommentListFragment;

public final class CommentListActivity extends BaseActivity {

    private void updateTitle(final ActionBar actionBar, final int commentCount) {
        actionBar.setTitle(getResources().getQuantityString(
                R.plurals.label_comments_count, commentCount, commentCount));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        // The fragment is declared in the layout, so it exists once setContentView returns.
        final CommentListFragment fragment =
                (CommentListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_comment_list);
        final Intent intent = getIntent();
        final boolean focus = intent.getBooleanExtra(Intents.EXTRA_EDIT, false);
        final Clip clip = intent.getParcelableExtra(Intents.EXTRA_CLIP);
        final ActionBar actionBar = getActionBar();
        // The title starts from the clip's stored count. After that, the fragment's count listener
        // rewrites it through updateTitle as the count changes.
        actionBar.setTitle(getResources().getQuantityString(
                R.plurals.label_comments_count, clip.numComments, clip.numComments));
        fragment.setCountListener(commentCount -> updateTitle(actionBar, commentCount));
        // Input focus is requested on every creation, including recreation. The clip is loaded
        // only on first creation, because a recreated fragment is restored by the manager.
        if (focus) {
            fragment.focusCommentInput();
        }
        if (savedInstanceState == null) {
            fragment.loadClip(clip);
        }
    }
}
