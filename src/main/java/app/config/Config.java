/*
 * Exposes a ratio, enabled flag and store, plus a suspend-style refresh whose default
 * implementation does nothing and returns Unit.
 */
package app.config;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import store.Store;

public interface Config {
    Double getRatio();

    Boolean isEnabled();

    Store getStore();

    Object refresh(Continuation it);

    public abstract class ConfigDefaults {
        public static Object refresh$suspendImpl(Config config, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }
}
