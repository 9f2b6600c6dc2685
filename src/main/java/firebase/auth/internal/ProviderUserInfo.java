/*
 * Immutable record of one linked provider. The uid and provider id are exposed through the
 * UserInfo getters and the raw JSON through zza. All three are parcelled as strings for
 * ProviderUserInfoCreator to read back.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.firebase.auth.UserInfo;

/**
 * One provider entry of a user: the provider id, the user's id there and the raw user info JSON
 * the provider sent. Field ids 1 to 3 must stay in step with ProviderUserInfoCreator.
 */
public final class ProviderUserInfo implements UserInfo, SafeParcelable {
    /**
     * Android finds the creator through this field's name, so CREATOR must not be renamed.
     */
    public static final Parcelable.Creator<ProviderUserInfo> CREATOR = new ProviderUserInfoCreator();
    private final String uid;
    private final String providerId;
    private final String rawUserInfo;

    /**
     * Values are kept as given with no checks; the creator passes null for any field missing from
     * the parcel.
     */
    public ProviderUserInfo(String uid, String providerId, String rawUserInfo) {
        this.uid = uid;
        this.providerId = providerId;
        this.rawUserInfo = rawUserInfo;
    }

    @Override // com.google.firebase.auth.UserInfo
    public String getProviderId() {
        return this.providerId;
    }

    @Override // com.google.firebase.auth.UserInfo
    public String getUid() {
        return this.uid;
    }

    /**
     * The raw user info JSON, or null when the provider sent none.
     */
    public String zza() {
        return this.rawUserInfo;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        // With writeNullIfNull false, a null string is left out of the parcel entirely. The
        // creator then leaves that field at its null default, so null survives the round trip.
        SafeParcelWriter.writeString(dest, 1, this.uid, false);
        SafeParcelWriter.writeString(dest, 2, this.providerId, false);
        SafeParcelWriter.writeString(dest, 3, this.rawUserInfo, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
