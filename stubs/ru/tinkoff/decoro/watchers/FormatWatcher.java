/*
 * Stand-in for Decoro (ru.tinkoff.decoro:decoro, not served here), not the library: a small working
 * replacement that formats typed digits into a mask of digit slots and fixed characters.
 */
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.FormattedTextChangeListener;

/** Keeps a TextView's text formatted while it is installed on it. */
public abstract class FormatWatcher implements TextWatcher {
    private TextView textView;
    private boolean formatting;
    private FormattedTextChangeListener callback;

    /** The text formatted. */
    protected abstract String format(CharSequence text);

    public void installOn(TextView textView) {
        removeFromTextView();
        this.textView = textView;
        textView.addTextChangedListener(this);
        afterTextChanged(textView.getEditableText());
    }

    public void setCallback(FormattedTextChangeListener callback) {
        this.callback = callback;
    }

    public void removeFromTextView() {
        if (textView != null) {
            textView.removeTextChangedListener(this);
            textView = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || s == null) {
            return;
        }
        String formatted = format(s);
        if (callback != null && callback.beforeFormatting(s.toString(), formatted)) {
            return;
        }
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
        if (callback != null) {
            callback.onTextFormatted(this, formatted);
        }
    }
}
