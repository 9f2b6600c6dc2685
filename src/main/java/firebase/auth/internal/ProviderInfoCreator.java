/*
 * Reads a ProviderInfo from a safe parcel: field 1 is the provider id, field 2 is the uid string
 * and field 3 is the new-user flag, and other ids are skipped.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderInfoCreator implements Parcelable.Creator<ProviderInfo> {
    @Override // android.os.Parcelable.Creator
    public final ProviderInfo[] newArray(int size) {
        return new ProviderInfo[size];
    }

    @Override // android.os.Parcelable.Creator
    public final ProviderInfo createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        String providerId = null;
        boolean newUser = false;
        String uid = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                providerId = SafeParcelReader.createString(parcel, readHeader);
            } else if (fieldId == 2) {
                uid = SafeParcelReader.createString(parcel, readHeader);
            } else if (fieldId == 3) {
                newUser = SafeParcelReader.readBoolean(parcel, readHeader);
            } else {
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // The checking constructor is used, so a parcel missing field 1 or 2, or holding an empty
        // string there, throws from checkNotEmpty instead of yielding null fields. A missing field
        // 3 gives false.
        return new ProviderInfo(providerId, uid, newUser);
    }
}
