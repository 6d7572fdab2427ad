/*
 * Builds a single-line menu row in code: it takes the full list width and a height in pixels
 * chosen by the caller, uses fixed padding, 16sp grey text, and cuts long labels with an end
 * ellipsis.
 */
package app.clip.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.FontHelper;

import tv.obdaria.android.R;

@SuppressLint( { "ViewConstructor", "AppCompatCustomView" } )
public final class PlainMenuTextView extends TextView
{
    public PlainMenuTextView( Context context, int height )
    {
        super( context );

        // AbsListView.LayoutParams suits a row placed directly in a list-type parent.
        setLayoutParams( new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        ));

        int textPadding = getResources().getDimensionPixelSize( R.dimen.margin_14 );
        setPadding( textPadding, 0, textPadding, 0 );

        setTextSize( 16f );
        setSingleLine( true );
        setMaxLines( 1 );
        // Long labels end in an ellipsis rather than wrapping, keeping every row the caller's
        // height.
        setEllipsize( TextUtils.TruncateAt.END );
        setGravity( Gravity.CENTER_VERTICAL );
        setTextColor( ContextCompat.getColor( context, R.color.grey_2 ) );
        setTypeface( FontHelper.getTypeface( Typeface.NORMAL ) );
    }
}
