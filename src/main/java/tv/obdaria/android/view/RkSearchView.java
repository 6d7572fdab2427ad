/*
 * Restyles the framework SearchView's own child views when it is built, can put a small search
 * icon in front of the query hint, and passes action-view collapse and expand events on to an
 * optional listener. Both the styling and the hint icon find the built-in children at runtime by
 * their "android:id/..." resource names. In styleSearchViews, each lookup is null-checked, so a
 * child that cannot be found is left as it is. In setQueryHintWithIcon, any failure falls back to
 * the plain hint.
 */
package tv.obdaria.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import tv.obdaria.android.R;

public final class RkSearchView extends SearchView {

	/**
	 * Called after the superclass has finished collapsing or expanding the action view.
	 */
	public interface SearchViewListener {

		void onCollapsed();
		void onExpanded();
	}
	
	private SearchViewListener searchListener;

	public RkSearchView(Context context) {
		this(context, null);
	}

	public RkSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after super has built the child views, so the name-based findViewById lookups below
		// can reach them.
		styleSearchViews();
	}

	@SuppressWarnings("ConstantConditions")
    @SuppressLint("DiscouragedApi")
    private void styleSearchViews() {
		TextView searchText = findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
		if (searchText != null) {
		    searchText.setTextColor(Color.WHITE);
            searchText.setHintTextColor(Color.WHITE);
		}

        // The search plate is the container behind the text field; it gets the action bar
        // edit-text background.
        ViewGroup searchPlate = findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
        if (searchPlate != null)
			searchPlate.setBackgroundResource(R.drawable.edittext_action_bar);

        ImageView magIcon = findViewById(getResources().getIdentifier("android:id/search_mag_icon", null, null));
        if (magIcon != null)
        	magIcon.setImageResource(R.drawable.icon_search_small);
        
        ImageView closeButton = findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        if (closeButton != null)
        	closeButton.setImageResource(R.drawable.icon_action_bar_clear);
	}
	
	// The text hint on a SearchView can be styled, but not to place an icon before
	// the hint. This little hack uses reflection to insert the icon.
	
	public void setQueryHintWithIcon(CharSequence hint, boolean withIcon) {
		if (withIcon) {
			try {
				// The hint is set through reflection on the hidden SearchAutoComplete class,
				// because the text view found here is only typed as View.
				@SuppressLint("DiscouragedApi") int id = getResources().getIdentifier("android:id/search_src_text", null, null);
				View searchText = findViewById(id);
				Class<?> searchAutoCompleteClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
				// requireNonNull turns a missing drawable into an exception, which the catch below
				// handles by falling back to a plain hint.
				Drawable searchIcon = Objects.requireNonNull(ContextCompat.getDrawable(getContext(), R.drawable.icon_search_small));
				// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
				// size first.
				searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
				// Three leading spaces give the span a character to replace. The icon covers index
				// 1 (span 1 to 2), leaving one space on each side before the hint text.
				SpannableStringBuilder ssb = new SpannableStringBuilder("   " + hint);
				ImageSpan imageSpan = new ImageSpan(searchIcon);
				ssb.setSpan(imageSpan, 1, 2, 33);
				searchAutoCompleteClass.getMethod("setHint", CharSequence.class).invoke(searchText, ssb);
			} catch (Exception e) {
				// A missing class, method, view or drawable, or a failed invoke, all end up here
				// and show the hint without an icon.
				super.setQueryHint(hint);
			}
		} else {
			super.setQueryHint(hint);
		}
	}

    @Override
    public void onActionViewCollapsed() {
        // The superclass runs first, so the listener sees the view already collapsed.
        super.onActionViewCollapsed();
        if (searchListener != null)
        	searchListener.onCollapsed();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (searchListener != null)
        	searchListener.onExpanded();
    }

    /**
     * Holds a single listener; a later call replaces it, and null stops notifications.
     */
    public void setSearchViewListener(SearchViewListener searchListener) {
        this.searchListener = searchListener;
    }

}
