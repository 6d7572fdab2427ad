/*
 * Applies a text appearance style to a TextView, choosing the API 23 setter or the older
 * context-taking form by SDK level.
 */
package app.api;

import android.os.Build;
import android.widget.TextView;

public final class TextStyles {
    public static void applyTextAppearance(TextView textView, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(i);
        } else {
            //noinspection deprecation
            textView.setTextAppearance(textView.getContext(), i);
        }
    }
}
