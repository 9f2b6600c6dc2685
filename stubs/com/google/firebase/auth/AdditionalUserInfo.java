/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcelable;

/** What the provider told about the user at sign-in (a type only here). */
public interface AdditionalUserInfo extends Parcelable {
}
