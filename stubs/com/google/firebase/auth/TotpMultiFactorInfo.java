/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class TotpMultiFactorInfo extends MultiFactorInfo {
    public static final Parcelable.Creator<TotpMultiFactorInfo> CREATOR = new Parcelable.Creator<TotpMultiFactorInfo>() {
        @Override
        public TotpMultiFactorInfo createFromParcel(Parcel source) {
            return new TotpMultiFactorInfo(source.readString());
        }

        @Override
        public TotpMultiFactorInfo[] newArray(int size) {
            return new TotpMultiFactorInfo[size];
        }
    };

    public TotpMultiFactorInfo(String uid) {
        super(uid);
    }
}
