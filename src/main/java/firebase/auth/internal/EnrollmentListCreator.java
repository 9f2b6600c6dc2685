/*
 * Reads an EnrollmentList back from a safe parcel. It walks the field headers up to the end offset
 * given by the object header, fills two typed lists from fields 1 and 2, and passes both to the
 * EnrollmentList constructor.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class EnrollmentListCreator implements Parcelable.Creator<EnrollmentList> {
    @Override // android.os.Parcelable.Creator
    public final EnrollmentList[] newArray(int size) {
        return new EnrollmentList[size];
    }

    @Override // android.os.Parcelable.Creator
    public final EnrollmentList createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        // Either list stays null when its field is absent from the parcel, and that null reaches
        // the constructor as is.
        ArrayList phoneFactors = null;
        ArrayList totpFactors = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                phoneFactors = SafeParcelReader.createTypedList(parcel, readHeader, com.google.firebase.auth.PhoneMultiFactorInfo.CREATOR);
            } else if (fieldId != 2) {
                // Any id other than 1 or 2 is skipped by its stored size.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                totpFactors = SafeParcelReader.createTypedList(parcel, readHeader, com.google.firebase.auth.TotpMultiFactorInfo.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new EnrollmentList(phoneFactors, totpFactors);
    }
}
