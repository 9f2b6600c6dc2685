/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.inject.Provider;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public FirebaseAuth(FirebaseApp app, Provider<?> firstProvider, Provider<?> secondProvider, Executor executor, Executor executor2, Executor executor3, ScheduledExecutorService executorService, Executor executor4) {
    }

    /**
     * One shared instance is made on first call and tied to no FirebaseApp; the library looks it
     * up through the default FirebaseApp.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Nobody is signed in here. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Fails: there is no sign-in service here. */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new FirebaseException("No Firebase Auth service in this build"));
    }
}
