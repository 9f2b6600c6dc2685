/*
 * Continuation that acts when the earlier task failed with an exception accepted by zzach.zzb: it
 * calls fetchToken again for the same tenant and action and chains the wrapped continuation onto
 * the new task. Any other outcome returns the earlier task unchanged.
 */
package firebase.auth.internal;

import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzach;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaAction;

final class RecaptchaRetryContinuation implements Continuation {
    private final Continuation next;
    private final RecaptchaEnterpriseManager manager;
    private final String tenantId;
    private final RecaptchaAction action;

    RecaptchaRetryContinuation(String tenantId, RecaptchaEnterpriseManager manager, RecaptchaAction action, Continuation next) {
        this.tenantId = tenantId;
        this.manager = manager;
        this.action = action;
        this.next = next;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        if (!task.isSuccessful() && zzach.zzb(Preconditions.checkNotNull(task.getException()))) {
            if (Log.isLoggable("RecaptchaCallWrapper", 4)) {
                Log.i("RecaptchaCallWrapper", "Invalid token - Refreshing Recaptcha Enterprise config and fetching new token for tenant " + this.tenantId);
            }
            // The retry result goes to next rather than back through this continuation, so there
            // is at most one refetch per call.
            return this.manager.fetchToken(this.tenantId, Boolean.TRUE, this.action).continueWithTask(this.next);
        }
        return task;
    }
}
