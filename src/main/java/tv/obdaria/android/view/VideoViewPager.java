/*
 * Passes the XML constructor arguments straight to ViewPager and adds no behaviour.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the connect screen's video pages.
 */
public class VideoViewPager extends ViewPager {

	public VideoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
