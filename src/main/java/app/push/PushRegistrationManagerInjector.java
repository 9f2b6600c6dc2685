/*
 * Sets the push service field directly, which works only because both classes share the package.
 */
package app.push;

import com.zenrenix.taxophone.api.push.PushApiService;

public abstract class PushRegistrationManagerInjector {
    public static void injectPushApiService(PushRegistrationManager pushRegistrationManager, PushApiService pushApiService) {
        pushRegistrationManager.pushApiService = pushApiService;
    }
}
