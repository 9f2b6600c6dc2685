/*
 * Shows one of three information screens, an intro, a fingerprint screen and a face screen, each
 * with an icon, a title, a message and two actions. Taps on the two actions are forwarded to a
 * PinInfoListener. setMode only stores the mode, and onAttached turns it into texts and an icon by
 * calling the matching show method. The constructor starts in INTRO, and the negative action uses
 * the same string in all three modes.
 */
package app.ui.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class PinInfoView extends OverScrollContainer {

    public enum InfoMode {
        INTRO,
        ENROLL,
        FACE
    }

    public interface PinInfoListener {
        void onPositive();

        void onNegative();
    }

    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;
    private TextView negativeView;
    private Button positiveButton;

    private PinInfoListener listener;

    /**
     * Read by onAttached, isEnrolling and getMode.
     */
    private InfoMode mode;

    public PinInfoView(Context context) {
        super(context);
        this.mode = InfoMode.INTRO;
        inflateViews();
    }

    /**
     * Inflates the layout into this container and binds both actions. The click handlers check for
     * a listener, so taps before setListener are dropped.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_pin_info, this, true);

        imageView = findViewById(R.id.pin_info_image);
        titleView = findViewById(R.id.pin_info_title);
        messageView = findViewById(R.id.pin_info_msg);
        positiveButton = findViewById(R.id.pin_btn_positive);
        negativeView = findViewById(R.id.pin_btn_negative);

        positiveButton.setOnClickListener(this::onPositiveClicked);
        negativeView.setOnClickListener(this::onNegativeClicked);
    }

    private void onPositiveClicked(View view) {
        if (listener != null) {
            listener.onPositive();
        }
    }

    private void onNegativeClicked(View view) {
        if (listener != null) {
            listener.onNegative();
        }
    }

    /**
     * Used for the ENROLL mode. It fills the fingerprint icon, tinted with the accent colour, and
     * the fingerprint texts.
     */
    private void showFingerprintInfo() {
        imageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.x_pin_finger_icon));
        titleView.setText(R.string.pin_info_finger_title);
        messageView.setText(R.string.pin_info_finger_msg);
        negativeView.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_finger_positive);
    }

    private void showFaceInfo() {
        imageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.x_pin_face_icon));
        titleView.setText(R.string.pin_info_face_title);
        messageView.setText(R.string.pin_info_face_msg);
        negativeView.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_face_positive);
    }

    private void showIntroInfo() {
        imageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.x_pin_large_icon));
        titleView.setText(R.string.pin_info_intro_title);
        messageView.setText(R.string.pin_info_intro_msg);
        negativeView.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_intro_positive);
    }

    @Override
    public void onAttached() {
        // A null mode stored through setMode makes this switch on the enum throw
        // NullPointerException.
        switch (mode) {
            case INTRO:
                showIntroInfo();
                break;

            case ENROLL:
                showFingerprintInfo();
                break;

            case FACE:
                showFaceInfo();
                break;

        }
    }

    /**
     * True only for ENROLL, so FACE and INTRO both report false.
     */
    public boolean isEnrolling() {
        return mode == InfoMode.ENROLL;
    }

    public InfoMode getMode() {
        return mode;
    }

    public void setListener(PinInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the mode without redrawing; call onAttached() afterwards.
     */
    public void setMode(InfoMode mode) {
        this.mode = mode;
    }
}
