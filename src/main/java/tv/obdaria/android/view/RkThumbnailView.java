/*
 * A 16:9 frame with a network image filling it. Three optional layers are added on demand above
 * the image: a color overlay, a centered message and a centered progress spinner. Each layer is
 * created on the first call to its setter or show method and reused after that. Its remove method
 * takes it out and drops the reference, so the next setter creates a new one. Image loading and
 * cache-key lookups are passed straight to the inner image view.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.net.URL;

import model.Schedule;

public final class RkThumbnailView extends FrameLayout {

	private RkNetworkImageView networkImage;
	private View colorOverlay;
	private RobotoTextView messageView;
	private ProgressBar progressBar;

	public RkThumbnailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RkThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		networkImage = new RkNetworkImageView(context);
        networkImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        networkImage.setLayoutParams(params);
		addView(networkImage);
	}

	public void removeColorOverlay() {
		if (colorOverlay != null) {
			removeView(colorOverlay);
			colorOverlay = null;
		}
	}

	public void removeProgressBar() {
		if (progressBar != null) {
			removeView(progressBar);
			progressBar = null;
		}
	}

	public void removeMessageView() {
		if (messageView != null) {
			removeView(messageView);
			messageView = null;
		}
	}

	public void loadImage(Schedule schedule, long startOffset) {
		networkImage.setScheduleImage(schedule, startOffset);
	}

	public void setMessage(int resId, int color, int textSize) {
		// Created only once and added after the image, so it draws above it. Later calls only
		// change its color, size and text.
		if (messageView == null) {
			messageView = new RobotoTextView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			messageView.setLayoutParams(params);
			addView(messageView);
		}
		messageView.setTextColor(color);
		// TextView.setTextSize(float) treats the value as scaled pixels.
		messageView.setTextSize(textSize);
		messageView.setText(resId);
	}

	public void showProgressBar() {
		if (progressBar == null) {
			progressBar = new ProgressBar(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			progressBar.setLayoutParams(params);
			addView(progressBar);
		}
	}

	public String getCacheKey() {
		return networkImage.getCacheKey();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is 9/16 of the given width, rounded down. For example, a width of 320 px
		// gives a height of 180 px.
		int height = (9 * View.MeasureSpec.getSize(widthMeasureSpec)) / 16;
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	public void setColorOverlay(int resId) {
		if (colorOverlay == null) {
			colorOverlay = new View(getContext());
			// Added without layout params, so it uses FrameLayout's default of matching the parent
			// in both directions and covers the whole frame.
			addView(colorOverlay);
		}
		// resId must be a color resource; it is resolved through ContextCompat.
		colorOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), resId));
	}

	public void setDefaultImageResId(int resId) {
		networkImage.setDefaultImageResId(resId);
	}

	public void setImageUrl(String url) {
		networkImage.setImageUrl(url);
	}

	public void setImageUrl(URL url) {
		networkImage.setImageUrl(url.toString());
	}
}
