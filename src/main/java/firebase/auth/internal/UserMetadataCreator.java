/*
 * Rebuilds UserMetadata by walking the parcel's field headers up to the object's end, reading ids
 * 1 and 2 as longs.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields UserMetadata.writeToParcel writes: 1 is the last sign-in time, 2 the creation
 * time. An absent time reads as 0.
 */
public final class UserMetadataCreator implements Parcelable.Creator<UserMetadata> {
    @Override // android.os.Parcelable.Creator
    public final UserMetadata[] newArray(int size) {
        return new UserMetadata[size];
    }

    @Override // android.os.Parcelable.Creator
    public final UserMetadata createFromParcel(Parcel parcel) {
        // Returns the position where this object's data ends; the loop runs until the parcel
        // reaches it.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        long lastSignIn = 0;
        long creation = 0;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                lastSignIn = SafeParcelReader.readLong(parcel, readHeader);
            } else if (fieldId == 2) {
                creation = SafeParcelReader.readLong(parcel, readHeader);
            } else {
                // Unknown ids are skipped by their recorded length, so extra fields do not break
                // reading.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            }
        }
        // Throws if the position ended past the object's end, which means the data was malformed.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new UserMetadata(lastSignIn, creation);
    }
}
