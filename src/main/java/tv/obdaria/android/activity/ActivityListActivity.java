package tv.obdaria.android.activity;

import android.os.Bundle;

import app.clip.Services;

import host.BaseActivity;

import tv.obdaria.android.R;

public final class ActivityListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  set our layout as the views
        this.setContentView(R.layout.activity_activity_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returns from other screens, not only on first creation.
        // Seen: the unread count and the shown notifications are cleared.
        Services.getLocationController().clearMessages();
        Services.getLocationController().cancelNotifications();
    }
}
