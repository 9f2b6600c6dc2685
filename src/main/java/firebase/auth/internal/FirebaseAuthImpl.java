/*
 * Concrete FirebaseAuth subclass that adds no state or behaviour: its only constructor forwards
 * the app, both providers, the executors and the scheduled executor service to the superclass in
 * the same order.
 */
package firebase.auth.internal;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public final class FirebaseAuthImpl extends FirebaseAuth {
    public FirebaseAuthImpl(com.google.firebase.FirebaseApp app, com.google.firebase.inject.Provider firstProvider, com.google.firebase.inject.Provider secondProvider, Executor executor, Executor executor2, Executor executor3, ScheduledExecutorService executorService, Executor executor4) {
        super(app, firstProvider, secondProvider, executor, executor2, executor3, executorService, executor4);
    }
}
