/*
 * Phone-entry dialog with OK and cancel. OK trims the input and, when something is left, hands it
 * to the listener and closes; cancel just closes. Any close also reports onDismiss, so after a
 * valid entry the listener hears onPhoneEntered first and onDismiss after it.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.zenrenix.taxophone.R;

/**
 * Asks for the phone number SberPay is linked to. An empty number is not passed on.
 */
public class SberNewPhoneDialog extends WideDialog {

    public interface SberNewPhoneListener {
        void onPhoneEntered(String newPhoneNumber);

        void onDismiss();
    }

    private SberNewPhoneListener listener;

    private String pendingPhone;

    public SberNewPhoneDialog() {
    }

    public SberNewPhoneDialog(SberNewPhoneListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sber_new_number, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        EditText phone = view.findViewById(R.id.sber_new_number_phone);
        // A null pending phone leaves the field empty, and the phone must be set before the view
        // is built to appear.
        phone.setText(pendingPhone);
        view.findViewById(R.id.sber_new_number_ok).setOnClickListener(v -> {
            String number = phone.getText().toString().trim();
            // Input of only spaces counts as empty: the dialog stays open and nothing is reported.
            if (TextUtils.isEmpty(number)) {
                return;
            }
            if (listener != null) {
                listener.onPhoneEntered(number);
            }
            dismissAllowingStateLoss();
        });
        // Cancel goes straight to dismissal, so the listener learns of it only through onDismiss.
        view.findViewById(R.id.sber_new_number_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }

    // The phone shown in the input when the dialog opens.
    public void setPendingPhone(String pendingPhone) {
        this.pendingPhone = pendingPhone;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires for OK, for cancel and for any other close alike, so the listener cannot tell from
        // this call how the dialog ended.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
