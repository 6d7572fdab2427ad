/*
 * Clickable section header for lists with a title and an optional text action button. The caller
 * sets the label, listener and visibility of the button separately.
 */
package app.clip.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

public class SectionHeaderView extends RelativeLayout {
    private final RobotoTextView titleView;
    private final RobotoTextView actionButton;

    public SectionHeaderView(Context context) {
        super(context);
        inflate(context, R.layout.list_header_section, this);
        setBackgroundResource(R.color.main_background);
        setClickable(true);

        titleView = (RobotoTextView) findViewById(R.id.text_title);
        actionButton = (RobotoTextView) findViewById(R.id.button_action);
    }

    /**
     * Does not change the button's visibility; only setActionButtonVisibility does that.
     */
    public  void setActionButton(String label, OnClickListener clickListener) {
        actionButton.setText(label);
        actionButton.setOnClickListener(clickListener);
    }

    public void setActionButtonVisibility(boolean enable) {
        actionButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setText(String title) {
        titleView.setText(title);
    }

}
