/*
 * Shows a countdown message telling the user that auth code requests were made too often, rebuilt
 * from AuthProvider's remaining-time text. onResume sizes the window and starts an RxJava interval
 * whose ticks, delivered on the main thread, rewrite the message. onPause disposes that interval,
 * so the countdown only runs while the dialog is resumed. When the text reaches "00:00", or when
 * OK is tapped, the listener's onTimeout runs and the dialog is dismissed.
 */
package app.dialog;

import android.app.Dialog;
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

import java.util.concurrent.TimeUnit;

import auth.AuthProvider;
import app.dialog2.AppDialogFragment;
import app.log.AppLogger;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Timed;
import app.util3.DisplayUtils;

public class AuthTooFrequentDialog extends AppDialogFragment {

    public interface Listener{
        void onTimeout();
    }

    private TextView messageView;
    private Listener listener;
    private Disposable subscription;

    /**
     * The remaining time is read once, and that same string drives both the "00:00" check and the
     * message, so the text shown always matches the check. The timeout side effect runs only while
     * a Dialog exists, and a message is still built and returned afterwards. The wording depends
     * on whether a call or an SMS was used for the code.
     */
    private String buildMessage() {
        String time = AuthProvider.getInstance().getRemainingTimeText();

        if(time.equals("00:00")) {
            Dialog dialog = getDialog();

            if (dialog != null) {
                if(listener!=null) {
                    listener.onTimeout();
                }

                dialog.dismiss();
            }
        }

        if (AuthProvider.getInstance().isCallForAuthCodeUsed()) {
            return getString(R.string.activity_auth_too_frequent_call_request_error, time);
        } else {
            return getString(R.string.activity_auth_too_frequent_sms_error, time);
        }
    }

    private void bindViews(View rootView) {
        messageView = rootView.findViewById(R.id.order_aborted_msg);
        messageView.setText(buildMessage());
        TextView title = rootView.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_alert_title);
        TextView ok = rootView.findViewById(R.id.order_aborted_btn);
        ok.setText(R.string.app_error_dialog_btn);
        ok.setOnClickListener(this::onOkClick);
    }

    private void onOkClick(View view) {

        Dialog dialog = getDialog();

        if (dialog != null) {
            if(listener!=null) {
                listener.onTimeout();
            }
            
            dialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews fills the message at once, so the text is not blank during the first second
        // before the timer's first tick.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);
        bindViews(view);
        return view;
    }

    private void onTick(Timed<Long> tick) {
        if (messageView != null) {
            messageView.setText(buildMessage());
        }
    }

    private void startTimer() {
        // The first value arrives 1000 ms after subscribing and one follows each second. timestamp
        // wraps each value in Timed, which onTick ignores. Errors go to the app logger. Each
        // resume creates a new subscription and overwrites this handle.
        subscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS).timestamp().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onTick, AppLogger.getInstance()::logException);
    }

    private void stopTimer() {
        // The handle is null before the first onResume, and an already disposed handle is skipped.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    private void configureWindow() {
        Dialog dialog = getDialog();

        if (dialog == null) {
            return;
        }

        // Back presses and outside taps cannot close the dialog, so only the timeout or OK end it.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();

        if(params == null) {
            return;
        }

        // The width is 75% of the screen, e.g. 1080 px gives 810 px. The height follows the
        // content.
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.75);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onPause() {
        // The timer stops before super.onPause, so no tick rewrites the message while paused;
        // onResume starts a fresh interval.
        stopTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        configureWindow();
        startTimer();
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
