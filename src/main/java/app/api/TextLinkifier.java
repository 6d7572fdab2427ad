/*
 * Builds styled copies of a string in which regex-found hashtags and mentions are coloured.
 * linkifyText reuses linkifyTextWithColor for the colour, then runs the hashtag pattern again to
 * lay clickable spans over the same ranges, so mentions get colour only. Span offsets come from
 * matching the original string, which the builder holds unchanged, so they line up.
 */
package app.api;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.clip.Intents;

import tv.obdaria.android.R;

/**
 * Marks hashtags and mentions in user text. A token is the prefix and at least one word character
 * ([a-zA-Z0-9_]), not preceded by a word character, so "a@b" is no mention.
 */
public final class TextLinkifier {
    /**
     * Example: in "x#a b#c #d_1!" only "#d_1" matches, since "#a" and "#c" follow word characters
     * and '!' ends the token.
     */
    public static final Pattern hashtagPattern = Pattern.compile("(?<![a-zA-Z0-9_])#[a-zA-Z0-9_]+");
    public static final Pattern mentionPattern = Pattern.compile("(?<![a-zA-Z0-9_])@[a-zA-Z0-9_]+");

    /**
     * Colours hashtags and mentions with teal_4. A hashtag is also a link to the clips that carry
     * it; the text view needs LinkMovementMethod for the click.
     */
    public static SpannableStringBuilder linkifyText(Context context, String text) {
        final int color = ContextCompat.getColor(context, R.color.teal_4);
        final SpannableStringBuilder builder = linkifyTextWithColor(context, text, color);
        final Matcher m = hashtagPattern.matcher(text);
        while (m.find()) {
            final String hashtag = m.group();
            // The span captures this match's text, "#" included, for the intent built on click.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    widget.getContext().startActivity(Intents.clipListByHashtagIntent(hashtag));
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Colours every hashtag and mention with the given colour; no links.
     */
    public static SpannableStringBuilder linkifyTextWithColor(Context context, String text, int color) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (Pattern pattern : new Pattern[]{hashtagPattern, mentionPattern}) {
            final Matcher m = pattern.matcher(text);
            while (m.find()) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the
                // span.
                builder.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
