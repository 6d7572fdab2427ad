package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.View;

import host.BaseActivity;

import tv.obdaria.android.R;

/**
 * Shows the rate-app layout on the main background color. locked is cleared before super.onCreate.
 */
public final class RateAppActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		locked = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rate_app);

		View decor = getWindow().getDecorView();
		decor.setBackgroundColor(androidx.core.content.b_2.c(this, R.color.main_background));
	}
}
