/*
 * Stand-in for an internal class of Firebase Auth (com.google.firebase:firebase-auth, not served
 * here), not the library: only what the project's firebase.auth.internal calls.
 */
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** A signed-in user's tokens: zzc() is the ID token (a JWT), zzf() the refresh token. */
public final class zzafm extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzafm> CREATOR = new Parcelable.Creator<zzafm>() {
        @Override
        public zzafm createFromParcel(Parcel source) {
            return new zzafm(source.readString(), source.readString());
        }

        @Override
        public zzafm[] newArray(int size) {
            return new zzafm[size];
        }
    };

    private final String idToken;
    private final String refreshToken;

    public zzafm(String idToken, String refreshToken) {
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }

    public String zzc() {
        return idToken;
    }

    public String zzf() {
        return refreshToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idToken);
        dest.writeString(refreshToken);
    }
}
