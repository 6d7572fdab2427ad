/*
 * Shows one thumbnail per second of a clip's time range in a vertical list and keeps the item
 * nearest the vertical middle snapped to the center and highlighted. setClipRange fixes the item
 * count and start time, and CoverAdapter derives each item's time as startTime plus 1000 ms per
 * position. The adapter is attached only after the first global layout, once spacer header and
 * footer views exist that let the first and last items reach the middle. CoverflowScrollListener
 * scales cells by their distance from the middle, hides highlights while scrolling, and on idle
 * re-centers the middle item and highlights it.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import model.Schedule;

import tv.obdaria.android.R;

public final class CoverflowListView extends ListView
{
	public CoverflowListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CoverflowListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// External adapters are rejected; the internal CoverAdapter is attached through
		// super.setAdapter in setup once the spacers have been added.
		throw new UnsupportedOperationException("Cannot set adapter for CoverflowListView");
	}

	public long getThumbTime()
	{
		// centerPosition is an adapter position with the spacer header already subtracted, so this
		// is startTime + centerPosition * 1000.
		return (Long) coverAdapter.getItem(centerPosition);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		// The user listener is only stored; CoverflowScrollListener, installed through super in
		// setup, forwards each callback to it after its own work.
		userScrollListener = listener;
	}

	public void setClipRange(Schedule clip, long startTime, long endTime)
	{
		this.clip = clip;
		// One item per whole second of the range, at least one: start 10000 and end 12500 give
		// 2500 / 1000 = 2 items, and an empty range still gives 1.
		count = (int) Math.max(1, (endTime - startTime) / 1000);
		// Items start 750 ms into the range but never past its end: with start 10000 and end 12500
		// the items show 10750 and 11750.
		this.startTime = Math.min(startTime + 750, endTime);
		coverAdapter.notifyDataSetChanged();
	}

	private static class CoverItemView extends FrameLayout
	{
		public final FrameLayout mainLayout;
		public final RkThumbnailView thumbnail;
		public final View highlight;

		public CoverItemView(Context context)
		{
			super(context);

			inflate(context, R.layout.list_item_cover, this);
			mainLayout = (FrameLayout) findViewById(R.id.layout_main);
			thumbnail = (RkThumbnailView) findViewById(R.id.view_thumbnail);
			highlight = findViewById(R.id.view_highlight);

			thumbnail.setDefaultImageResId(R.drawable.thumbnail_default);
		}

		public void bindClip(Schedule clip, long time)
		{
			thumbnail.loadImage(clip, time);
		}
	}

	/**
	 * Scans the children for the one spanning the vertical midpoint, records its adapter position,
	 * and posts a smooth scroll when its center is 5 px or more off. Example: height 1000 gives
	 * half 500, and a cell with top 420 and height 200 has its center at 520, so it scrolls by 20.
	 * Returns null when no child spans the midpoint or there is at most one child.
	 */
	private CoverItemView findCenteredItem()
	{
		CoverItemView result = null;
		int count = getChildCount();
		if (count > 1) {
			int half = getHeight() / 2;
			for (int i = 0; i < count; ++i) {
				View candidate = getChildAt(i);
				if (candidate.getTop() <= half && candidate.getBottom() >= half) {
					result = (CoverItemView) candidate;
					break;
				}
			}
			if (result != null) {
				// List position 0 is the spacer header, so 1 is subtracted to get the adapter
				// position.
				int pos = getPositionForView(result) - 1;
				centerPosition = pos;
				int offset = result.getTop() + result.getHeight() / 2 - half;
				if (Math.abs(offset) >= 5) {
					// Kept in pendingScroll so onScrollStateChanged can cancel it if the user
					// starts scrolling again before it runs.
					pendingScroll = () -> scrollByOffset(offset);
					post(pendingScroll);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike findCenteredItem, this posts the scroll however small the offset is.
	 */
	private void centerItem(CoverItemView item, int position)
	{
		centerPosition = position;
		int half = getHeight() / 2;
		int offset = item.getTop() + item.getHeight() / 2 - half;
		pendingScroll = () -> scrollByOffsetPosted(offset);
		post(pendingScroll);
	}

	private void setup(Context context)
	{
		setSelector(android.R.color.transparent);

		// Add artificial headers and footers to simulate video centering
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Spacer height is half the space left over by a block of width * 9 / 16. Example:
				// width 1080 gives 607, and height 1500 gives (1500 - 607) / 2 = 446 px above and
				// below.
				int count = (getHeight() - (getWidth() * 9) / 16) / 2;
				View header = new View(context);
				header.setLayoutParams(new LayoutParams(getWidth(), count));
				// The header is added as not selectable, and the adapter is attached only after
				// both spacers, so the list never shows without them.
				addHeaderView(header, null, false);
				View footer = new View(context);
				footer.setLayoutParams(new LayoutParams(getWidth(), count));
				addFooterView(footer);
				CoverflowListView.super.setAdapter(coverAdapter);
				// Removed so the spacers are added and the adapter set only once.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// Add click listener
		setOnItemClickListener(this::handleItemClick);

		// Goes through super because the overridden setOnScrollListener only stores the user's
		// listener.
		super.setOnScrollListener(new CoverflowScrollListener());
	}

	private void scrollByOffset(int offset)
	{
		smoothScrollBy(offset, 250);
	}

	private void scrollByOffsetPosted(int offset)
	{
		smoothScrollBy(offset, 250);
	}

	private void handleItemClick(AdapterView parent, View cell, int position, long id)
	{
		// Positions 1 through count are cover items; 0 and count + 1 are the spacers.
		if (position > 0 && position <= count) {
			centerItem((CoverItemView) cell, position - 1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// A touch released while no scroll is under way does not reach the idle callback, so the
		// middle item is snapped here instead.
		if (event.getAction() == MotionEvent.ACTION_UP && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			findCenteredItem();
		}
		return super.dispatchTouchEvent(event);
    }

	private final CoverAdapter coverAdapter = new CoverAdapter();
	private Runnable pendingScroll;
	private CoverItemView selectedItem;
	private Schedule clip;
	private long startTime = 0;
	private int count = 0;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int centerPosition = 0;
	private AbsListView.OnScrollListener userScrollListener;

	private class CoverAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
            return count;
		}

		@Override
		public Object getItem(int position)
		{
			return startTime + position * 1000L;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CoverItemView cell;
			if (convertView instanceof CoverItemView) {
				cell = (CoverItemView) convertView;
			} else {
				cell = new CoverItemView(getContext());
				// Highlight visibility is set only when a cell is created, so a recycled cell
				// keeps whatever visibility it last had.
				if (position == 0) {
					// Start by highlighting the first item
					selectedItem = cell;
					cell.highlight.setVisibility(View.VISIBLE);
				} else {
					cell.highlight.setVisibility(View.INVISIBLE);
				}
			}
			cell.bindClip(clip, (Long) getItem(position));
			return cell;
		}
	}

	private class CoverflowScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			CoverflowListView.this.scrollState = scrollState;
			if (scrollState == SCROLL_STATE_IDLE) {
				selectedItem = findCenteredItem();
				// Posted so the highlight is shown after the snap scroll that findCenteredItem may
				// have posted just before.
				post(this::showHighlight);
			} else {
				int count = CoverflowListView.this.getChildCount();
				for (int i = 0; i < count; ++i) {
					View candidate = getChildAt(i);
					if (candidate instanceof CoverItemView) {
						CoverItemView cell = (CoverItemView) candidate;
						cell.highlight.setVisibility(View.INVISIBLE);
					}
				}
				// A new scroll cancels any snap still waiting to run.
				CoverflowListView.this.removeCallbacks(pendingScroll);
			}
			if (userScrollListener != null) {
				userScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount)
		{
			int count = getChildCount();
			for (int i = 0; i < count; ++i) {
				View candidate = getChildAt(i);
				if (candidate instanceof CoverItemView) {
					CoverItemView cell = (CoverItemView) candidate;
					int h1 = candidate.getHeight();
					int top = candidate.getTop() + candidate.getHeight() / 2;
					int delta = Math.abs(getHeight() / 2 - top);
					if (delta <= h1) {
						// Scale falls linearly from 1 at the middle to 0.85 at one cell height
						// away: with h1 200 and delta 100 it is 1 - 0.5 * 0.15 = 0.925, and the
						// else branch holds 0.85 beyond that.
						float scale = 1 - (float) delta / h1 * 0.15f;
						cell.mainLayout.setScaleX(scale);
						cell.mainLayout.setScaleY(scale);
					} else {
						cell.mainLayout.setScaleX(0.85f);
						cell.mainLayout.setScaleY(0.85f);
					}
				}
			}
			if (userScrollListener != null) {
				userScrollListener.onScroll(view, firstVisibleItem, visibleCount, totalItemCount);
			}
		}

		private void showHighlight()
		{
			if (selectedItem != null) {
				selectedItem.highlight.setVisibility(View.VISIBLE);
			}
		}
	}
}
