/*
 * One-method contract that turns an Application and a site key into a Task, possibly throwing
 * ApiException or RecaptchaException.
 */
package firebase.auth.internal;

import android.app.Application;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaException;

public interface RecaptchaTokenFetcher {
    Task fetchToken(Application application, String siteKey) throws ApiException, RecaptchaException;
}
