/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

/** The outcome of a sign-in (a type only here: no sign-in succeeds). */
public interface AuthResult {
}
