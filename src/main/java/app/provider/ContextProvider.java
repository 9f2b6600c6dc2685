package app.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextProvider implements Factory<Context> {
    private final ContextModule module;

    public ContextProvider(ContextModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        return provideContext(module);
    }

    public static ContextProvider create(ContextModule module) {
        return new ContextProvider(module);
    }

    /**
     * Wraps the module's context in Preconditions.checkNotNullFromProvides before returning it, so get() and this static path
     * always yield the same value.
     */
    public static Context provideContext(ContextModule module) {
        return Preconditions.checkNotNullFromProvides(module.provideContext());
    }
}
