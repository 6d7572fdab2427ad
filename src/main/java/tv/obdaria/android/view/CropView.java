/*
 * Lets the user pan and pinch-zoom a bitmap behind a circular crop window, drag or resize the
 * circle, and then cut out the square bounding the circle. The image is placed by zoom and offset
 * (the view position of the scaled bitmap's center), which updateMatrix turns into imageMatrix for
 * drawing and for mapping back to bitmap pixels. On touch down, hitTest chooses whether later
 * moves pan the image, move the circle or change its radius, and after each move the circle is
 * clamped inside the view or the image pushed back over any gap at its edges. initBitmapSize
 * resets everything when a bitmap is set on a laid-out view or the width changes.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import app.api.AppUtils;

import tv.obdaria.android.R;

public final class CropView extends View
{
	public CropView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		// Before layout the sizes are zero, so initialization waits for onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0) {
			initBitmapSize(getWidth(), getHeight());
			invalidate();
		}
	}

	public Bitmap getCroppedBitmap()
	{
		Bitmap cropped = null;
		if (bitmap != null) {
			RectF mapped = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			imageMatrix.mapRect(mapped);
			// Distance in view pixels from the scaled bitmap's left edge to the circle's left
			// edge, divided by zoom to get bitmap pixels. Example: mapped.left -100, center.x 300,
			// radius 100 and zoom 2 give offsetX 300, cropX 150 and cropSize 100.
			float offsetX = -mapped.left + center.x - radius;
			float offsetY = -mapped.top + center.y - radius;
			int cropX = Math.round(offsetX / zoom);
			int cropY = Math.round(offsetY / zoom);
			int cropSize = Math.round((2 * radius) / zoom);
			cropped = Bitmap.createBitmap(bitmap, cropX, cropY, cropSize, cropSize);
		}
		return cropped;
	}

	private static final String TAG = AppUtils.buildLogTag(CropView.class);
	/**
	 * Gesture modes: none, pan the image, move the circle, resize the circle.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_CENTER_DRAG = 2;
	private static final int MODE_RADIUS_DRAG = 3;

	private void initBitmapSize(int width, int height)
	{
		mode = MODE_NONE;
		radius = getResources().getDimension(R.dimen.crop_circle_min_radius);
		center.x = width / 2.0f;
		center.y = height / 2.0f;
		// The largest circle that fits is half the shorter view side.
		maxRadius = Math.min(center.x, center.y);
		if (bitmap != null) {
			// Cover scale, so the bitmap fills the view in both directions: a 1000x800 view and a
			// 500x500 bitmap give max(2, 1.6) = 2, a 1000x1000 image.
			zoom = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			minZoom = zoom;
			maxZoom = Math.max(maxZoom, minZoom);
			zoom = minZoom;
			// Putting the center at half the scaled size makes updateMatrix's translation zero, so
			// the bitmap's top-left corner sits at the view's top-left corner.
			offset.x = bitmap.getWidth() * zoom / 2.0f;
			offset.y = bitmap.getHeight() * zoom / 2.0f;
			updateMatrix();
			updateHandles();
		}
	}

	private void init(Context context)
	{
		clipPath = new Path();
		strokePaint = new Paint();
		strokePaint.setColor(ContextCompat.getColor(context, android.R.color.holo_blue_bright));
		strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.crop_circle_stroke_width));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		maskPaint = new Paint();
		maskPaint.setColor(ContextCompat.getColor(context, R.color.crop_mask));
		minRadius = getResources().getDimension(R.dimen.crop_circle_min_radius);
		handleSize = getResources().getDimension(R.dimen.crop_circle_handle_size);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		handleRects = new RectF[4];
		for (int i = 0; i < 4; ++i) {
			handleRects[i] = new RectF();
		}
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * Closes a gap on one side per axis: a gap on the left or top moves that edge to 0, otherwise
	 * a gap on the right or bottom moves that edge to the view's edge, and the matrix is rebuilt
	 * afterward.
	 */
	private void forceBitmapInView()
	{
		RectF mapped = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		imageMatrix.mapRect(mapped);
		if (mapped.left > 0) {
			offset.x = mapped.width() / 2;
			Log.i(TAG, "forceBitmapInView Resetting X to " + offset.x);
		} else if (mapped.right < getWidth()) {
			offset.x = getWidth() - mapped.width() / 2;
			Log.i(TAG, "forceBitmapInView Resetting X to " + offset.x);
		}
		if (mapped.top > 0) {
			offset.y = mapped.height() / 2;
			Log.i(TAG, "forceBitmapInView Resetting Y to " + offset.y);
		} else if (mapped.bottom < getHeight()) {
			offset.y = getHeight() - mapped.height() / 2;
			Log.i(TAG, "forceBitmapInView Resetting Y to " + offset.y);
		}
		updateMatrix();
	}

	/**
	 * Keeps the whole circle inside the view by pulling its center at least radius away from each
	 * edge.
	 */
	private void clampCenter()
	{
		if (center.x < radius) {
			center.x = radius;
		} else if (center.x + radius > getWidth()) {
			center.x = getWidth() - radius;
		}
		if (center.y < radius) {
			center.y = radius;
		} else if (center.y + radius > getHeight()) {
			center.y = getHeight() - radius;
		}
	}

	/**
	 * Handles win first. The diamond test dx + dy <= radius - touchSlop lies wholly inside the
	 * circle, so it needs no square root. Otherwise the exact distance decides: under radius -
	 * slop moves the circle, within slop of the rim resizes it, and beyond that pans. Example:
	 * radius 100 and slop 10 with dx 60, dy 60 fail the diamond at 120 but are about 84.9 away, so
	 * the circle moves; dx 70, dy 70 are about 99 away, so it resizes.
	 */
	private int hitTest(PointF pos)
	{
		float dx = Math.abs(pos.x - center.x);
		float dy = Math.abs(pos.y - center.y);

		if (isOnHandle(pos)) {
			return MODE_RADIUS_DRAG;
		} else if (dx + dy <= radius - touchSlop) {
			return MODE_CENTER_DRAG;
		} else if (dx <= radius + touchSlop && dy <= radius + touchSlop) {
			double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			if (dist <= radius + touchSlop) {
				if (dist < radius - touchSlop) {
					return MODE_CENTER_DRAG;
				} else {
					return MODE_RADIUS_DRAG;
				}
			} else {
				return MODE_DRAG;
			}
		} else {
			return MODE_DRAG;
		}
	}

	private boolean isOnHandle(PointF pos)
	{
		for (RectF rect : handleRects) {
			// Each rectangle is grown by the slop only for the test and shrunk back, leaving the
			// stored handles unchanged.
			rect.inset(-touchSlop, -touchSlop);
			boolean hit = rect.contains(pos.x, pos.y);
			rect.inset(touchSlop, touchSlop);
			if (hit) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scales about the bitmap's origin, then translates so the scaled bitmap's center lands on
	 * offset.
	 */
	private void updateMatrix()
	{
		float originX = bitmap.getWidth() * zoom / 2;
		float originY = bitmap.getHeight() * zoom / 2;
		imageMatrix.reset();
		imageMatrix.postScale(zoom, zoom);
		imageMatrix.postTranslate(offset.x - originX, offset.y - originY);
	}

	/**
	 * Four handleSize squares centered on the circle's leftmost, topmost, rightmost and bottommost
	 * points, in that order.
	 */
	private void updateHandles()
	{
		int outset = Math.round(handleSize / 2);
		handleRects[0].set(center.x - radius - outset, center.y - outset,
						center.x - radius - outset + handleSize, center.y + outset);
		handleRects[1].set(center.x - outset, center.y - radius - outset,
		center.x + outset, center.y - radius - outset + handleSize);
		handleRects[2].set(center.x + radius - outset, center.y - outset,
		center.x + radius - outset + handleSize, center.y + outset);
		handleRects[3].set(center.x - outset, center.y + radius - outset,
		center.x + outset, center.y + radius - outset + handleSize);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Only a width change resets the crop state; a height-only change keeps it.
		if (width != oldWidth) {
			initBitmapSize(width, height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, imageMatrix, null);

			// Draw mask and circle
			clipPath.reset();
			// With even-odd fill, the view rectangle minus the circle leaves a mask over
			// everything outside the circle.
			clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			clipPath.addCircle(center.x, center.y, radius, Path.Direction.CCW);
			clipPath.setFillType(Path.FillType.EVEN_ODD);
			strokePaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(clipPath, maskPaint);
			strokePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(center.x, center.y, radius, strokePaint);

			// Draw tabs
			if (mode != MODE_RADIUS_DRAG) {
				strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
				int halfSize = Math.round(handleSize / 2);
				for (RectF rect : handleRects) {
					clipPath.reset();
					// A diamond through the midpoints of each handle rectangle's four sides.
					clipPath.moveTo(rect.left, rect.top + halfSize);
					clipPath.lineTo(rect.left + halfSize, rect.top);
					clipPath.lineTo(rect.right, rect.top + halfSize);
					clipPath.lineTo(rect.left + halfSize, rect.bottom);
					clipPath.lineTo(rect.left, rect.top + halfSize);
					canvas.drawPath(clipPath, strokePaint);
				}
			}
		}
	}

	/**
	 * afterPointerUp is set when a secondary finger lifts, so the next move applies no delta and
	 * the remaining finger's jump does not move anything. activePointerId is the pointer that
	 * began the gesture, and moves reported for any other pointer are ignored.
	 */
	private boolean afterPointerUp;
	private int activePointerId;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled() || bitmap == null) {
			return false;
		}

		PointF currentPos;
		// Every event goes to the scale detector as well, so a pinch is tracked alongside the mode
		// logic below.
		scaleDetector.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastTouch = new PointF(event.getX(), event.getY());
				mode = hitTest(lastTouch);
				afterPointerUp = false;
				activePointerId = event.getPointerId(0);
				// Redrawn at once so the handles disappear when a resize starts.
				if (mode == MODE_RADIUS_DRAG) {
					invalidate();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (afterPointerUp && event.getPointerCount() == 1 && mode == MODE_DRAG) {
					// Switch from DRAG to CENTER_DRAG if pointer is on top of the circle after a second pointer has been lifted
					currentPos = new PointF(event.getX(), event.getY());
					lastTouch = currentPos;
					if (hitTest(currentPos) == MODE_CENTER_DRAG) {
						mode = MODE_CENTER_DRAG;
					}
				} else if (lastTouch != null && event.getPointerCount() == 1 && event.getPointerId(0) == activePointerId && !afterPointerUp) {
					currentPos = new PointF(event.getX(), event.getY());
					PointF delta = new PointF(currentPos.x - lastTouch.x, currentPos.y - lastTouch.y);
					lastTouch = currentPos;
					if (mode == MODE_DRAG) {
						offset.x += delta.x;
						offset.y += delta.y;
					} else if (mode == MODE_CENTER_DRAG) {
						center.x += delta.x;
						center.y += delta.y;
					} else if (mode == MODE_RADIUS_DRAG) {
						// The new radius is the finger's distance from the center, clamped to the
						// minimum and maximum radius.
						float x = Math.abs(currentPos.x - center.x);
						float y = Math.abs(currentPos.y - center.y);
						radius = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
						if (radius < minRadius) {
							radius = minRadius;
						} else if (radius > maxRadius) {
							radius = maxRadius;
						}
					}
				}
				if (afterPointerUp) {
					afterPointerUp = false;
				}
				// Rebuilt on every move, which is also where zoom changes made in ScaleListener
				// take effect.
				updateMatrix();
				if (mode == MODE_CENTER_DRAG || mode == MODE_RADIUS_DRAG) {
					clampCenter();
					updateHandles();
				} else if (mode == MODE_DRAG) {
					forceBitmapInView();
				}
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastTouch = null;
				mode = MODE_NONE;
				afterPointerUp = false;
				activePointerId = -1;
				invalidate();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				afterPointerUp = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger turns a circle move into a pan, since ScaleListener zooms only
				// in MODE_DRAG.
				if (mode == MODE_CENTER_DRAG) {
					// Switch from CENTER_DRAG to DRAG if a second pointer is down
					mode = MODE_DRAG;
				}
				break;

		}
		return true;
	}

	private Bitmap bitmap;
	private final PointF offset = new PointF();
	private float zoom;
	private float minZoom;
	/**
	 * Upper zoom bound; initBitmapSize raises it to the cover scale when that is larger.
	 */
	private float maxZoom = 10.0f;
	private final Matrix imageMatrix = new Matrix();
	private Path clipPath;
	private Paint maskPaint, strokePaint;
	private final PointF center = new PointF();
	private float minRadius, maxRadius;
	private float radius;
	private int mode = MODE_NONE;
	private RectF[] handleRects;
	private float handleSize;
	private float touchSlop;
	private PointF lastTouch;
	private ScaleGestureDetector scaleDetector;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Zoom is multiplied by the detector's factor and clamped between the cover scale and
			// maxZoom, and only while panning.
			if (detector.getScaleFactor() != 1 && mode == MODE_DRAG) {
				zoom *= detector.getScaleFactor();
				if (zoom < minZoom) {
					zoom = minZoom;
				} else if (zoom > maxZoom) {
					zoom = maxZoom;
				}
				return true;
			} else {
				return false;
			}
		}
	}
}
