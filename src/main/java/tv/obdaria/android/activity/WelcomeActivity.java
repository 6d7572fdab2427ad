/*
 * Welcome screen whose select button moves on to IntroFollowShowsActivity, with a server status
 * check each time the screen starts.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import host.BaseActivity;

import tv.obdaria.android.R;

import app.api.ServerStatusPresenter;

public class WelcomeActivity extends BaseActivity
{
    private ServerStatusPresenter serverStatus;

    private void openIntroFollow(View v)
    {
        startActivity(new Intent(this, IntroFollowShowsActivity.class));
        // Finishing here means that going back from the next screen won't return to this one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_welcome);

        ((TextView) findViewById(R.id.text_select)).setOnClickListener(view -> openIntroFollow(view));

        serverStatus = new ServerStatusPresenter(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, not only at creation, so returning to the screen checks again.
        serverStatus.checkServerStatus();
    }
}
