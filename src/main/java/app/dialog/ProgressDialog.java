/*
 * Shows the message it was given in a progress layout, with no title bar and a transparent window
 * background.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.dialog2.AppDialogFragment;

/**
 * A spinner with a message, shown while a request runs.
 */
public class ProgressDialog extends AppDialogFragment {

    private String message;

    /**
     * Read only in onCreateView, so a later call does not change a dialog already on screen; null
     * shows empty text.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                // Clearing the window's own background leaves only the inflated layout visible.
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        ((TextView) view.findViewById(R.id.progress_message)).setText(message);
        return view;
    }
}
