/*
 * Cuts text to the line limit by hand and appends three dots, instead of using the built-in
 * ellipsizing. Each text change that this class did not make itself saves the full text and marks
 * the view as pending. The next onDraw turns off the base class ellipsizing, measures the saved
 * text with a StaticLayout that matches the view's inner width and line spacing, shortens it and
 * writes the result back. Registered listeners are called only when the truncated state flips.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EllipsizedTextView extends AppCompatTextView {
    private final List<EllipsizeListener> ellipsisListeners;
    /**
     * -1 means no limit; in that case ellipsize leaves the saved text whole.
     */
    private int maxLines;
    private boolean ellipsized;
    private String originalText;
    /**
     * Set while ellipsize writes its shortened text, so that onTextChanged does not record that
     * text as the new original.
     */
    private boolean updatingText;
    private boolean pendingEllipsis;
    private float lineSpacingMultiplier;
    private float lineSpacingExtra;

    public EllipsizedTextView(Context context) {
        super(context);
        this.ellipsisListeners = new ArrayList<>();
        this.maxLines = -1;
        this.lineSpacingMultiplier = 1.0F;
        this.lineSpacingExtra = 0.0F;
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ellipsisListeners = new ArrayList<>();
        this.maxLines = super.getMaxLines();
        this.lineSpacingMultiplier = super.getLineSpacingMultiplier();
        this.lineSpacingExtra = super.getLineSpacingExtra();
    }

    private void ellipsize() {
        int targetLines = this.getMaxLines();
        String text = this.originalText;
        Layout layout;
        boolean adjusted;
        if (targetLines == -1) {
            adjusted = false;
        } else {
            layout = this.buildLayout(text);
            int lineCount = layout.getLineCount();
            if (lineCount <= targetLines) {
                adjusted = false;
            } else {
                adjusted = true;
                // Offset just past the last allowed line. For example, with maxLines 2 and a
                // three-line layout whose second line ends at offset 40, the first 40 characters
                // are kept and then trimmed.
                int limit = layout.getLineEnd(targetLines - 1);
                text = this.originalText.substring(0, limit).trim();

                // Drops the last word until the text plus the dots fits within the limit. If no
                // space is left, the loop stops and the dots are appended anyway.
                while (this.buildLayout(text + ELLIPSIS).getLineCount() > targetLines) {
                    int lastSpace = text.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    text = text.substring(0, lastSpace);
                }
                text += ELLIPSIS;
            }
        }
        // Skips setText when the result equals the text already shown, which avoids another
        // onTextChanged round for an unchanged result.
        if (!text.equals(getText().toString())) {
            this.updatingText = true;

            try {
                this.setText(text);
            } finally {
                this.updatingText = false;
            }
        }
        this.pendingEllipsis = false;
        if (adjusted != this.ellipsized) {
            this.ellipsized = adjusted;
            Iterator iterator = this.ellipsisListeners.iterator();

            while (iterator.hasNext()) {
                EllipsizedTextView.EllipsizeListener listener = (EllipsizedTextView.EllipsizeListener) iterator.next();
                listener.ellipsizeStateChanged(adjusted);
            }
        }
    }

    private Layout buildLayout(String text) {
        // Wraps at the view's width minus its horizontal padding, which matches the drawn text
        // only after layout, as in onDraw. The spacing values are the ones recorded by the
        // constructors and setLineSpacing.
        return new StaticLayout(text, this.getPaint(), this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier, this.lineSpacingExtra, false);
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        this.pendingEllipsis = true;
    }

    protected void onDraw(Canvas canvas) {
        if (this.pendingEllipsis) {
            super.setEllipsize(null);
            this.ellipsize();
        }

        super.onDraw(canvas);
    }

    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!this.updatingText) {
            this.originalText = text.toString();
            this.pendingEllipsis = true;
        }

    }

    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    /**
     * Does nothing, so ellipsize modes passed by callers have no effect; onDraw also clears the
     * base setting through super.
     */
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }
}
