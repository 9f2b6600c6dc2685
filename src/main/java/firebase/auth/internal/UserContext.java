/*
 * Bundles a FirebaseUserImpl with a ProviderInfo and an OAuthCredential taken from it, written as
 * a safe parcel of three fields. The public constructor derives the ProviderInfo from the user's
 * provider entries. The package-private one, used by UserContextCreator, stores the parceled
 * values unchanged.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.firebase.auth.OAuthCredential;

import java.util.List;

public final class UserContext implements SafeParcelable {
    public static final Parcelable.Creator<UserContext> CREATOR = new UserContextCreator();
    private FirebaseUserImpl user;
    private ProviderInfo providerInfo;
    private OAuthCredential multiFactor;

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public UserContext(FirebaseUserImpl user) {
        this.user = Preconditions.checkNotNull(user);
        List providers = this.user.getProviders();
        this.providerInfo = null;
        // The loop does not stop at a match, so the last provider whose zza() is non-empty wins.
        // Example: entries with zza() values "", "x" and "y" give a ProviderInfo built from the
        // third entry and "y".
        for (int i = 0; i < providers.size(); i++) {
            if (!TextUtils.isEmpty(((ProviderUserInfo) providers.get(i)).zza())) {
                this.providerInfo = new ProviderInfo(((ProviderUserInfo) providers.get(i)).getProviderId(), ((ProviderUserInfo) providers.get(i)).zza(), user.isNewUser());
            }
        }
        // With no such entry, the boolean-only ProviderInfo keeps just the user's new-user flag.
        if (this.providerInfo == null) {
            this.providerInfo = new ProviderInfo(user.isNewUser());
        }
        this.multiFactor = user.getMultiFactor();
    }

    public final com.google.firebase.auth.AdditionalUserInfo getProviderInfo() {
        return this.providerInfo;
    }

    public final com.google.firebase.auth.FirebaseUser getUser() {
        return this.user;
    }

    /**
     * Field ids 1 to 3 must match the cases in UserContextCreator.
     */
    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeParcelable(dest, 1, getUser(), flags, false);
        SafeParcelWriter.writeParcelable(dest, 2, getProviderInfo(), flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.multiFactor, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }

    UserContext(FirebaseUserImpl user, ProviderInfo providerInfo, OAuthCredential multiFactor) {
        this.user = user;
        this.providerInfo = providerInfo;
        this.multiFactor = multiFactor;
    }
}
