/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here), not the library.
 * There is no payment sheet: the client answers "not ready to pay" unless a test says otherwise.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    /**
     * When the task ends, its result comes back to the activity's onActivityResult with the
     * request code: RESULT_OK with the payment data, or RESULT_ERROR when the task failed
     * (nothing comes back where the system gives no pending result, as under Robolectric).
     */
    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode = RESULT_ERROR;
            // Google Pay starts the resolution, such as the payment sheet, when the task fails
            // with a resolvable error. This stub opens nothing and answers every failure with
            // RESULT_ERROR.
            if (done.isSuccessful() && done.getResult() != null) {
                data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, done.getResult().toJson());
                resultCode = Activity.RESULT_OK;
            }
            PendingIntent result = activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                if (result != null) {
                    result.send(resultCode);
                }
            } catch (PendingIntent.CanceledException e) {
                // the activity is gone: nobody waits for the result
            }
        });
    }
}
