/*
 * A SeekBar turned 90 degrees so it runs vertically. Measuring swaps the width and height specs,
 * size changes reach the superclass with swapped dimensions, and drawing rotates the canvas. Touch
 * Y positions are mapped to progress along a track inset by trackMargin at each end, and the
 * optional listener receives the new value.
 */
package tv.obdaria.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import tv.obdaria.android.R;

@SuppressLint("AppCompatCustomView")
public final class VerticalSeekBar extends SeekBar {

	public interface OnChangeListener {

		void onPositionChanged(int progress);
	}

	/**
	 * The margin in pixels, read once from a dimension resource when the view is created.
	 */
	private final int trackMargin = getResources().getDimensionPixelSize(R.dimen.seek_bar_track_margin);

	private OnChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getTrackHeight() {
		return getHeight() - 2 * trackMargin;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotates 90 degrees clockwise, then shifts by the width so the rotated drawing lands back
		// inside the view's bounds.
		canvas.rotate(90);
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar using swapped specs, then swaps the result back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					int height = getHeight();
					float trackSize = height - 2 * trackMargin;
					// The Y position is clamped into the track. Example: height 500, margin 20,
					// track 460, touch at y 250 gives inset 230, so with max 100 the progress is
					// 50. A touch above the margin gives 0; one below the track gives max.
					float inset = Math.min(trackSize, Math.max(0, event.getY() - trackMargin));
					int progress = (int) (inset * getMax() / trackSize);
					setProgress(progress);
					// Repeats the superclass size handling at the current size so the drawn thumb
					// follows the new progress.
					onSizeChanged(getWidth(), height, 0, 0);
					if (listener != null)
						listener.onPositionChanged(progress);
					break;
			}
		}
		// Every touch is consumed, even when the bar is disabled or the action is not handled.
		return true;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets progress from code and refreshes the thumb, but does not notify the listener.
	 */
	public void setPosition(int position) {
		setProgress(position);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

}
