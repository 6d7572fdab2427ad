package api.request;

import android.graphics.Bitmap;
import android.widget.ImageView;
import app.api.AppUtils;
import com.android.volley.Response;
import model.Schedule;

public final class ImageRequest extends com.android.volley.toolbox.ImageRequest {

	/**
	 * getCacheKey() returns this key as given. Two requests with the same key match there even when
	 * timeInSeconds differs.
	 */
	private final String cacheKey;

	public ImageRequest(Schedule schedule,
			long timeInSeconds,
			String cacheKey,
			int maxWidth,
			int maxHeight,
			ImageView.ScaleType scaleType,
			Response.Listener<Bitmap> onSuccess,
			Response.ErrorListener onError) {
		// ARGB_8888 uses 4 bytes per pixel, so a 320x180 bitmap needs 230,400 bytes.
		super(AppUtils.buildThumbnailUrl(schedule, timeInSeconds, maxWidth),
				onSuccess,
				maxWidth,
				maxHeight,
				scaleType,
				Bitmap.Config.ARGB_8888,
				onError);
		this.cacheKey = cacheKey;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}
}
