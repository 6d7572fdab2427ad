/*
 * Adds a pull-to-refresh header above a ListView's items, hidden by a negative top padding equal
 * to its measured height. While the first item is visible, downward moves grow the header's
 * padding with the finger, and once its bottom passes a threshold the label changes and releasing
 * calls the refresh listener and shows a progress bar. The header stays open until completeRefresh
 * or finishRefresh collapses it. A custom header added through addHeader is also sized to the
 * list's full height.
 */
package tv.obdaria.android.view;

import app.clip.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AppUtils;

import tv.obdaria.android.R;

/**
 * A {@link ListView} that responds to pull-to-refresh gesture.
 */
public final class RefreshingListView extends ListView
{
	public RefreshingListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHeader(context, attrs);
	}

	public void addHeader(View view)
	{
		// Added as selectable with no data.
		addCustomHeaderView(view, null, true);
	}

	public void addCustomHeaderView(View customView, Object data, boolean isSelectable)
	{
		customHeader = customView;
		// Kept so onSizeChanged and resizeCustomHeader can size it to the list's height.
		addHeaderView(customView, data, isSelectable);
	}

	public void completeRefresh()
	{
		// Collapses the header only when a refresh is in progress.
		finishRefresh(false);
	}

    @Override
    protected void dispatchDraw(Canvas canvas)
	{
        // An IndexOutOfBoundsException thrown while drawing children is logged and that frame's
        // drawing stops, instead of the exception propagating.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
	        Log.wtf(TAG, "Can't draw listview", e);
        }
    }

	public void finishRefresh(boolean complete)
	{
		// complete = true collapses the header even when no refresh is running.
		if (refreshing || complete) {
			progressBar.setVisibility(View.GONE);
			refreshText.setVisibility(View.VISIBLE);
			headerView.setPadding(0, -headerHeight, 0, 0);
			setSelection(0);
			pulling = false;
			refreshing = false;
		}
	}

	public void resizeCustomHeader()
	{
		if (customHeader != null) {
			// The custom header is made as tall as the list currently is, so it fills one screen.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getHeight());
			customHeader.setLayoutParams(params);
			customHeader.requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Zero heights and unchanged heights are skipped.
		if (customHeader != null && height != 0 && height != oldHeight) {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			customHeader.setLayoutParams(params);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (refreshEnabled) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if (!refreshing) {
						if (getFirstVisiblePosition() == 0) {
							if (!pulling) {
								pulling = true;
								// The start point is taken at the first move with the list at its
								// top, not on touch down; raw Y keeps it independent of list
								// scrolling.
								touchStartY = (int) event.getRawY();
							}
							int delta = (int) (event.getRawY() - touchStartY);
							// Readiness is judged from the header's bottom as laid out after the
							// previous move, against a threshold of 100 dp.
							if (headerView.getBottom() > refreshThreshold) {
								refreshText.setText(R.string.label_release_refresh);
								readyToRefresh = true;
							} else {
								refreshText.setText(R.string.label_pull_refresh);
								readyToRefresh = false;
							}
							// Top padding follows the finger minus the header's height, capped at
							// 150 dp, and the bottom padding grows up to 12 dp. Example at density
							// 2 with headerHeight 60 and delta 200: top 140 (under the 300 cap)
							// and bottom min(200, 24) = 24.
							headerView.setPadding(0, Math.min(delta - headerHeight, maxPullPadding),
									0, Math.min(delta, bottomPadding));
							refreshText.setPadding(0, Math.min(delta - textHeight, 0), 0, 0);
						} else {
							headerView.setPadding(0, -headerHeight, 0, 0);
							refreshText.setPadding(0, -textHeight, 0, 0);
							pulling = false;
							readyToRefresh = false;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (pulling && !refreshing) {
						if (readyToRefresh) {
							Log.i(TAG, "Requesting refresh");
							readyToRefresh = false;
							refreshing = true;
							// The listener is optional; the view enters the refreshing state even
							// without one.
							if (refreshListener != null) {
								refreshListener.onRefresh();
							}
							refreshText.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
							// Zero padding shows the header at its natural size with the progress
							// bar.
							headerView.setPadding(0, 0, 0, 0);
							refreshText.setPadding(0, -textHeight, 0, 0);
							setSelection(0);
						} else {
							Log.i(TAG, "Refresh declined");
							headerView.setPadding(0, -headerHeight, 0, 0);
							refreshText.setPadding(0, -textHeight, 0, 0);
							pulling = false;
							setSelection(0);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (pulling && !refreshing) {
						headerView.setPadding(0, -headerHeight, 0, 0);
						refreshText.setPadding(0, -textHeight, 0, 0);
						pulling = false;
						readyToRefresh = false;
					}
					break;
			}
		}
		// Every event still reaches the ListView so normal scrolling continues.
		return super.onTouchEvent(event);
	}

	public void setOnRefreshRequestListener(OnRefreshRequestListener listener)
	{
		refreshListener = listener;
	}

	public void setRefreshEnabled(boolean enabled)
	{
		refreshEnabled = enabled;
	}

	private static final String TAG = AppUtils.buildLogTag(RefreshingListView.class);
	private RelativeLayout headerView;
	private int headerHeight;
	private int textHeight;
	private int bottomPadding;
	private int maxPullPadding;
	private int refreshThreshold;
	private boolean refreshEnabled = true;
	private boolean pulling = false;
	private boolean readyToRefresh = false;
	private boolean refreshing = false;
	private int touchStartY;
	private OnRefreshRequestListener refreshListener;
	private TextView refreshText;
	private ProgressBar progressBar;
	private View customHeader;

	/**
	 * The callback interface for {@link #setOnRefreshRequestListener}.
	 */
	public interface OnRefreshRequestListener
	{
		void onRefresh();
	}

	private void initHeader(Context context, AttributeSet attrs)
	{
		if (attrs != null) {
			// Only the first attribute of that array is read, as refreshEnabled, defaulting to
			// true.
			TypedArray values = context.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_REFRESHING_LIST_VIEW);
			refreshEnabled = values.getBoolean(0, true);
			values.recycle();
		}
		int s = MeasureSpec.UNSPECIFIED;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (RelativeLayout) inflater.inflate(R.layout.list_header_refresh, this, false);
		refreshText = (TextView) headerView.findViewById(R.id.text_refresh);
		progressBar = (ProgressBar) headerView.findViewById(R.id.progress);
		// Measured with UNSPECIFIED specs to get the header's natural height before any layout
		// pass.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, s), MeasureSpec.makeMeasureSpec(0, s));
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerHeight, 0, 0);
		refreshText.measure(MeasureSpec.makeMeasureSpec(0, s), MeasureSpec.makeMeasureSpec(0, s));
		textHeight = refreshText.getMeasuredHeight();
		refreshText.setPadding(0, -textHeight, 0, 0);
		float density = getResources().getDisplayMetrics().density;
		// Bottom padding, pull cap and release threshold are 12, 150 and 100 dp converted to
		// pixels.
		bottomPadding = (int) (12 * density);
		maxPullPadding = (int) (150 * density);
		refreshThreshold = (int) (100 * density);
		// Added in the constructor as not selectable, so it comes before any header added later
		// through addHeader.
		addHeaderView(headerView, null, false);
	}
}
