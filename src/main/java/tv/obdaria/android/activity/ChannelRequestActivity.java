/*
 * A screen that only inflates the channel request layout on creation, adding nothing to what
 * BaseActivity provides.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;

import host.BaseActivity;

import tv.obdaria.android.R;

/**
 * Lets the user ask for a channel that the schedule does not list.
 */
public final class ChannelRequestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_request);
    }
}
