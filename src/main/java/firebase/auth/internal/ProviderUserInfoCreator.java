/*
 * Rebuilds a ProviderUserInfo from a SafeParcel by walking its field headers up to the object's
 * end and picking out the three strings by id.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields ProviderUserInfo.writeToParcel writes: 1 is the uid, 2 the provider id and 3
 * the raw user info.
 */
public final class ProviderUserInfoCreator implements Parcelable.Creator<ProviderUserInfo> {
    @Override // android.os.Parcelable.Creator
    public final ProviderUserInfo[] newArray(int size) {
        return new ProviderUserInfo[size];
    }

    @Override // android.os.Parcelable.Creator
    public final ProviderUserInfo createFromParcel(Parcel parcel) {
        // Reads this object's header and returns the parcel position where its data ends, which
        // bounds the loop below.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        String uid = null;
        String providerId = null;
        // Each field starts as null, so one absent from the parcel reaches the constructor as
        // null.
        String rawUserInfo = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                uid = SafeParcelReader.createString(parcel, readHeader);
            } else if (fieldId == 2) {
                providerId = SafeParcelReader.createString(parcel, readHeader);
            } else if (fieldId == 3) {
                rawUserInfo = SafeParcelReader.createString(parcel, readHeader);
            } else {
                // Unknown ids are skipped by their recorded length, so a parcel carrying extra
                // fields still reads.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new ProviderUserInfo(uid, providerId, rawUserInfo);
    }
}
