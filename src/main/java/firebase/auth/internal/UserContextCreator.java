/*
 * Reads a UserContext back from a safe parcel, decoding each nested object with its own CREATOR:
 * field 1 through FirebaseUserCreator, field 2 through ProviderInfoCreator and field 3 through
 * OAuthCredential.CREATOR.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.auth.OAuthCredential;

/**
 * Rebuilds a UserContext from field 1 (user), field 2 (ProviderInfo) and field 3 (the OAuthCredential).
 * Any absent field stays null.
 */
public final class UserContextCreator implements Parcelable.Creator<UserContext> {
    @Override // android.os.Parcelable.Creator
    public final UserContext[] newArray(int size) {
        return new UserContext[size];
    }

    @Override // android.os.Parcelable.Creator
    public final UserContext createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        FirebaseUserImpl firebaseUserImpl = null;
        ProviderInfo providerInfo = null;
        OAuthCredential multiFactor = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                firebaseUserImpl = SafeParcelReader.createParcelable(parcel, readHeader, FirebaseUserImpl.CREATOR);
            } else if (fieldId == 2) {
                providerInfo = SafeParcelReader.createParcelable(parcel, readHeader, ProviderInfo.CREATOR);
            } else if (fieldId != 3) {
                // Ids other than 1, 2 and 3 are skipped by their stored size.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                multiFactor = SafeParcelReader.createParcelable(parcel, readHeader, OAuthCredential.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // The package-private constructor keeps the parceled ProviderInfo instead of deriving a
        // new one from the user's providers, so a round trip returns what was written.
        return new UserContext(firebaseUserImpl, providerInfo, multiFactor);
    }
}
