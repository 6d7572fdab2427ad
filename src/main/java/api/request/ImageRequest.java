package api.request;

import android.graphics.Bitmap;
import android.widget.ImageView;
import app.api.AppUtils;
import b1.p_2;
import c1.l_2;
import model.Schedule;

public final class ImageRequest extends l_2 {

	/**
	 * m() returns this key as given. Two requests with the same key match there even when
	 * timeInSeconds differs.
	 */
	private final String cacheKey;

	public ImageRequest(Schedule schedule,
			long timeInSeconds,
			String cacheKey,
			int maxWidth,
			int maxHeight,
			ImageView.ScaleType scaleType,
			p_2.b_2<Bitmap> onSuccess,
			p_2.a_2 onError) {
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
	public String m() {
		return cacheKey;
	}
}
