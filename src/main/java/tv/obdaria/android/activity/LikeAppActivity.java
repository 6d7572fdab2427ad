/*
 * A full-screen page with no action bar that shows a fixed layout and paints the window's decor
 * view with the main background colour.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import host.BaseActivity;

import tv.obdaria.android.R;

public final class LikeAppActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionBarEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like_app);
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.main_background));
	}
}
