/*
 * A horizontal tab bar built from a list of titles, taken either from a styled layout attribute or
 * from setTabs. populateTabs rebuilds one text view per title inside an inner framed container and
 * tags each view with its zero-based index. selectTab moves the highlight and updates currentTab.
 * A click goes through onTabClicked, which reports the change to the listener as one-based numbers
 * before selecting the tab; setCurrentTab also takes one-based numbers. The selected index is kept
 * across save and restore through TabState, and the bar's height is fixed by a dimension resource.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.FontHelper;

import app.clip.AttrIds;

import java.util.ArrayList;

import tv.obdaria.android.R;

public final class RkTabView extends LinearLayout {

	public interface OnTabChangedListener {

		void onTabChanged(int from, int to);
	}
	
	/**
	 * Adds the zero-based selected tab to the superclass state. The parcel constructor must read
	 * fields in the same order that writeToParcel writes them.
	 */
	private static class TabState extends View.BaseSavedState {
		public int selectedTab;

		TabState(Parcelable superState) {
			super(superState);
		}

		private TabState(Parcel in) {
			super(in);
			this.selectedTab = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.selectedTab);
		}

		public static final Parcelable.Creator<TabState> CREATOR
			= new Parcelable.Creator<TabState>() {

			public TabState createFromParcel(Parcel in) {
				return new TabState(in);
			}

			public TabState[] newArray(int size) {
				return new TabState[size];
			}
		};
	}
	
	private LinearLayout tabContainer;
	private CharSequence[] tabTitles;
	private final ArrayList<RobotoTextView> tabViews = new ArrayList<>();
	/**
	 * Zero-based index into tabViews. It is not reset when setTabs replaces the titles, so it must
	 * still be in range for the new list.
	 */
	private int currentTab = 0;

	public OnTabChangedListener listener;
	
	public RkTabView(Context context) {
		this(context, null);
	}

	public RkTabView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RkTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}
	
	private void styleTabUnselected(int tab) {
		TextView tabView = tabViews.get(tab);
		tabView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		tabView.setTextColor(ContextCompat.getColor(getContext(), R.color.teal_1));
	}


	private void populateTabs() {
        // One listener is shared by all tabs; each click tells the tabs apart by the view's tag.
        View.OnClickListener clickListener = RkTabView.this::onTabClicked;

		// Clearing both the list and the container keeps list indices equal to child positions, so
		// a rebuild does not leave duplicate tabs.
		tabViews.clear();
		tabContainer.removeAllViews();
		for (int i = 0, n = tabTitles.length; i < n; i++) {
			RobotoTextView view = new RobotoTextView(getContext());
			view.setWidth((int) getResources().getDimension(R.dimen.list_header_tab_text_width));
			view.setHeight((int) getResources().getDimension(R.dimen.list_header_tab_text_height));
			view.setGravity(Gravity.CENTER);
			view.setText(tabTitles[i]);
			view.setTextSize(15f);
			view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
			view.setTextColor(ContextCompat.getColor(getContext(), R.color.teal_1));
			view.setTypeface(FontHelper.getTypeface(Typeface.NORMAL));
			view.setOnClickListener(clickListener);
			view.setTag(i);
			tabViews.add(view);
			tabContainer.addView(view);
		}
	}

	private void initView(Context context, AttributeSet attrs) {
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
		setBackgroundColor(ContextCompat.getColor(context, R.color.background));
		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(HORIZONTAL);
		tabContainer.setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.shape_tab_divider));
		tabContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		tabContainer.setBackgroundResource(R.drawable.background_tab_frame);
		addView(tabContainer);
		if (attrs != null) {
			// The titles come from the first attribute of AttrIds.ATTR_IDS_TAB_TITLES, which is
			// index 0 of the typed array.
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_TAB_TITLES);
            tabTitles = array.getTextArray(0);
            // If there are no titles, no tabs are built and nothing is selected until setTabs is
            // called.
            if (tabTitles != null) {
				populateTabs();
				selectTab(currentTab);
			}
			array.recycle();
		}
	}
	
	private void onTabClicked(View tab) {
        // The tag is the Integer set in populateTabs, read back as a string and parsed.
        int position = Integer.parseInt(tab.getTag().toString());
        if (currentTab != position) {
            // The listener is called before selectTab, while currentTab still holds the old index.
            // Numbers are one-based: clicking the third tab while the first is selected reports
            // (1, 3). This call expects a listener to have been set.
            listener.onTabChanged(currentTab + 1, position + 1);
            selectTab(position);
        }
	}
	
	private void selectTab(int tab) {
        // When the target tab is already current, only the selected style is reapplied. After
        // populateTabs every tab starts unselected, so this is how the first highlight gets drawn.
        if (tab != currentTab)
    		styleTabUnselected(currentTab);
        currentTab = tab;
		TextView tabView = tabViews.get(tab);
		tabView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal_1));
		tabView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to exactly list_header_height, whatever the parent asks for; the
		// width spec is passed through unchanged.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.list_header_height), MeasureSpec.EXACTLY));
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state having been produced by onSaveInstanceState below.
		TabState tabState = (TabState) state;
		super.onRestoreInstanceState(tabState.getSuperState());
		selectTab(tabState.selectedTab);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		TabState tabState = new TabState(superState);
		tabState.selectedTab = currentTab;
		return tabState;
	}

	// Tab numbers passed in from outside are one-based.
	public void setCurrentTab(int tab) {
		// Example: tab 2 selects index 1. A value of 0, or one above the number of titles, is
		// ignored, and so is the current tab. The listener is not called from here.
		if (tab > 0 && tab <= tabTitles.length && currentTab != (tab - 1))
			selectTab(tab - 1);
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Replaces the titles, rebuilds every tab view and highlights currentTab in the new set.
	 */
	public void setTabs(CharSequence[] tabs) {
		this.tabTitles = tabs;
		populateTabs();
		selectTab(currentTab);
	}




}
