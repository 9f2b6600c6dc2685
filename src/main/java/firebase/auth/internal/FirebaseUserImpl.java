/*
 * A FirebaseUser implementation that holds provider entries, a zzafm value, metadata, flags and
 * multi-factor data, and can be written to and read from a safe parcel. New users are built from a
 * FirebaseApp and a provider list. q1 splits that list into the full provider list, the
 * non-"firebase" provider ids and the one provider that answers getUid and getProviderId.
 * FirebaseUserCreator rebuilds instances through the package-private constructor from the thirteen
 * fields that writeToParcel emits. The anonymous flag is shared state: isAnonymous fills it lazily
 * and t1 pins it to false.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzafm;
import com.google.firebase.auth.OAuthCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseUserImpl extends com.google.firebase.auth.FirebaseUser {
    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new FirebaseUserCreator();
    private zzafm proto;
    private ProviderUserInfo firebaseProvider;
    private String appName;
    private String className;
    private List providers;
    /**
     * Holds the provider ids of every entry except the one whose id is "firebase", in list order.
     */
    private List providerIds;
    private String version;
    /**
     * Null means not yet known; isAnonymous replaces null or TRUE with a computed value, while
     * FALSE is kept as is.
     */
    private Boolean anonymous;
    private UserMetadata metadata;
    private boolean newUser;
    private OAuthCredential multiFactor;
    private EnrollmentList enrollments;
    private List userInfos;

    /**
     * Goes through q1, so providerData must be non-null and non-empty, and each entry must be a
     * ProviderUserInfo. className and version are fixed literals, later written as fields 4 and 7.
     */
    public FirebaseUserImpl(com.google.firebase.FirebaseApp app, List providerData) {
        Preconditions.checkNotNull(app);
        this.appName = app.getName();
        this.className = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        q1(providerData);
    }

    /**
     * FirebaseUserCreator calls this constructor. It stores each parceled value as is, so any
     * field absent from the parcel stays null here.
     */
    FirebaseUserImpl(zzafm proto, ProviderUserInfo firebaseProvider, String appName, String className, List providers, List providerIds, String version, Boolean anonymous, UserMetadata metadata, boolean newUser, OAuthCredential multiFactor, EnrollmentList enrollments, List userInfos) {
        this.proto = proto;
        this.firebaseProvider = firebaseProvider;
        this.appName = appName;
        this.className = className;
        this.providers = providers;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymous = anonymous;
        this.metadata = metadata;
        this.newUser = newUser;
        this.multiFactor = multiFactor;
        this.enrollments = enrollments;
        this.userInfos = userInfos;
    }

    /**
     * Replaces the metadata that getMetadata returns and that field 9 writes.
     */
    public final void setMetadata(UserMetadata metadata) {
        this.metadata = metadata;
    }

    public final void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public final OAuthCredential getMultiFactor() {
        return this.multiFactor;
    }

    /**
     * Returns a fresh empty list when no EnrollmentList is set; otherwise it returns whatever the
     * set list yields.
     */
    public final List getEnrollments() {
        EnrollmentList enrollmentList = this.enrollments;
        if (enrollmentList != null) {
            return enrollmentList.zza();
        }
        return new ArrayList();
    }

    public final List getProviders() {
        return this.providers;
    }

    public final boolean isNewUser() {
        return this.newUser;
    }

    /**
     * getProviderId and getUid both read from firebaseProvider, which is the entry chosen by q1 or
     * the one restored from field 2.
     */
    @Override // com.google.firebase.auth.UserInfo
    public String getProviderId() {
        return this.firebaseProvider.getProviderId();
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public com.google.firebase.auth.FirebaseUserMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * Each call wraps this user in a new UserSnapshot rather than reusing one.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public com.google.firebase.auth.MultiFactor l1() {
        return new UserSnapshot(this);
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public List getProviderData() {
        return this.providers;
    }

    /**
     * Returns null when there is no zzafm value, when its zzc() is null, or when the claims have
     * no "firebase" map; otherwise it returns that map's "tenant" entry.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public String getTenantId() {
        String tenantId;
        zzafm currentProto = this.proto;
        if (currentProto != null && currentProto.zzc() != null) {
            // the tenant id sits inside the nested "firebase" claim
            Map firebaseClaims = (Map) CombinedInfoView.fromProviderData(this.proto.zzc()).getClaims().get("firebase");
            if (firebaseClaims != null) {
                tenantId = (String) firebaseClaims.get("tenant");
            } else {
                tenantId = null;
            }
            return tenantId;
        }
        return null;
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public String getUid() {
        return this.firebaseProvider.getUid();
    }

    /**
     * A stored FALSE is returned at once. Otherwise the user counts as anonymous when it has at
     * most one provider entry and the sign-in provider read from the zzafm value is not "custom";
     * a missing zzafm value or a null view counts as the empty string. Example: one entry with
     * sign-in provider "password" gives true, two entries give false, and one entry with "custom"
     * gives false. The result is cached in anonymous.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public boolean isAnonymous() {
        String signInProvider;
        boolean computed;
        Boolean cached = this.anonymous;
        if (cached == null || cached.booleanValue()) {
            zzafm currentProto = this.proto;
            if (currentProto != null) {
                com.google.firebase.auth.GetTokenResult fromProviderData = CombinedInfoView.fromProviderData(currentProto.zzc());
                if (fromProviderData != null) {
                    signInProvider = fromProviderData.getSignInProvider();
                } else {
                    signInProvider = "";
                }
            } else {
                signInProvider = "";
            }
            // A null sign-in provider is treated like any non-"custom" value.
            if (getProviderData().size() <= 1 && (signInProvider == null || !signInProvider.equals("custom"))) {
                computed = true;
            } else {
                computed = false;
            }
            this.anonymous = Boolean.valueOf(computed);
        }
        return this.anonymous.booleanValue();
    }

    /**
     * Rebuilds providers and providerIds from scratch on each call. Example: entries with ids
     * "firebase", "google.com" and "password" give three providers, providerIds ["google.com",
     * "password"], and the "firebase" entry as firebaseProvider. An entry that is not a
     * ProviderUserInfo throws ClassCastException. Because the method is synchronized, calls to q1
     * run one at a time.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public final synchronized com.google.firebase.auth.FirebaseUser q1(List providerData) {
        Preconditions.checkNotNull(providerData);
        this.providers = new ArrayList(providerData.size());
        this.providerIds = new ArrayList(providerData.size());
        for (int i = 0; i < providerData.size(); i++) {
            com.google.firebase.auth.UserInfo userInfo = (com.google.firebase.auth.UserInfo) providerData.get(i);
            if (userInfo.getProviderId().equals("firebase")) {
                this.firebaseProvider = (ProviderUserInfo) userInfo;
            } else {
                this.providerIds.add(userInfo.getProviderId());
            }
            this.providers.add((ProviderUserInfo) userInfo);
        }
        // With no "firebase" entry and no earlier value, the first entry is used, and an empty
        // list throws IndexOutOfBoundsException here. A value set by an earlier call is kept.
        if (this.firebaseProvider == null) {
            this.firebaseProvider = (ProviderUserInfo) this.providers.get(0);
        }
        return this;
    }

    /**
     * Looks the app up by the stored name on every call, so the app must still be registered under
     * that name.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public final com.google.firebase.FirebaseApp r1() {
        return com.google.firebase.FirebaseApp.getInstance(this.appName);
    }

    /**
     * Rejects null through checkNotNull. The stored value feeds getTenantId, isAnonymous, zzd, zze
     * and parcel field 1.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public final void s1(zzafm proto) {
        this.proto = Preconditions.checkNotNull(proto);
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final com.google.firebase.auth.FirebaseUser t1() {
        // Pins the flag to false, and isAnonymous never recomputes a false value.
        this.anonymous = Boolean.FALSE;
        return this;
    }

    /**
     * A null argument is stored as a new empty list.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public final void u1(List userInfos) {
        if (userInfos == null) {
            userInfos = new ArrayList();
        }
        this.userInfos = userInfos;
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final zzafm v1() {
        return this.proto;
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final void w1(List factors) {
        this.enrollments = EnrollmentList.fromList(factors);
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final List x1() {
        return this.userInfos;
    }

    public final FirebaseUserImpl withVersion(String version) {
        this.version = version;
        return this;
    }

    public final void setMultiFactor(OAuthCredential multiFactor) {
        this.multiFactor = multiFactor;
    }

    /**
     * zzd reads through v1 and zze reads the field directly; both need a zzafm value to have been
     * set.
     */
    @Override // com.google.firebase.auth.FirebaseUser
    public final String zzd() {
        return v1().zzc();
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final String zze() {
        return this.proto.zzf();
    }

    @Override // com.google.firebase.auth.FirebaseUser
    public final List zzg() {
        return this.providerIds;
    }

    /**
     * Field ids 1 to 13 must match the cases in FirebaseUserCreator. Field 8 is always written
     * here as a non-null Boolean, and field 10 as a plain boolean.
     */
    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeParcelable(dest, 1, v1(), flags, false);
        SafeParcelWriter.writeParcelable(dest, 2, this.firebaseProvider, flags, false);
        SafeParcelWriter.writeString(dest, 3, this.appName, false);
        SafeParcelWriter.writeString(dest, 4, this.className, false);
        SafeParcelWriter.writeTypedList(dest, 5, this.providers, false);
        SafeParcelWriter.writeStringList(dest, 6, zzg(), false);
        SafeParcelWriter.writeString(dest, 7, this.version, false);
        // Calling isAnonymous here means writing a parcel may compute and cache the anonymous flag.
        SafeParcelWriter.writeBooleanObject(dest, 8, isAnonymous(), false);
        SafeParcelWriter.writeParcelable(dest, 9, getMetadata(), flags, false);
        SafeParcelWriter.writeBoolean(dest, 10, this.newUser);
        SafeParcelWriter.writeParcelable(dest, 11, this.multiFactor, flags, false);
        SafeParcelWriter.writeParcelable(dest, 12, this.enrollments, flags, false);
        SafeParcelWriter.writeTypedList(dest, 13, x1(), false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
