/*
 * Shows the feedback layout with the base class's action bar turned off, and paints the window's
 * decor view in the main background color.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import host.BaseActivity;

import tv.obdaria.android.R;

/**
 * Enables the user to send feedback.
 */
public final class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's setup
        // runs.
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.main_background));
    }
}
