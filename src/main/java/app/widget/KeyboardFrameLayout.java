/*
 * FrameLayout base that adds soft-keyboard helpers through InputMethodManager: toggle the
 * keyboard, hide it for a given view's window, and show it for a given view. Each helper fetches
 * the service on every call and does nothing if it comes back null.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public abstract class KeyboardFrameLayout extends FrameLayout {
    public KeyboardFrameLayout(Context context) {
        super(context);
    }

    public KeyboardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void toggleKeyboard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                // Shows the keyboard if hidden and hides it if shown; SHOW_FORCED keeps a shown
                // keyboard open until it is explicitly hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    protected void hideKeyboard(View windowHost) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the given view's window token, so that view needs to be attached to a window
            // for the hide request to apply.
            imm.hideSoftInputFromWindow(windowHost.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View windowHost) {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flags 0 make a plain request; it normally takes effect only when windowHost
                // holds focus and accepts text input.
                imm.showSoftInput(windowHost, 0);
            }
        }
    }
}
