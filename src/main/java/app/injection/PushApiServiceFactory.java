/*
 * Hands Dagger the PushApiService kept by a PushApiHolder: get() forwards the stored holder to the
 * static providePushApiService, which calls getService() and throws NullPointerException on null.
 */
package app.injection;

import com.zenrenix.taxophone.api.push.PushApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PushApiServiceFactory implements Factory {
    private final PushApiHolder component;

    public PushApiServiceFactory(PushApiHolder pushApiHolder) {
        this.component = pushApiHolder;
    }

    public static PushApiServiceFactory create(PushApiHolder pushApiHolder) {
        return new PushApiServiceFactory(pushApiHolder);
    }

    public static PushApiService providePushApiService(PushApiHolder pushApiHolder) {
        return (PushApiService) Preconditions.checkNotNullFromProvides(pushApiHolder.getService());
    }

    /**
     * Asks the holder again on every call, so no service instance is kept by this factory.
     */
    @Override
    public PushApiService get() {
        return providePushApiService(this.component);
    }
}
