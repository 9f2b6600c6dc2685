/*
 * Resizes the dialog's window on every resume, after AppDialogFragment's own onResume has run, so
 * the size and background are set again each time the fragment comes back.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;

/**
 * A dialog whose window, once resumed, is 90% of the screen wide, as high as its content, on a
 * transparent background (ChoiceDialog, CardAuthDialog, SberNewPhoneDialog).
 */
abstract class WideDialog extends AppDialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Both checks are needed: a fragment without a dialog, or a dialog not yet given a window,
        // is left as it is instead of throwing.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The cast truncates: a screen width of 1081 gives 972.9, which becomes 972.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
