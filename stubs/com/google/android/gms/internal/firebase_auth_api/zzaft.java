/*
 * Stand-in for an internal class of Firebase Auth (com.google.firebase:firebase-auth, not served
 * here), not the library: only what the project's firebase.auth.internal calls.
 */
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** One second-factor enrolment of a user, known by its id. */
public final class zzaft extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzaft> CREATOR = new Parcelable.Creator<zzaft>() {
        @Override
        public zzaft createFromParcel(Parcel source) {
            return new zzaft(source.readString());
        }

        @Override
        public zzaft[] newArray(int size) {
            return new zzaft[size];
        }
    };

    private final String enrollmentId;

    public zzaft(String enrollmentId) {
        this.enrollmentId = enrollmentId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(enrollmentId);
    }
}
