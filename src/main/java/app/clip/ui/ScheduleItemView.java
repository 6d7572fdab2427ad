/*
 * List row showing a schedule's network logo, thumbnail and title. It can play a short crossfade
 * to a bookmark message. showBookmarkResult picks the message text, builds the AnimatorSet on
 * first use and starts it, and the animation then runs by itself. cancelAnimation ends the
 * animation, resets both alphas and drops the set, so the next showBookmarkResult builds a new
 * one. isAnimating reports whether that set is running.
 */
package app.clip.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.Schedule;
import model.Tag;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RkNetworkImageView;
import tv.obdaria.android.view.RkThumbnailView;

public final class ScheduleItemView extends FrameLayout {
    private final RelativeLayout mainLayout;
    private final RkNetworkImageView logoView;
    private final RkThumbnailView thumbView;
    private final TextView titleView;
    private final TextView messageView;
    private AnimatorSet animatorSet;

    public ScheduleItemView(Context context) {
        super(context);

        // The row height comes from a dimension resource, and the AbsListView layout params tie
        // this view to use as a list item.
        int height = getResources().getDimensionPixelSize(R.dimen.schedule_list_item_height);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        inflate(context, R.layout.list_item_schedule, this);
        setBackgroundResource(R.color.background);

        mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
        logoView = (RkNetworkImageView) findViewById(R.id.image_logo);
        thumbView = (RkThumbnailView) findViewById(R.id.image_thumb);
        thumbView.setDefaultImageResId(R.drawable.thumbnail_default);
        titleView = (TextView) findViewById(R.id.text_title);
        messageView = (TextView) findViewById(R.id.text_message);
    }

    /**
     * Timeline after start: from 0 to 1000 ms mainLayout fades 1 to 0 while messageView fades 0 to
     * 1. The second set begins when the first ends, then waits its 1000 ms start delay, so the
     * message stays fully shown until 2000 ms. From 2000 to 3000 ms the two fade back. The
     * interpolators are mirrored, so whichever view is fading in speeds up as the other slows.
     */
    private void buildAnimations() {
        final int fadeOutDuration = 1000;
        final int fadeInDuration = 1000;

        final ObjectAnimator fadeOutEvent = ObjectAnimator.ofFloat(mainLayout, "alpha", 1, 0);
        fadeOutEvent.setInterpolator(new DecelerateInterpolator());

        final ObjectAnimator fadeInEvent = ObjectAnimator.ofFloat(mainLayout, "alpha", 0, 1);
        fadeInEvent.setInterpolator(new AccelerateInterpolator());

        final ObjectAnimator fadeOutMessage = ObjectAnimator.ofFloat(messageView, "alpha", 1, 0);
        fadeOutMessage.setInterpolator(new AccelerateInterpolator());

        final ObjectAnimator fadeInMessage = ObjectAnimator.ofFloat(messageView, "alpha", 0, 1);
        fadeInMessage.setInterpolator(new DecelerateInterpolator());

        AnimatorSet eventMessageSet = new AnimatorSet();
        eventMessageSet.play(fadeOutEvent).with(fadeInMessage);
        eventMessageSet.setDuration(fadeInDuration);

        AnimatorSet messageEventSet = new AnimatorSet();
        messageEventSet.play(fadeInEvent).with(fadeOutMessage);
        messageEventSet.setStartDelay(fadeInDuration); // Show the bookmark message for one second, then transition out.
        messageEventSet.setDuration(fadeOutDuration);

        animatorSet = new AnimatorSet();
        animatorSet.play(eventMessageSet).before(messageEventSet);
    }

    /**
     * isStarted stays true through the start delay too, so this reports true for the whole run of
     * about 3000 ms, not only while alpha is changing.
     */
    public boolean isAnimating() {
        return (animatorSet != null && animatorSet.isStarted());
    }

    /**
     * A resultCode of 0 picks the created label; any other value picks the already-exists label.
     */
    public void showBookmarkResult(int resultCode) {
        messageView.setText((resultCode == 0) ? R.string.label_bookmark_created : R.string.label_bookmark_exists);

        if(animatorSet == null) {
            buildAnimations();
        }

        // Set the animation for this item to start and let it go on its own.
        animatorSet.start();
    }

    public void cancelAnimation() {
        // Reset the animation for this view back to its original state.
        if(animatorSet != null) {
            // end() jumps to the final values. The alphas are then set explicitly to the resting
            // state, with main shown and message hidden, and the set is dropped so it is rebuilt
            // on next use.
            animatorSet.end();
            animatorSet = null;
            mainLayout.setAlpha(1);
            messageView.setAlpha(0);
        }
    }

    /**
     * schedule.station must be non-null. A missing network tag or logo URL passes null, which
     * clears the logo so this row does not keep an earlier logo.
     */
    public void setSchedule(Schedule schedule) {
        final Tag tag = schedule.station.network;
        if (tag != null && tag.logoUrl != null) {
            logoView.setImageUrl(tag.logoUrl.toString());
        } else {
            logoView.setImageUrl(null);
        }
        thumbView.loadImage(schedule, schedule.station.id);
        titleView.setText(schedule.details.title);
    }
}
