package app.provider;

import android.content.Context;

import bg.c_2;

public final class ContextProvider implements c_2 {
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
     * Wraps the module's context in bg.b_2.c before returning it, so get() and this static path
     * always yield the same value.
     */
    public static Context provideContext(ContextModule module) {
        return (Context) bg.b_2.c(module.provideContext());
    }
}
