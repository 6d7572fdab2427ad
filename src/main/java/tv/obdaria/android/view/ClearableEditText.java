/*
 * Shows a clear icon in the right compound drawable slot while the field is enabled and holds
 * non-blank text, and empties the field when a touch ends on that icon. The view installs its own
 * touch listener through super. The setOnTouchListener override only stores the caller's listener,
 * which runs after the clear check, so a caller cannot replace the clear handling.
 */
package tv.obdaria.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.api.FontHelper;

import tv.obdaria.android.R;

/**
 * Provides built in support for clearing text input.
 */
@SuppressLint("AppCompatCustomView")
public class ClearableEditText extends EditText {

    private Drawable clearIcon;
    private OnTouchListener userTouchListener;

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
        FontHelper.applyFont(this, context, attributeSet);
    }

    private void init(Context context) {
        clearIcon = ContextCompat.getDrawable(context, R.drawable.icon_clear);
        setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_6));

        updateClearIcon();
        super.setOnTouchListener(new ClearTouchListener());

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
    }

    private void updateClearIcon() {
        // Whitespace-only text counts as empty, so no icon is shown for it.
        if(getText().toString().trim().isEmpty() || !isEnabled()) {
            hideClearIcon();
        } else {
            showClearIcon();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateClearIcon();
    }

    @Override
    public void setOnTouchListener(final OnTouchListener l) {
        userTouchListener = l;
    }

    protected class ClearTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(getCompoundDrawables()[2] != null) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area runs from the right edge inward past the padding and the icon
                    // width, plus the touch slop. With width 400, padding 16, icon 24 and slop 8,
                    // a touch ending beyond x 352 clears the text.
                    if(event.getX() > getWidth() - getPaddingRight() - clearIcon
                            .getIntrinsicWidth() - ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        setText("");
                        hideClearIcon();
                    }
                }
            }
            // With no caller listener this returns false, so the view's own touch handling still
            // runs.
            if(userTouchListener != null) {
                return userTouchListener.onTouch(v, event);
            } else {
                return false;
            }
        }
    }

    private void showClearIcon() {
        // Index 2 is the right slot. The left, top and bottom drawables are passed back unchanged.
        Drawable[] compounds = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(compounds[0], compounds[1], clearIcon, compounds[3]);
    }

    private void hideClearIcon() {
        Drawable[] compounds = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(compounds[0], compounds[1], null, compounds[3]);
    }

}
