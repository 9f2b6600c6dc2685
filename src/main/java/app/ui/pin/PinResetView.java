/*
 * Shows a fixed reset screen with a title, a message and one action button, and reports the button
 * tap to a PinResetListener through onResetRequested. The constructor sets all three texts right
 * after inflation, so nothing depends on attach time.
 */
package app.ui.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.widget.OverScrollContainer;

public class PinResetView extends OverScrollContainer {

    public interface PinResetListener {
        void onResetRequested();
    }

    private TextView titleView;
    private TextView messageView;
    private Button actionButton;

    private PinResetListener listener;

    public PinResetView(Context context) {
        super(context);
        inflateViews();
        setupViews();
    }

    /**
     * Must run before setupViews, which uses the three fields found here.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_pin_reset, this, true);

        titleView = findViewById(R.id.code_reset_title);
        messageView = findViewById(R.id.code_reset_msg);
        actionButton = findViewById(R.id.code_reset_action);
    }

    private void setupViews() {
        titleView.setText(R.string.code_reset_title);
        messageView.setText(R.string.code_reset_msg);
        actionButton.setText(R.string.code_reset_btn_title);

        actionButton.setOnClickListener(this::onActionClicked);
    }

    @Override
    protected void onAttached() {

    }

    public void setListener(PinResetListener listener) {
        this.listener = listener;
    }

    /**
     * A tap is dropped while no listener has been set.
     */
    private void onActionClicked(View view) {
        if (listener != null) {
            listener.onResetRequested();
        }
    }
}
