/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcelable;

/** A user's metadata (a type only here). */
public interface FirebaseUserMetadata extends Parcelable {
}
