/*
 * Shows a strip of thumbnail images with two draggable handles that select a time range in
 * milliseconds, plus a playhead that marks a position inside that range. The view measures itself
 * at twice the screen width, and onSizeChanged builds every child view and the
 * pixels-per-millisecond scale. layoutHandles turns trimStartMs and trimEndMs into handle and
 * label margins. onTouchEvent hit-tests a down event against the handles and the playhead,
 * converts horizontal drag distance into milliseconds through scale, clamps the result, and
 * reports it to the listeners. animateRelease animates thumbs and handles back to their base
 * margins and resets the drag bounds. setProgress and setThumbnail index into views that exist
 * only after the first size change.
 */
package tv.obdaria.android.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import tv.obdaria.android.R;
import app.api.TextStyles;

import java.util.ArrayList;

/**
 * RelativeLayout that positions every child by its leftMargin, so moving a view means rewriting
 * its layout params rather than translating it.
 */
public final class ClipTrimmer extends RelativeLayout {

    private GestureDetector gestureDetector;
    private OnClipTrimmedListener trimListener;
    private OnPlayheadMovedListener playheadListener;
    private AnimatorSet animatorSet;

    /**
     * Total span of the strip in ms, set to twice maxClipLength, so a full-length clip covers half
     * of it.
     */
    private int timelineLength;
    private int maxClipLength;
    private int minClipLength;
    private


    int thumbCount;
    /**
     * Milliseconds covered by one thumbnail slot; layoutHandles multiplies it by leadingThumbIndex
     * to find the time at the leading thumb's margin.
     */
    private int thumbDuration;

    private int thumbWidth;
    private int thumbHeight;
    private int stackSize;
    private int stackGroupSize;
    private int handleWidth;
    private int handleHeight;
    private int playheadWidth;
    private int labelPadding;

    /**
     * Both start at -1 and layoutHandles does nothing until both are set, so handles stay unplaced
     * until setTrimRange or a drag supplies values.
     */
    private int trimStartMs = -1; // start of selected segment
    private int trimEndMs = -1;   // end of selected segment

    /**
     * Thumb whose leftMargin is the pixel origin that layoutHandles measures handle positions
     * from; animateRelease resets it to 0.
     */
    private int leadingThumbIndex;
    /**
     * Millisecond bounds for trimStartMs while dragging the start handle; after a reset they are 0
     * and timelineLength - minClipLength.
     */
    private int minThumbIndex;
    private int maxThumbIndex;
    /**
     * Millisecond bounds for trimEndMs while dragging the end handle; after a reset they are
     * minClipLength and timelineLength.
     */
    private int minTrimPosition;
    private int maxTrimPosition;

    private boolean draggingStartHandle = false;
    private boolean draggingEndHandle = false;
    private boolean draggingPlayhead = false;

    private double baseScale; // scale in pixels per ms for full list of thumbnails
    private double scale; // current scale in pixels per ms

    private int startHandleOrigin; // position of start handle before dragging started
    private int endHandleOrigin;  // position of end handle before dragging started
    private int playheadOrigin; // position of playhead before dragging started

    private float touchDownX;

    private int touchSlop;

    private int labelSide = 0; // 0 inside, 1 left, 2 right

    /**
     * When true, handle drags are ignored and a release runs animateRelease; trimAnimating is true
     * while that animation plays, and it also blocks drags.
     */
    private boolean thumbsDisplaced = false;
    private boolean trimAnimating = false;
    private boolean animateAfterRelease = false;

    private View playhead;
    private View leftArm;
    private View rightArm;
    private AnimatingImageView leftHandle;
    private AnimatingImageView rightHandle;
    private RobotoTextView durationLabel;
    private AnimatingImageView[] thumbViews;

    private final ArrayList<ObjectAnimator> animators = new ArrayList<>(48); // used repeatedly by animateRelease()
    private final ArrayList<Integer> thumbIndicesToShow = new ArrayList<>(48); // thumbs restored and re-stacked by animateRelease()

