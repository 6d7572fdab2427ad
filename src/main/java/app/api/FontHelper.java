/*
 * Applies Roboto typefaces from the app's assets to TextViews, choosing one of four fonts from a
 * styled attribute that takes values 0 to 3. applyFont resolves the attribute to an index and asks
 * getTypeface for the font. getTypeface loads each typeface from assets once through loadTypeface
 * and then serves it from a static four-slot cache, so the assets are read at most once per
 * process.
 */
package app.api;

import app.clip.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.obdaria.android.RkApplication;

public final class FontHelper {

    /**
     * Indexed by the attribute value, so the slots line up with cases 0 to 3 of loadTypeface. A
     * value outside 0 to 3 throws ArrayIndexOutOfBoundsException at the cache lookup.
     */
    private static final Typeface[] typefaceCache = new Typeface[4];

    private static Typeface loadTypeface(int robotoTypefaceValue) {
        final String typefacePath;
        switch (robotoTypefaceValue) {
            default:
                throw new IllegalArgumentException("Unknown 'robotoTypefaceValue' attribute value "
                        + robotoTypefaceValue);
            case 0:
                typefacePath = "fonts/Roboto-Regular.ttf";
                break;

            case 1:
                typefacePath = "fonts/Roboto-Medium.ttf";
                break;

            case 2:
                typefacePath = "fonts/Roboto-BlackItalic.ttf";
                break;

            case 3:
                typefacePath = "fonts/Roboto-Light.ttf";
                break;
        }

        return Typeface.createFromAsset(RkApplication.getInstance().getAssets(), typefacePath);
    }

    public static void applyFont(TextView textView, Context context, AttributeSet attrs) {
        Typeface selectedTypeface;
        if (attrs != null) {
            // The styled attributes come from the given attribute set, and index 0 refers to the
            // first entry of AttrIds.ATTR_IDS_ROBOTO_TYPEFACE.
            TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_ROBOTO_TYPEFACE);
            if (a.hasValue(0)) {
                final int attributeValue = a.getInt(0, 0);
                selectedTypeface = getTypeface(attributeValue);
            } else {
                // With no attribute value, or no attribute set at all, case 0 (Roboto Regular) is
                // used.
                selectedTypeface = getTypeface(0);
            }
            // The TypedArray is recycled after its value is read, so it can be reused.
            a.recycle();
        } else {
            selectedTypeface = getTypeface(0);
        }

        // ORs in subpixel positioning and keeps the paint flags already set on the view.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView.setTypeface(selectedTypeface);
    }

    public static Typeface getTypeface(int robotoTypefaceValue) {
        Typeface typeface = typefaceCache[robotoTypefaceValue];
        if (typeface == null) {
            typeface = loadTypeface(robotoTypefaceValue);
            typefaceCache[robotoTypefaceValue] = typeface;
        }

        return typeface;
    }
}
