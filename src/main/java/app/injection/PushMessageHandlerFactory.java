/*
 * Hands Dagger the PushMessageHandler kept by a PushMessageHandlerHolder: create() or the
 * constructor stores the holder, and get() passes it to the static providePushMessageHandler,
 * which reads getProvider() and throws NullPointerException instead of returning null.
 */
package app.injection;

import push.PushMessageHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PushMessageHandlerFactory implements Factory {
    private final PushMessageHandlerHolder component;

    public PushMessageHandlerFactory(PushMessageHandlerHolder pushMessageHandlerHolder) {
        this.component = pushMessageHandlerHolder;
    }

    public static PushMessageHandlerFactory create(PushMessageHandlerHolder pushMessageHandlerHolder) {
        return new PushMessageHandlerFactory(pushMessageHandlerHolder);
    }

    public static PushMessageHandler providePushMessageHandler(PushMessageHandlerHolder pushMessageHandlerHolder) {
        return (PushMessageHandler) Preconditions.checkNotNullFromProvides(pushMessageHandlerHolder.getProvider());
    }

    /**
     * Each call goes back to the holder, so this factory keeps no handler between calls.
     */
    @Override
    public PushMessageHandler get() {
        return providePushMessageHandler(this.component);
    }
}
