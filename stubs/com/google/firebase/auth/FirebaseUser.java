/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.internal.firebase_auth_api.zzafm;
import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * A user: the members the project's firebase.auth.internal.FirebaseUserImpl implements. The
 * library's own members keep the short names the project uses; l1() is the user's MultiFactor.
 */
public abstract class FirebaseUser extends AbstractSafeParcelable implements UserInfo {
    public abstract FirebaseUserMetadata getMetadata();

    public abstract MultiFactor l1();

    public abstract List<? extends UserInfo> getProviderData();

    public abstract String getTenantId();

    public abstract boolean isAnonymous();

    public abstract FirebaseUser q1(List<? extends UserInfo> providerData);

    public abstract FirebaseApp r1();

    public abstract void s1(zzafm token);

    public abstract FirebaseUser t1();

    public abstract void u1(List list);

    public abstract zzafm v1();

    public abstract void w1(List<MultiFactorInfo> enrollments);

    public abstract List x1();

    public abstract String zzd();

    public abstract String zze();

    public abstract List<String> zzg();
}
