package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.View;

import host.BaseActivity;

import tv.obdaria.android.R;

/**
 * Shows the rate-app layout on the main background color. actionBarEnabled is cleared before
 * super.onCreate.
 */
public final class RateAppActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		actionBarEnabled = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rate_app);

		View decor = getWindow().getDecorView();
		decor.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.main_background));
	}
}
