package com.zaltavan.cabcontrol.ui.fragments.Extension;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Widens letter gaps by putting a scaled non-breaking space between every pair of characters.
 * getText returns the unspaced text, so callers never see the inserted spaces.
 */
public class LetterSpacingTextView extends TextView {
    private float spacing = Spacing.NORMAL;
    // No initializer: TextView's constructor sets it through setText, and an initializer would
    // run after that and wipe the text given in the layout.
    private CharSequence originalText;

    public LetterSpacingTextView(Context context) {
        super(context);
    }
    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getSpacing() {
        return this.spacing;
    }

    /**
     *
     * @param spacing the spacing for the letters
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        applySpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keep the caller's text; the displayed text is derived from it on every change.
        // A null text is kept as empty text, as TextView does.
        originalText = text == null ? "" : text;
        applySpacing();
    }

    @Override
    public CharSequence getText() {
        return originalText;
    }

    private void applySpacing() {

        // setText never stores null, so this only guards against a call before the first setText.
        if(this.originalText == null) return;

        StringBuilder builder = new StringBuilder();

        // Insert a non-breaking space between letters; these are scaled below to set the spacing
        for(int i = 0; i < originalText.length(); i++) {
            builder.append(originalText.charAt(i));
            if(i + 1 < originalText.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        // After interleaving, spaces sit at every odd index. For "ABC" the built string is "A B C"
        // and spans cover indexes 1 and 3.
        if(builder.toString().length() > 1) {
            for(int i = 1; i < builder.toString().length(); i+=2) {
                // Scale factor is (spacing + 1) / 10, so NORMAL (0) gives 0.1 of a space's width
                // and spacing 9 gives a full space.
                finalText.setSpan(new ScaleXSpan((spacing+1)/10), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, BufferType.SPANNABLE);
    }

    public class Spacing {
        public static final float NORMAL = 0f;
    }

}
