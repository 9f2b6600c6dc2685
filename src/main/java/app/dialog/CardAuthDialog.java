package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenrenix.taxophone.R;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;

/**
 * Asks for the code the bank sends to confirm a card.
 */
public class CardAuthDialog extends AppDialogFragment {

    public interface CardAuthListener {
        void onCodeConfirmed(String code);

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
                listener.onCodeConfirmed(code.getText().toString().trim());
            }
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

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
