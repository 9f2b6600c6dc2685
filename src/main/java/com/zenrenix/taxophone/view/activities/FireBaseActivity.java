/*
 * Adds anonymous Firebase sign-in on top of the Google Pay base. signInAnonymously does nothing
 * when a user is already signed in. Otherwise, the completion callback, bound to this activity,
 * resets analytics state.
 */
package com.zenrenix.taxophone.view.activities;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import analytics.AnalyticsTracker;

import app.log.AppLogger;

import auth.AuthProvider;

public abstract class FireBaseActivity extends GooglePayBaseActivity {

    /**
     * On success, a connected AuthProvider clears all analytics; otherwise only the session is
     * cleared. A success with no current user, or a failed task, is logged instead.
     */
    private static void onSignInComplete(FirebaseAuth auth, AuthProvider auth_provider, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                if (auth_provider.isConnected()) {
                    AnalyticsTracker.getInstance().clearAnalytics();
                } else {
                    AnalyticsTracker.getInstance().clearSession();
                }
            } else {
                Exception e = new Exception("Anonymous user authorization error");
                AppLogger.getInstance().logException(e);
            }
        } else {
            AppLogger.getInstance().logException(task.getException());
        }
    }

    protected void signInAnonymously() {
        AuthProvider auth_provider = AuthProvider.getInstance();
        FirebaseAuth auth = auth_provider.getFirebaseAuth();
        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            // Passing the activity makes the listener activity-scoped, so Play services drops it
            // when the activity stops.
            auth.signInAnonymously().addOnCompleteListener(this, task -> onSignInComplete(auth, auth_provider, task));
        }
    }
}
