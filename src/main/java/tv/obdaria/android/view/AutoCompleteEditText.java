/*
 * Colors hashtag and mention tokens while the user types, and reports the token at the cursor to a
 * listener so suggestions can be shown or closed. Text changes and selection changes both run the
 * same highlighting pass. After a paste, that pass colors every match in the text; otherwise it
 * looks only at the word around the cursor and records where its query lies. insertSuggestion
 * later replaces that recorded range, and the range is saved and restored with the view state.
 */
package tv.obdaria.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.api.TextLinkifier;

import java.util.regex.Matcher;

import tv.obdaria.android.R;

@SuppressLint("AppCompatCustomView")
public final class AutoCompleteEditText extends EditText {

    private int activeColor;
    private int inactiveColor;
    /**
     * Range of the query text just after the # or @ of the last matched token. It is set by
     * highlightTokens and used by insertSuggestion; both values stay 0 until a token matches.
     */
    private int replaceStart;
    private int replaceEnd;
    /**
     * Set by the paste menu item so the next text change recolors the whole text instead of only
     * the word at the cursor.
     */
    private boolean pasted = false;

    private AutoCompleteListener autoCompleteListener;
    private KeyImeListener keyImeListener;

    public AutoCompleteEditText(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        activeColor = ContextCompat.getColor(context, R.color.teal_4);
        inactiveColor = ContextCompat.getColor(context, R.color.grey_2);

        TextWatcher inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                highlightTokens(editable);
            }
        };

        addTextChangedListener(inputWatcher);
    }

    /**
     * Adds color spans to the text in place and calls the listener. valid marks the two cases that
     * only close the suggestions: a lone sign and an empty field.
     */
    private void highlightTokens(Editable editable) {
        boolean valid = false;
        int length = editable.length();
        if(pasted) {
            // On this path no listener is called, so open suggestions stay open.
            Matcher m = TextLinkifier.hashtagPattern.matcher(editable);
            while(m.find()) {
                int start = m.start();
                int end = m.end();
                CharacterStyle activeSpan = new ForegroundColorSpan(activeColor);
                editable.setSpan(activeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            m = TextLinkifier.mentionPattern.matcher(editable);
            while(m.find()) {
                int start = m.start();
                int end = m.end();
                CharacterStyle activeSpan = new ForegroundColorSpan(activeColor);
                editable.setSpan(activeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pasted = false;
        } else if(length > 0) {
            int selection = getSelectionStart();
            String beforeCursor = editable.subSequence(0, selection).toString();
            // Stripping the trailing word characters gives the offset where the cursor's word
            // begins, and one less points at the character before it, normally the sign. For "hi
            // #abc" with the cursor at 7, this gives 4 and then start 3.
            int start = beforeCursor.replaceAll("[a-zA-Z0-9_]*$", "").length();
            start--;
            start = Math.max(start, 0);
            String fromCursor = editable.subSequence(selection, editable.length()).toString();
            // Each run of non-word characters after the cursor becomes one #, so the first # marks
            // where the word ends. With nothing after the cursor, end is the text length, 7 in the
            // example.
            String normalized = fromCursor.replaceAll("[^a-zA-Z0-9_]+", Character.toString('#'));
            int nextHash = normalized.indexOf('#');
            int end = nextHash < 0 ? editable.length() : selection + nextHash;
            // The checked segment starts one character earlier still, so the patterns also see
            // what precedes the sign: " #abc", from 2 to 7.
            int segmentStart = start == 0 ? 0 : start - 1;
            String word = editable.subSequence(segmentStart, end).toString();
            boolean isHashtag = TextLinkifier.hashtagPattern.matcher(word).find();
            boolean isMention = TextLinkifier.mentionPattern.matcher(word).find();
            if(isHashtag || isMention) {
                CharacterStyle activeSpan = new ForegroundColorSpan(activeColor);
                // The span covers the sign and the word, but the stored range skips the sign (4 to
                // 7 in the example), so a suggestion replaces only the word.
                editable.setSpan(activeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                replaceStart = start + 1;
                replaceEnd = end;
                // When the character before the sign is that same sign, as in "##abc", the first
                // sign is grayed out.
                if(segmentStart > 1 && editable.charAt(segmentStart) == (isHashtag ? '#' : '@')) {
                    CharacterStyle inactiveSpan = new ForegroundColorSpan(inactiveColor);
                    editable.setSpan(inactiveSpan, segmentStart, segmentStart+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if(autoCompleteListener != null) {
                    if(isHashtag) {
                        autoCompleteListener.onHashtagQuery(editable.subSequence(start + 1, end).toString());
                    } else {
                        autoCompleteListener.onMentionQuery(editable.subSequence(start + 1, end).toString());
                    }
                }
            } else if(word.trim().equals(Character.toString('#')) || word.trim().equals(Character.toString('@'))) {
                valid = true;
                // A lone # or @ only dismisses the suggestions
            } else if(start < end) {
                CharacterStyle inactiveSpan = new ForegroundColorSpan(inactiveColor);
                editable.setSpan(inactiveSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(autoCompleteListener != null) {
                    autoCompleteListener.onDismiss();
                }
            }
            // Right after a typed space, the text from the last # before the cursor up to that
            // space is checked again and grayed out if it does not match the hashtag pattern. For
            // "a #- " that is "#-", from 2 to 4.
            if(selection > 0) {
                // Holds only the one character just before the cursor.
                String lastTwo = editable.subSequence(selection - 1, selection).toString();
                if(lastTwo.equals(" ")) {
                    String beforeSpace = editable.subSequence(0, selection).toString();
                    int startSpace = beforeSpace.lastIndexOf(Character.toString('#'));
                    if(( startSpace != -1 )) {
                        String hashtag = beforeSpace.substring(startSpace, selection - 1);
                        isHashtag = TextLinkifier.hashtagPattern.matcher(hashtag).find();
                        int endSpace = selection - 1;
                        if(!isHashtag && (selection - startSpace > 1)) {
                            CharacterStyle inactiveSpan = new ForegroundColorSpan(inactiveColor);
                            editable.setSpan(inactiveSpan, startSpace, endSpace, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        } else if(length == 0) {
            valid = true;
        }

        if(valid && autoCompleteListener != null) {
            autoCompleteListener.onDismiss();
        }

    }

    /**
     * Moving the cursor reruns the highlighting, so the token at the new position is reported even
     * when the text did not change.
     */
    @Override
    public void setSelection(int index, int stop) {
        super.setSelection(index, stop);
        highlightTokens(getText());
    }

    public void setOnAutoCompleteListener(AutoCompleteListener listener) {
        autoCompleteListener = listener;
    }

    /**
     * Replaces the stored range with the suggestion plus a space and puts the cursor after it. For
     * "hi #ab" with range 4 to 6 and "abc", the text becomes "hi #abc " and the cursor goes to 8.
     */
    public void insertSuggestion(String replace) {
        Editable editable = getText();
        editable = editable.replace(replaceStart, replaceEnd, replace + ' ');
        setText(editable);
        setSelection(replaceStart + replace.length() + 1);
    }

    @Override
    public boolean onTextContextMenuItem(int itemId) {

        // The flag is set before super performs the paste, so the text change the paste causes
        // sees it.
        if(itemId == android.R.id.paste) {
            pasted = true;
        }

        return super.onTextContextMenuItem(itemId);
    }

    public void setKeyImeListener(KeyImeListener listener) {
        keyImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener sees keys before the input method does. When it returns true, the default
        // handling is skipped.
        boolean handled = false;
        if(keyImeListener != null) {
            handled = keyImeListener.onKey(keyCode, event);
        }
        return handled || super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Casts the state to SavedState, so the state passed in must come from onSaveInstanceState
        // below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        replaceStart = savedState.replaceStart;
        replaceEnd = savedState.replaceEnd;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState savedState = new SavedState(state);
        savedState.replaceStart = replaceStart;
        savedState.replaceEnd = replaceEnd;
        return savedState;
    }

    public static interface KeyImeListener {
        boolean onKey(int keyCode, KeyEvent event);
    }

    public static interface AutoCompleteListener {
        void onMentionQuery(String query);
        void onHashtagQuery(String query);
        void onDismiss();
    }

    private static class SavedState extends BaseSavedState {

        public int replaceStart;
        public int replaceEnd;

        SavedState(Parcelable state) {
            super(state);
        }

        private SavedState(Parcel source) {
            super(source);
            // The ints are read in the same order writeToParcel writes them, after the superclass
            // data.
            replaceStart = source.readInt();
            replaceEnd = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel outState, int flags) {
            super.writeToParcel(outState, flags);
            outState.writeInt(replaceStart);
            outState.writeInt(replaceEnd);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

    }

}
