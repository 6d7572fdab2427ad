/*
 * Loads images through one lazily created ImageLoader shared by all instances and built on the
 * session store's request queue and bitmap cache. Each of the three ways to set an image first
 * cancels any pending schedule request and clears the cache key, so the latest call decides what
 * is shown. A schedule frame is looked up in the bitmap cache, and on a miss it is fetched with an
 * ImageRequest whose callback caches the bitmap.
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import api.request.ImageRequest;
import app.clip.Services;
import model.Schedule;

/**
 * A Volley {@link NetworkImageView} that loads through the app's one image loader, shows a bitmap
 * handed to it directly, and loads a schedule's thumbnail frame under a cache key.
 */
public class RkNetworkImageView extends NetworkImageView {

	private static ImageLoader imageLoader;

	/**
	 * Remembered because setImageBitmapDirect overwrites the parent's default with a bitmap, and
	 * setImageUrl must put the resource back.
	 */
	private int defaultImageResId;
	private String cacheKey;
	private Request<?> scheduleRequest;

	public RkNetworkImageView(Context context) {
		super(context);
	}

	public RkNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(Services.getSessionStore().getRequestQueue(),
					Services.getSessionStore().getBitmapCache());
		}
		return imageLoader;
	}

	@Override
	public void setDefaultImageResId(int resId) {
		defaultImageResId = resId;
		super.setDefaultImageResId(resId);
	}

	/**
	 * A null url shows the default image.
	 */
	public void setImageUrl(String url) {
		cancelScheduleRequest();
		cacheKey = null;
		// Drops a bitmap set directly, which is kept as the default image.
		super.setDefaultImageResId(defaultImageResId);
		super.setImageUrl(url, getImageLoader());
	}

	/**
	 * Shows the bitmap in place of any url; it stays through later layouts.
	 */
	public void setImageBitmapDirect(Bitmap bitmap) {
		cancelScheduleRequest();
		cacheKey = null;
		setDefaultImageBitmap(bitmap);
		super.setImageUrl(null, getImageLoader());
		setImageBitmap(bitmap);
	}

	/**
	 * Loads the schedule's frame at offsetSeconds; the bitmap is cached under getCacheKey().
	 */
	public void setScheduleImage(Schedule schedule, long offsetSeconds) {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		// For schedule 7 at offset 30 in a view 1080 pixels wide, the key is "schedule:7:30:1080";
		// because the width is part of the key, each width is cached separately.
		final String key = "schedule:" + schedule.id + ":" + offsetSeconds + ":" + width;
		Bitmap cached = Services.getSessionStore().getBitmapCache().getBitmap(key);
		if (cached != null) {
			setImageBitmapDirect(cached);
			// Set after setImageBitmapDirect, which clears cacheKey.
			cacheKey = key;
			return;
		}
		// Clears the old image and any url load before the fetch starts; this also resets
		// cacheKey, so the key is assigned after this call.
		setImageUrl(null);
		cacheKey = key;
		scheduleRequest = new ImageRequest(schedule, offsetSeconds, key, width, 0, getScaleType(),
				bitmap -> {
					scheduleRequest = null;
					Services.getSessionStore().getBitmapCache().putBitmap(key, bitmap);
					// If another image call has changed cacheKey since this request was made, the
					// bitmap is still cached but is not shown.
					if (key.equals(cacheKey)) {
						setImageBitmapDirect(bitmap);
						cacheKey = key;
					}
				},
				error -> scheduleRequest = null);
		// The field is written before the request is queued, so a later image call can cancel it.
		Services.getSessionStore().add(scheduleRequest);
	}

	public String getCacheKey() {
		return cacheKey;
	}

	private void cancelScheduleRequest() {
		if (scheduleRequest != null) {
			scheduleRequest.cancel();
			scheduleRequest = null;
		}
	}
}
