/*
 * An AdditionalUserInfo value holding a provider id, a second string stored as uid, and a new-user
 * flag, written to a safe parcel as three fields. The checking constructor also decodes a claims
 * map from the uid string through CommentFieldView.decodeClaims. The boolean-only constructor
 * leaves all three references null.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Map;

public final class ProviderInfo implements com.google.firebase.auth.AdditionalUserInfo {
    public static final Parcelable.Creator<ProviderInfo> CREATOR = new ProviderInfoCreator();
    private Map claims;
    private boolean newUser;
    private final String providerId;
    private final String uid;

    /**
     * checkNotEmpty throws on a null or empty providerId or uid.
     */
    public ProviderInfo(String providerId, String uid, boolean newUser) {
        Preconditions.checkNotEmpty(providerId);
        Preconditions.checkNotEmpty(uid);
        this.providerId = providerId;
        this.uid = uid;
        this.claims = CommentFieldView.decodeClaims(uid);
        this.newUser = newUser;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final boolean getNewUser() {
        return this.newUser;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    /**
     * The claims map is not written; reading goes back through the checking constructor, which
     * decodes it again.
     */
    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, getProviderId(), false);
        SafeParcelWriter.writeString(dest, 2, this.uid, false);
        SafeParcelWriter.writeBoolean(dest, 3, getNewUser());
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }

    public ProviderInfo(boolean newUser) {
        this.newUser = newUser;
        this.uid = null;
        this.providerId = null;
        this.claims = null;
    }
}
