/*
 * Keeps one token Task per tenant id in a map. fetchToken hands back the stored task unless none
 * exists or a refresh is forced. Only then does it ask the fetcher and replace the entry.
 */
package firebase.auth.internal;

import android.app.Application;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaException;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches reCAPTCHA Enterprise tokens through the fetcher, one task per tenant, kept and handed
 * out again until a refresh is asked for.
 */
final class RecaptchaEnterpriseManager {
    private final Application application;
    private final String siteKey;
    private final RecaptchaTokenFetcher fetcher;
    private final Map<String, Task> tasks = new HashMap<>();

    RecaptchaEnterpriseManager(Application application, String siteKey, RecaptchaTokenFetcher fetcher) {
        this.application = application;
        this.siteKey = siteKey;
        this.fetcher = fetcher;
    }

    /**
     * A fetcher that throws gives a failed task. The action is not sent: the fetcher takes none.
     */
    Task fetchToken(String tenantId, Boolean forceRefresh, RecaptchaAction action) {
        Task task = tasks.get(tenantId);
        // Boolean.TRUE.equals treats a null forceRefresh as false. A null tenantId is an ordinary
        // HashMap key.
        if (task == null || Boolean.TRUE.equals(forceRefresh)) {
            try {
                task = fetcher.fetchToken(application, siteKey);
            } catch (ApiException | RecaptchaException e) {
                // A thrown failure becomes a failed task and is stored like a success. Later calls
                // return the same failure until forceRefresh is TRUE.
                task = Tasks.forException(e);
            }
            tasks.put(tenantId, task);
        }
        return task;
    }
}
