/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhoneMultiFactorInfo extends MultiFactorInfo {
    public static final Parcelable.Creator<PhoneMultiFactorInfo> CREATOR = new Parcelable.Creator<PhoneMultiFactorInfo>() {
        @Override
        public PhoneMultiFactorInfo createFromParcel(Parcel source) {
            return new PhoneMultiFactorInfo(source.readString());
        }

        @Override
        public PhoneMultiFactorInfo[] newArray(int size) {
            return new PhoneMultiFactorInfo[size];
        }
    };

    /**
     * Only the id is kept; unlike the library, there is no phone number or getPhoneNumber.
     */
    public PhoneMultiFactorInfo(String uid) {
        super(uid);
    }
}
