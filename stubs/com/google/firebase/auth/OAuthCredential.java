/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** The credential a provider gave at sign-in. */
public class OAuthCredential extends AbstractSafeParcelable {
    public static final Parcelable.Creator<OAuthCredential> CREATOR = new Parcelable.Creator<OAuthCredential>() {
        @Override
        public OAuthCredential createFromParcel(Parcel source) {
            return new OAuthCredential(source.readString(), source.readString(), source.readString());
        }

        @Override
        public OAuthCredential[] newArray(int size) {
            return new OAuthCredential[size];
        }
    };

    /**
     * These are stored and parcelled only; unlike the library, no getIdToken or getAccessToken
     * returns them.
     */
    private final String provider;
    private final String idToken;
    private final String accessToken;

    public OAuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(idToken);
        dest.writeString(accessToken);
    }
}
