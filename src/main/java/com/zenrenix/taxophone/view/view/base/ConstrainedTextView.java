/*
 * Displays text with a cap: strings longer than fifteen characters are cut and given a trailing
 * ellipsis.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstrainedTextView extends AppCompatTextView {

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitedText (String text) {
        // A 20-character string keeps its first 15 characters plus "...", so it becomes 18
        // characters long. A null string throws on length().
        if (text.length() > 15) {
            text = String.format("%1$s...", text.substring(0, 15));
        }

        setText(text);
    }

}