    public ClipTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipTrimmer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    /**
     * Reads the clip limits and derives the thumbnail layout. For example, a 30000 ms maximum and
     * 12 stacks give 60 one-second slots at 0.2 thumbs each, so about 12 thumbs of 5000 ms each,
     * covering the 60000 ms timeline.
     */
    private void initialize(Context context) {
        maxClipLength = getResources().getInteger(R.integer.max_clip_length_millis);
        timelineLength = maxClipLength * 2;

        minClipLength = getResources().getInteger(R.integer.min_clip_length_millis);
        int thumbCount = maxClipLength / 1000 * 2;
        stackSize = getResources().getInteger(R.integer.edit_clip_thumb_stack_count);
        double thumbsPerMillis = stackSize / (double) thumbCount;
        this.thumbCount = (int) ((thumbCount) * thumbsPerMillis);
        // Number of thumbs sharing one stack slot; onSizeChanged shows only the first thumb of
        // each group.
        stackGroupSize = this.thumbCount / stackSize;
        thumbDuration = (int) (1000.0 / thumbsPerMillis);

        thumbViews = new AnimatingImageView[this.thumbCount];
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Gestures go to TrimGestureListener before onTouchEvent does its own handling.
        gestureDetector = new GestureDetector(context, new TrimGestureListener());
    }

    /**
     * Places both handles and the duration label from the current trim range and scale. It returns
     * early until the views exist and both trim values are set.
     */
    private void layoutHandles() {
        if (leftHandle == null || rightHandle == null) {
            return;
        }
        if (trimStartMs == -1 || trimEndMs == -1) {
            return;
        }

        int offset = ((RelativeLayout.LayoutParams) thumbViews[leadingThumbIndex].getLayoutParams()).leftMargin;
        RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) leftHandle.getLayoutParams();
        // The time offset from the leading thumb, times px/ms, plus that thumb's margin.
        // handleWidth is subtracted so the start handle's right edge sits on the start time; the
        // margin is clamped at 0.
        double position = (trimStartMs - (leadingThumbIndex * thumbDuration)) * scale + offset - handleWidth;
        startParams.leftMargin = (int) Math.max(position, 0.0);
        leftHandle.setLayoutParams(startParams);

        RelativeLayout.LayoutParams endParams = (RelativeLayout.LayoutParams) rightHandle.getLayoutParams();
        // The end handle's left edge sits on the end time and is clamped to the view width.
        position = offset + (trimEndMs - (leadingThumbIndex * thumbDuration)) * scale;
        endParams.leftMargin = (int) Math.min(position, getWidth());
        rightHandle.setLayoutParams(endParams);

