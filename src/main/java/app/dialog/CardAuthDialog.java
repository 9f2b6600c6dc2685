/*
 * Inflates a code-entry layout with confirm and cancel buttons. It passes the typed code, or the
 * cancellation, to a CardAuthListener and closes itself either way.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.zenrenix.taxophone.R;

/**
 * Asks for the code the bank sends to confirm a card.
 */
public class CardAuthDialog extends WideDialog {

    public interface CardAuthListener {
        void onCodeConfirmed(String code);

        /**
         * Default no-op, so a listener that only cares about a confirmed code need not implement
         * it.
         */
        default void onCodeCancelled() {
        }
    }

    private CardAuthListener listener;

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        EditText code = view.findViewById(R.id.card_auth_code);
        view.findViewById(R.id.card_auth_ok).setOnClickListener(v -> {
            if (listener != null) {
                // Leading and trailing spaces are trimmed, but an empty code is still passed on,
                // so the listener must check it.
                listener.onCodeConfirmed(code.getText().toString().trim());
            }
            // Dismissing with state loss lets a click that arrives after the host saved its state
            // still close the dialog without throwing.
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.card_auth_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCodeCancelled();
            }
            dismissAllowingStateLoss();
        });
        return view;
    }
}
