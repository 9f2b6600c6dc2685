/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import java.util.List;

/** A user's second factors. */
public abstract class MultiFactor {
    public abstract List<MultiFactorInfo> getEnrolledFactors();
}
