/*
 * The Context given at construction is kept in a final field, and provideContext always returns
 * that same reference.
 */
package app.provider;

import android.content.Context;

/**
 * Holds the application Context that the app graph hands to adapters.
 */
public final class ContextModule {
    private final Context context;

    public ContextModule(Context context) {
        this.context = context;
    }

    public Context provideContext() {
        return context;
    }
}
