/*
 * A TextView whose constructors all lead to the three-argument one. That constructor hands the
 * view, context and attributes to FontHelper.applyFont after the superclass has applied its own
 * styling.
 */
package tv.obdaria.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.api.FontHelper;

@SuppressLint("AppCompatCustomView")
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context) {
		this(context, null);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.applyFont(this, context, attrs);
	}

}
