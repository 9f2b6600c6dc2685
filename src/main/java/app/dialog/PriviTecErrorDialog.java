/*
 * Shows an error alert whose title and message come from the tm_key_error_dialog strings, with one
 * OK button. Tapping OK notifies the listener and then dismisses the dialog. It reuses the
 * order_aborted layout and widens its window to 90% of the screen on resume.
 */
package app.dialog;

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

public class PriviTecErrorDialog extends AppDialogFragment {

    public interface Listener{
        void onOk();
    }

    /**
     * The fully qualified class name, upper-cased, for use as a fragment tag.
     */
    public  static final String CLASS_TAG = PriviTecErrorDialog.class.getName().toUpperCase();
    private Listener listener;

    /**
     * The listener is kept only in a field. With the no-argument constructor none is set, and OK
     * just dismisses.
     */
    public PriviTecErrorDialog(Listener listener){
        this.listener = listener;
    }

    public PriviTecErrorDialog(){

    }

    private void bindViews(View rootView) {
        TextView title = rootView.findViewById(R.id.order_aborted_title);
        title.setText(R.string.tm_key_error_dialog_title);
        TextView msg = rootView.findViewById(R.id.order_aborted_msg);
        msg.setText(R.string.tm_key_error_dialog_msg);
        TextView ok = rootView.findViewById(R.id.order_aborted_btn);
        // The button text is upper-cased in code from the string resource.
        ok.setText(getText(R.string.app_error_dialog_btn).toString().toUpperCase());
        ok.setOnClickListener(this::onOkClick);
    }

    private void onOkClick(View view) {

        // Only the OK button calls the listener; closing the dialog any other way does not.
        if (listener != null) {
            listener.onOk();
        }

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
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

}