        // The duration is shown in whole seconds with a floor of 1. For example, 1400 ms rounds to
        // 1, and 400 ms rounds to 0 and is raised to 1.
        String label = getResources().getString(R.string.label_clip_duration, Math.max(Math.round((trimEndMs - trimStartMs) / 1000d), 1));
        durationLabel.setText(label);
        // Free width between the two handles after the label's own padding on both sides.
        int space = endParams.leftMargin - startParams.leftMargin - handleWidth - (labelPadding * 2);
        float labelWidth = durationLabel.getPaint().measureText(label);
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) durationLabel.getLayoutParams();
        if (labelWidth <= space) {
            // fit inside handles if possible
            labelParams.leftMargin = (int) (startParams.leftMargin + handleWidth + (space - labelWidth) / 2f);
            labelSide = 0;
        } else {
            // see if there's room on the side
            switch (labelSide) {
                case 0: // inside
                    if (startParams.leftMargin > getWidth() - endParams.leftMargin - handleWidth) {
                        labelParams.leftMargin = (int) (startParams.leftMargin - labelWidth - labelPadding - labelPadding);
                        labelSide = 1; // go left
                    } else {
                        labelParams.leftMargin = endParams.leftMargin + handleWidth;
                        labelSide = 2; // go right
                    }
                    break;
                case 1: // left
                    // Stays on the left only while the space left of the start handle, less a
                    // quarter of the view width and the padding, still fits the label.
                    if (startParams.leftMargin - getWidth() * .25 - labelPadding - labelPadding < labelWidth) {
                        labelParams.leftMargin = endParams.leftMargin + handleWidth;
                        labelSide = 2; // go right
                    } else {
                        labelParams.leftMargin = (int) (startParams.leftMargin - labelWidth - labelPadding - labelPadding);
                    }
                    break;
                case 2: // right
                    // Stays on the right only while the space between the end handle and three
                    // quarters of the view width, less the padding, still fits the label.
                    if (getWidth() * .75 - endParams.leftMargin - handleWidth - labelPadding - labelPadding < labelWidth) {
                        labelParams.leftMargin = (int) (startParams.leftMargin - labelWidth - labelPadding - labelPadding);
                        labelSide = 1; // go left
                    } else {
                        labelParams.leftMargin = endParams.leftMargin + handleWidth;
                    }
                    break;
            }
        }
        durationLabel.setLayoutParams(labelParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure twice the screen width so the thumbnail strip can overflow horizontally
        super.onMeasure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels * 2, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    /**
     * Rebuilds all children whenever the width changes. Because onMeasure fixes the width at twice
     * the screen, this normally runs once.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw) {
            return;
        }

        removeAllViews();

        handleWidth = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_handle_width);
        handleHeight = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_handle_height);
        // Thumbs fill the screen width minus room for the two handles. For example, a 1080 px
        // screen with 40 px handles and 12 stacks gives 83 px thumbs and a 996 px strip.
        int availableHorizontalSpace = getResources().getDisplayMetrics().widthPixels - handleWidth * 2;
        thumbWidth = availableHorizontalSpace / stackSize;
        int thumbnailWidth = thumbWidth * stackSize;
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_thumb_height);

        // Pixels per ms for the whole timeline; 996 px over 60000 ms is about 0.0166.
        scale = baseScale = thumbnailWidth / (double) timelineLength;

        // Centers the strip in the double-width view; a 2160 px width gives a 582 px margin.
        int leftMargin = (getWidth() - thumbnailWidth) / 2;
        // Every thumb in a group gets the same margin, one thumbWidth per group. The group is
        // added from its last index down, so the head thumb i is added last and drawn on top of
        // the hidden ones.
        for (int i = 0; i < thumbCount; i += stackGroupSize) {
            int margin = leftMargin + (thumbWidth * i) / stackGroupSize;
            for (int j = i + stackGroupSize - 1; j >= i; --j) {
                AnimatingImageView thumbView = new AnimatingImageView(getContext(), thumbWidth, thumbHeight, margin);
                thumbViews[j] = thumbView;
                addView(thumbView);
                if (j != i) {
                    // hide all but the first thumbnail in the group
                    thumbView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Starting drag bounds, the same values animateRelease restores.
        leadingThumbIndex = 0;
        minThumbIndex = 0;
        maxThumbIndex = timelineLength - minClipLength;
        minTrimPosition = minClipLength;
        maxTrimPosition = timelineLength;

        leftHandle = new AnimatingImageView(getContext());
        leftHandle.setId(R.id.clip_trimmer_handle_left);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftHandle.setLayoutParams(params);
        leftHandle.setImageResource(R.drawable.clip_trimmer_left);
        addView(leftHandle);

        rightHandle = new AnimatingImageView(getContext());
        rightHandle.setId(R.id.clip_trimmer_handle_right);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightHandle.setLayoutParams(params);
        rightHandle.setImageResource(R.drawable.clip_trimmer_right);
        addView(rightHandle);

        // Translucent overlay from the strip's left edge to just inside the left handle, covering
        // the thumbs before the selection; rightArm mirrors it after the right handle.
        leftArm = new View(getContext());
        leftArm.setBackgroundColor(Color.argb(128, 255, 255, 255));
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbHeight);
        params.addRule(ALIGN_PARENT_LEFT);
        // The arms follow the handles through these id rules, so moving a handle's margin also
        // resizes its arm.
        params.addRule(ALIGN_RIGHT, R.id.clip_trimmer_handle_left);
        params.leftMargin = leftMargin;
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_arm_width);
        leftArm.setLayoutParams(params);
        addView(leftArm);

        rightArm = new View(getContext());
        rightArm.setBackgroundColor(Color.argb(128, 255, 255, 255));
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbHeight);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_LEFT, R.id.clip_trimmer_handle_right);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_arm_width);
        params.rightMargin = leftMargin;
        rightArm.setLayoutParams(params);
        addView(rightArm);

        playhead = new View(getContext());
        playhead.setBackgroundColor(Color.WHITE);
        playheadWidth = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_playhead_width);
        params = new LayoutParams(playheadWidth, thumbHeight);
        playhead.setLayoutParams(params);
        playhead.setVisibility(View.INVISIBLE);
        addView(playhead);

        durationLabel = new RobotoTextView(getContext());
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        durationLabel.setLayoutParams(params);
        durationLabel.setIncludeFontPadding(false);
        labelPadding = getResources().getDimensionPixelSize(R.dimen.clip_trimmer_duration_padding);
        durationLabel.setPadding(labelPadding, 0, labelPadding, 0);
        TextStyles.applyTextAppearance(durationLabel, R.style.RegularLG18);
        durationLabel.setVisibility(INVISIBLE); // hide until moved to proper bottom position in layout handler
        addView(durationLabel);
        // One-shot listener: after the label's first layout, it aligns the label's bottom with the
        // handle and centers it vertically. For example, a 120 px handle and a 40 px label give a
        // 40 px bottom margin.
        durationLabel.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // move label to bottom of handles
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) durationLabel.getLayoutParams();
                params.addRule(ALIGN_BOTTOM, R.id.clip_trimmer_handle_left);
                params.bottomMargin = (handleHeight - (bottom - top)) / 2;
                durationLabel.setLayoutParams(params);
                durationLabel.removeOnLayoutChangeListener(this);
                // show label after it's been moved to the bottom
                post(this::showLabel);
            }
            private void showLabel() {
                durationLabel.setVisibility(VISIBLE);
            }
        });

        // Applies any trim range set before the views existed.
        layoutHandles();
    }

    /**
     * Always consumes the event, including when the view is disabled, so touches never pass to
     * views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                float y = event.getY();
                // A down event hits a handle when it falls within the handle's horizontal bounds
                // widened by touchSlop and below the handle's top edge. The start handle is tested
                // first, so it wins where the two overlap.
                if (touchDownX > leftHandle.getLeft() - touchSlop && touchDownX < leftHandle.getRight() + touchSlop && y > leftHandle.getBottom() - handleHeight) {
                    draggingStartHandle = true;
                    startHandleOrigin = trimStartMs;
                    leftHandle.getRight();
                } else if (touchDownX > rightHandle.getLeft() - touchSlop && touchDownX < rightHandle.getRight() + touchSlop && y > rightHandle.getBottom() - handleHeight) {
                    draggingEndHandle = true;
                    endHandleOrigin = trimEndMs;
                    rightHandle.getLeft();
                } else if (touchDownX > playhead.getLeft() - touchSlop && touchDownX < playhead.getRight() + touchSlop && y < thumbHeight) {
                    draggingPlayhead = true;
                    // Converts the playhead's pixel offset from the first thumb into ms to use as
                    // the drag origin.
                    playheadOrigin = (int) ((playhead.getLeft() - thumbViews[0].getLeft()) / scale);
                }
                if (draggingStartHandle || draggingEndHandle) {
                    if (trimListener != null) {
                        trimListener.onTrimStarted(draggingStartHandle);
                        return true;
                    }
                }
                if (draggingPlayhead) {
                    if (playheadListener != null) {
                        playheadListener.onPlayheadMoveStarted();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if ((draggingStartHandle || draggingEndHandle) && !thumbsDisplaced && !trimAnimating) {
                    // Pixel distance from the down point divided by px/ms; at 0.0166 px/ms, an 83
                    // px move is about 5000 ms.
                    int delta = (int) ((event.getX() - touchDownX) / scale);
                    if (draggingStartHandle) {
                        // adjust start
                        trimStartMs = Math.min(Math.max(startHandleOrigin + delta, minThumbIndex), maxThumbIndex);
                        if (trimEndMs - trimStartMs > maxClipLength) {
                            trimEndMs = trimStartMs + maxClipLength;
                        } else if (trimStartMs + minClipLength > trimEndMs) {
                            trimEndMs = trimStartMs + minClipLength;
                        }
                    } else {
                        // adjust end
                        trimEndMs = Math.max(Math.min(endHandleOrigin + delta, maxTrimPosition), minTrimPosition);
                        if (trimEndMs - trimStartMs > maxClipLength) {
                            trimStartMs = trimEndMs - maxClipLength;
                        } else if (trimEndMs - minClipLength < trimStartMs) {
                            trimStartMs = trimEndMs - minClipLength;
                        }
                    }
                    layoutHandles();
                    if (trimListener != null) {
                        trimListener.onClipTrimmed(trimStartMs, trimEndMs);
                    }
                } else if (draggingPlayhead) {
                    int delta = (int) ((event.getX() - touchDownX) / scale);
                    // The playhead can only move within the current trim range.
                    int progress = Math.min(Math.max(playheadOrigin + delta, trimStartMs), trimEndMs);
                    setProgress(progress);
                    OnPlayheadMovedListener playheadListener = this.playheadListener;
                    if (playheadListener != null) {
                        playheadListener.onPlayheadMoved(progress);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the handle drag state before the listener callbacks. Release animation
                // runs only when thumbs were displaced or animateAfterRelease was set.
                if (draggingStartHandle || draggingEndHandle) {
                    draggingStartHandle = false;
                    draggingEndHandle = false;
                    if (trimListener != null) {
                        trimListener.onTrimFinished();
                    }
                    if (thumbsDisplaced || animateAfterRelease) {
                        animateRelease();
                    }
                } else if (draggingPlayhead) {
                    draggingPlayhead = false;
                    if (playheadListener != null) {
                        playheadListener.onPlayheadMoveFinished();
                    }
                }
                break;
        }

        return true;
    }

    public void hidePlayhead() {
        if (playhead != null) {
            playhead.setVisibility(GONE);
        }
    }

    /**
     * Stores the range without clamping. Before the views exist, layoutHandles returns early and
     * onSizeChanged applies the values later.
     */
    public void setTrimRange(int startMs, int endMs) {
        trimStartMs = startMs;
        trimEndMs = endMs;
        layoutHandles();
    }

    public void setOnClipTrimmedListener(OnClipTrimmedListener trimListener) {
        this.trimListener = trimListener;
    }
    public void setOnPlayheadMovedListener(OnPlayheadMovedListener playheadListener) {
        this.playheadListener = playheadListener;
    }

    /**
     * Centers the playhead on progressMs, measured from the first thumb's laid-out left edge. It
     * also makes the playhead visible again after hidePlayhead; before the views exist it does
     * nothing.
     */
    public void setProgress(long progressMs) {
        if (playhead != null) {
            RelativeLayout.LayoutParams params = (LayoutParams) playhead.getLayoutParams();
            params.leftMargin = (int) (thumbViews[0].getLeft() + progressMs * scale) - playheadWidth / 2;
            playhead.setLayoutParams(params);
            playhead.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position must be below thumbCount, and the views must already be built by onSizeChanged. A
     * null bitmap falls back to the default thumbnail.
     */
    public void setThumbnail(Bitmap thumbnail, int position) {
        if (thumbnail != null) {
            thumbViews[position].setImageBitmap(thumbnail);
        } else {
            thumbViews[position].setImageResource(R.drawable.thumbnail_default);
        }
    }

    // restore trimmer to initial view state
    public void animateRelease() {
        // Cancelling a running set calls its onAnimationEnd, which clears thumbIndicesToShow and
        // animators and calls onHoldFinished, so the cancel has to come before the lists are
        // rebuilt below.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        animators.clear();
        thumbsDisplaced = false;
        animateAfterRelease = false;

        // move all thumbnails back to their base positions
        for (Integer index : thumbIndicesToShow) {
            AnimatingImageView imageView = thumbViews[index];
            // Each "margin" animator calls AnimatingImageView.setMargin by name, moving the view
            // back to the margin it was built with.
            ObjectAnimator thumbAnim = ObjectAnimator.ofInt(imageView, "margin", imageView.getBaseMargin());
            animators.add(thumbAnim);
        }

        // move handles to the proper start and end positions
        int startPos = (int) (trimStartMs * baseScale - handleWidth + thumbViews[0].getBaseMargin());
        int endPos = (int) (trimEndMs * baseScale + thumbViews[0].getBaseMargin());
        ObjectAnimator startAnim = ObjectAnimator.ofInt(leftHandle, "margin", startPos);
        animators.add(startAnim);
        ObjectAnimator endAnim = ObjectAnimator.ofInt(rightHandle, "margin", endPos);
        animators.add(endAnim);
        leadingThumbIndex = 0;
        minThumbIndex = 0;
        maxThumbIndex = timelineLength - minClipLength;
        minTrimPosition = minClipLength;
        maxTrimPosition = timelineLength;

        animatorSet = new AnimatorSet();
        // All thumb and handle moves run together over 500 ms.
        animatorSet.setDuration(500);
        animatorSet.playTogether(animators.toArray(new Animator[0]));
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // hide all non head thumbs again
                for (Integer index : thumbIndicesToShow) {
                    if (index % stackGroupSize != 0) {
                        thumbViews[index].setVisibility(View.INVISIBLE);
                    }
                }
                thumbIndicesToShow.clear();
                animators.clear();
                animatorSet = null;
                trimAnimating = false;
                // Restores the full-timeline scale, so later drags and setProgress use the base
                // px/ms again.
                scale = baseScale;
                if (trimListener != null) {
                    trimListener.onHoldFinished(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

        });
        animatorSet.start();
        // Set right after start so drags stay blocked until onAnimationEnd clears the flag;
        // onHoldStarted pairs with the onHoldFinished sent from there.
        trimAnimating = true;
        if (trimListener != null) {
            trimListener.onHoldStarted();
        }
    }

    /**
     * Gets each event before onTouchEvent's own switch. It overrides only onLongPress, so the
     * other gestures keep the base class's default results.
     */
    private class TrimGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            if ((draggingStartHandle || draggingEndHandle) && !thumbsDisplaced) {
                boolean animating = trimAnimating;
            }
        }
    }

    @SuppressLint("AppCompatCustomView")
    public static class AnimatingImageView extends ImageView {

        /**
         * Margin from construction, which is 0 for handles and the strip position for thumbs;
         * animateRelease uses it as the target.
         */
        private final int baseMargin;

        public AnimatingImageView(Context context) {
            super(context);
            baseMargin = 0;
        }

        public int getBaseMargin() {
            return baseMargin;
        }

        public int getMargin() {
            return ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin;
        }

        /**
         * Kept so that ObjectAnimator, which looks setMargin up by name through reflection, still
         * finds it after code shrinking.
         */
        @Keep
        public void setMargin(int value) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.leftMargin = value;
            setLayoutParams(params);
        }

        /**
         * Thumbnail constructor: fixed size and margin, center-cropped, showing the default
         * drawable until setThumbnail replaces it.
         */
        public AnimatingImageView(Context context, int width, int height, int margin) {
            super(context);
            baseMargin = margin;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = margin;
            setLayoutParams(params);
            setScaleType(ScaleType.CENTER_CROP);
            setImageResource(R.drawable.thumbnail_default);
        }

    }

    /**
     * Called in order: MoveStarted on a down over the playhead, Moved with the clamped ms on each
     * move, and MoveFinished on up or cancel.
     */
    public interface OnPlayheadMovedListener {
        void onPlayheadMoveStarted();
        void onPlayheadMoveFinished();
        void onPlayheadMoved(int progressMs);
    }

    /**
     * onTrimStarted fires on a down over a handle, with true for the start handle, but only when a
     * listener is set. onClipTrimmed reports each clamped move, and onTrimFinished reports the
     * release. onHoldStarted and onHoldFinished bracket the release animation; within this class,
     * onHoldFinished is only called with false.
     */
    public interface OnClipTrimmedListener {
        void onTrimStarted(boolean isStart);
        void onTrimFinished();
        void onClipTrimmed(int startMs, int endMs);
        void onHoldStarted();
        void onHoldFinished(boolean userTapped);
    }

}
