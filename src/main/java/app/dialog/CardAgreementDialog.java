/*
 * Asks the user to accept a card payment agreement before continuing. On view creation every
 * control starts disabled, and an agreement value is fetched from PaymentManager on an IO
 * scheduler. When a non-empty value arrives, the checkbox, prompt and OK button are enabled and
 * the link takes the link colour. The link either opens an http URL in an external viewer or
 * starts AgreementActivity. Ticking the checkbox, directly or through the prompt, enables OK.
 * Results reach the Listener as agreed, cancelled, error or dismissed, and dismissal disposes the
 * pending fetch.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.AgreementActivity;

import app.dialog2.AppDialogFragment;
import app.log.AppLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import app.rx.schedulers.IoScheduler;
import app.util3.DisplayUtils;
import appstate.PaymentManager;

public class CardAgreementDialog extends AppDialogFragment {

    /**
     * These hold colour resource ids, not colour values; setLinkColor resolves them against the
     * current context.
     */
    private static final int DISABLED_COLOR = R.color.disabled_marker_color;
    private static final int LINK_COLOR = R.color.hyperlink_color;
    private static final int LINK_VISITED_COLOR = R.color.hyperlink_visited_color;

    private AppCompatCheckBox checkBox;
    private TextView promptView;
    private TextView linkView;
    private TextView okButton;
    private View cancelButton;

    /**
     * Null until a non-empty value loads. Until then the link handlers report an error and the
     * prompt ignores taps.
     */
    private String url;

    private Listener listener;
    /**
     * Cleared by onOkClick so that onDismiss does not also report a plain dismissal after an
     * agreement. It stays set when OK does nothing, so a later dismissal is still reported.
     */
    private boolean accepted = true;
    /**
     * Passed back unchanged in onAgreed, and null unless setAgreementId was called.
     */
    private String agreementId;
    private Disposable subscription;

    private void subscribeUrl() {
        // The work runs on the IO scheduler and the result is handled on the main thread, where
        // the views may be touched. Each emitted item is cast to String.
        subscription = PaymentManager.getInstance().createCardAdapter().subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> onUrlLoaded((String) e), e -> onUrlError((Throwable) e));
    }

    private void onUrlError(Throwable e) {
        AppLogger.getInstance().logException(e);
        notifyError();
    }

    private void onUrlLoaded(String agreementUrl) {


        // A null or empty result leaves every control disabled and the link in the disabled
        // colour, with no error reported.
        if (!TextUtils.isEmpty(agreementUrl)) {
            url = agreementUrl.trim();
            okButton.setEnabled(true);
            checkBox.setEnabled(true);
            promptView.setEnabled(true);

            // A value that does not start with "http" is stored in PaymentManager as a session id,
            // using the received string. Later, onLinkClick opens AgreementActivity for it instead
            // of a viewer.
            if (!url.startsWith("http")) {
                PaymentManager.getInstance().setSessionId(agreementUrl);
            }
            setLinkColor(LINK_COLOR);
        }
    }

    private void onLinkClick() {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                try {
                    // The visited colour is set before launching. If startActivity throws, for
                    // example because nothing handles the URI, the link turns to the disabled
                    // colour and an error is reported.
                    setLinkColor(LINK_VISITED_COLOR);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    setLinkColor(DISABLED_COLOR);
                    notifyError();
                }
            } else {
                if (getContext() != null) {
                    AgreementActivity.start(getContext());
                }
            }
        } else {
            notifyError();
        }
    }

    private void setLinkColor(int colorId) {
        if (getContext() != null) {
            linkView.setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
    }

    private void updateOkState(boolean enabled) {
        if (enabled) {
            okButton.setEnabled(true);
            // The enabled state changes even without a context; only the text colour needs one.
            if (getContext() == null) {
                return;
            }
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            okButton.setEnabled(false);
            if (getContext() == null) {
                return;
            }
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    private void bindListeners() {
        checkBox.setOnCheckedChangeListener(this::onCheckChanged);
        checkBox.setEnabled(false);
        linkView.setText(PaymentManager.getInstance().getPaymentAgreementName());
        setLinkColor(DISABLED_COLOR);
        linkView.setOnTouchListener(this::onLinkTouch);

        // OK starts disabled and grey. Only a checked box enables it again, through onCheckChanged
        // or onPromptClick.
        updateOkState(false);
        okButton.setOnClickListener(this::onOkClick);
        okButton.setEnabled(false);
        cancelButton.setOnClickListener(this::onCancelClick);

        promptView.setEnabled(false);
        promptView.setOnClickListener(this::onPromptClick);
    }

    private void notifyError() {
        if (listener != null) {
            listener.onError(R.string.activity_agreement_error);
        }
    }

    private void bindViews(View rootView) {
        checkBox = rootView.findViewById(R.id.card_agreement_check);
        promptView = rootView.findViewById(R.id.card_agreement_prompt);
        linkView = rootView.findViewById(R.id.card_agreement_link);
        okButton = rootView.findViewById(R.id.card_agreement_ok);
        cancelButton = rootView.findViewById(R.id.card_agreement_cancel);
        // Lets a long prompt scroll inside its TextView.
        promptView.setMovementMethod(new ScrollingMovementMethod());
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateOkState(isChecked);
    }

    /**
     * Returning true consumes every event, so the view's own click handling never runs, and the
     * link acts on ACTION_UP. For http links the underline shows while pressed and is removed on
     * release. Before the value loads, every event reports an error, so a single tap (down and up)
     * reports two.
     */
    private boolean onLinkTouch(View v, MotionEvent event) {
        if (!TextUtils.isEmpty(url)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                onLinkClick();
            }
        } else {
            notifyError();
        }

        return true;
    }

    private void onOkClick(View view) {
        // The listener hears onAgreed before dismiss. Clearing accepted first keeps the onDismiss
        // callback from also reporting a plain dismissal.
        if (listener != null && checkBox.isChecked() && getDialog() != null) {
            accepted = false;
            listener.onAgreed(agreementId);
            getDialog().dismiss();
        }
    }

    private void onCancelClick(View view) {
        // Because accepted is still true here, cancelling reports onCancel and then, when the
        // dialog closes, onDismiss as well.
        if (listener != null) {
            listener.onCancel();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onPromptClick(View view) {
        if (!TextUtils.isEmpty(url)) {
            // setChecked fires onCheckChanged when the state changes, so updateOkState is applied
            // twice with the same value.
            checkBox.setChecked(!checkBox.isChecked());
            updateOkState(checkBox.isChecked());
        }
    }

    public void setAgreementId(String agreementId) {
        this.agreementId = agreementId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);
        bindListeners();
        subscribeUrl();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Disposing keeps a pending fetch from calling back into the views of a closed dialog.
        if (subscription != null) {
            subscription.dispose();
        }

        if (listener != null && accepted) {
            listener.onDismiss();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            // The width is 90% of the screen, e.g. 720 px gives 648 px. The cast back is valid
            // because a window's attributes are WindowManager.LayoutParams.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.90);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface Listener {
        void onCancel();

        void onAgreed(String agreement);

        void onError(int message);

        void onDismiss();
    }
}
