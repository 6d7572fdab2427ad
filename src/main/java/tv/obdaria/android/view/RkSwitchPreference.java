/*
 * A SwitchPreference with no added behaviour. Its shorter constructors chain to the three-argument
 * one and default the style attribute to the platform's switchPreferenceStyle.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public final class RkSwitchPreference extends SwitchPreference {

	public RkSwitchPreference(Context context) {
		this(context, null);
	}

	public RkSwitchPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.switchPreferenceStyle);
	}

	public RkSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
