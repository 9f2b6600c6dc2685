/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

/** One identity of a user at one provider. */
public interface UserInfo {
    String getProviderId();

    String getUid();
}
