/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** One enrolled second factor, known by its id. */
public abstract class MultiFactorInfo extends AbstractSafeParcelable {
    /**
     * Only the id is kept; unlike the library, no getUid reads it back.
     */
    private final String uid;

    MultiFactorInfo(String uid) {
        this.uid = uid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
    }
}
