/*
 * Wraps an AlertDialog around the inflated dialog layout and offers chainable setters that fill in
 * and reveal its title, message, icon, list and positive button. The constructor looks up every
 * child view once and creates the dialog. After that, each setter changes the views or the dialog
 * directly, so setters need no fixed order and none hides a section again. Tapping outside the
 * dialog cancels it by default.
 */
package app.clip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

public final class DialogBuilder {
    private final Context context;
    private final AlertDialog dialog;
    private final ImageView iconView;
    private final RobotoTextView messageView;
    private final RobotoTextView titleView;
    private final LinearLayout buttonsLayout;
    private final RobotoTextView positiveButton;
    private final LinearLayout listLayout;
    private final ListView listView;

    public DialogBuilder(Context context) {
        this.context = context;

        LinearLayout dialogView = (LinearLayout) View.inflate(context, R.layout.dialog, null);
        titleView = (RobotoTextView) dialogView.findViewById(R.id.text_title);
        messageView = (RobotoTextView) dialogView.findViewById(R.id.text_message);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.layout_buttons);
        positiveButton = (RobotoTextView) dialogView.findViewById(R.id.button_positive);
        RobotoTextView negativeButton = (RobotoTextView) dialogView.findViewById(R.id.button_negative);
        iconView = (ImageView) dialogView.findViewById(R.id.image);
        listLayout = (LinearLayout) dialogView.findViewById(R.id.layout_list);
        // The list is looked up inside listLayout, the section that setAdapter reveals, using the
        // platform id android.R.id.list.
        listView = (ListView) listLayout.findViewById(android.R.id.list);

        // The dialog is created once here and wraps the whole inflated view, so later setters on
        // these views show up in the dialog without rebuilding it.
        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        // By default a touch outside cancels the dialog, which fires any listener given to
        // setOnCancelListener; setCancelableOnTouchOutside(false) turns this off.
        setCancelableOnTouchOutside(true);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Reveals the list section. Item taps reach code only through setOnItemClickListener, and
     * nothing here closes the dialog on a tap.
     */
    public DialogBuilder setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
        listLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public DialogBuilder setIconResource(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Uses getText, not getString, so styling in the resource text is kept.
     */
    public DialogBuilder setMessageResource(int resId) {
        CharSequence text = context.getResources().getText(resId);
        return setMessage(text);
    }

    public DialogBuilder setMessage(CharSequence text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(onDismissListener);
        return this;
    }

    public DialogBuilder setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
        return this;
    }

    /**
     * Also reveals the buttons row that holds the button. The button is a plain view inside the
     * custom layout, so a click runs only clickListener and closes the dialog only if the listener
     * calls dismiss.
     */
    public DialogBuilder setPositiveButton(int textId, View.OnClickListener clickListener) {
        positiveButton.setText(context.getString(textId));
        positiveButton.setOnClickListener(clickListener);
        positiveButton.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setTitleResource(int resId) {
        CharSequence text = context.getText(resId);
        return setTitle(text);
    }

    public DialogBuilder setTitle(CharSequence text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }
    public void show() {
        dialog.show();
    }
}
