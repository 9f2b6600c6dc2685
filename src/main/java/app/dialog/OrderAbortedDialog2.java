/*
 * Shows a fixed alert with the order_cancel_error_dialog_msg text and a single OK button. The
 * title, message and button text are set in code on the shared order_aborted layout. onResume
 * widens the window to 90% of the screen with a transparent background. Whatever closes the
 * dialog, the listener is notified once, from onDismiss.
 */
package app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;

public class OrderAbortedDialog2 extends AppDialogFragment {

    public interface Listener{
        void onDismiss();
    }

   /**
    * Optional; when none is set, dismissal notifies nobody.
    */
   private Listener listener;

    private void bindViews(View rootView) {
        TextView title = rootView.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_alert_title);
        TextView msg = rootView.findViewById(R.id.order_aborted_msg);
        msg.setText(R.string.order_cancel_error_dialog_msg);
        TextView ok = rootView.findViewById(R.id.order_aborted_btn);
        ok.setText(R.string.app_error_dialog_btn);
        // The OK handler dismisses the dialog; onDismiss then notifies the listener.
        ok.setOnClickListener(this::onOkClick);
    }

    /**
     * Tapping OK only dismisses the dialog; the listener hears of it once, from onDismiss.
     */
    private void onOkClick(View view) {

       dismiss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is called before super.onDismiss, so it runs while the fragment is still
        // handling the dismissal.
        if(listener!=null) {
            listener.onDismiss();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            // For example, a 1080 px wide screen gives 972 px, and the height wraps the content.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
