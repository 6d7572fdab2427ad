/*
 * Draws the inherited network image through a circle centred in the view with a radius of half the
 * shorter side, so a 200x100 view shows a circle of radius 50 centred at (100, 50).
 */
package tv.obdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import model.Profile;

/**
 * A network image clipped to the largest circle that fits the view; used for avatars.
 */
public class CircularNetworkImageView extends RkNetworkImageView {

	private final Path circle = new Path();

	public CircularNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the profile's avatar, or the default image when it has none.
	 */
	public void setProfile(Profile profile) {
		setImageUrl(profile.avatarLarge == null ? null : profile.avatarLarge.toString());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without the reset, each draw would add another circle to the reused path; rebuilding it
		// on every draw keeps it in step with size changes.
		circle.reset();
		circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
		// The save and restore pair keeps the clip from reaching whatever draws on this canvas
		// afterwards.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
	}
}
