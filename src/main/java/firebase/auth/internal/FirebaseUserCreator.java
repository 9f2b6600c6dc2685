/*
 * Rebuilds a FirebaseUserImpl from a safe parcel written by FirebaseUserImpl.writeToParcel. It
 * reads the object header to find where the object ends, then loops over field headers and
 * dispatches on the field id to fill one local per field. Finally it hands all thirteen values to
 * the package-private FirebaseUserImpl constructor, which stores them without checks. The field
 * ids here must stay in step with the ids that writeToParcel uses.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.firebase_auth_api.zzafm;
import com.google.android.gms.internal.firebase_auth_api.zzaft;
import com.google.firebase.auth.OAuthCredential;

import java.util.ArrayList;

public final class FirebaseUserCreator implements Parcelable.Creator<FirebaseUserImpl> {
    @Override // android.os.Parcelable.Creator
    public final FirebaseUserImpl[] newArray(int size) {
        return new FirebaseUserImpl[size];
    }

    @Override // android.os.Parcelable.Creator
    public final FirebaseUserImpl createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end offset of this object, so the loop below reads only
        // this object's fields even when more data follows in the parcel.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        zzafm proto = null;
        ProviderUserInfo providerUserInfo = null;
        String appName = null;
        String className = null;
        ArrayList providers = null;
        ArrayList<String> providerIds = null;
        String version = null;
        // Field 8 is a nullable Boolean. Null leaves isAnonymous to work out the anonymous flag on its next
        // call.
        Boolean anonymous = null;
        UserMetadata userMetadata = null;
        OAuthCredential multiFactor = null;
        EnrollmentList enrollmentList = null;
        ArrayList userInfos = null;
        // This is the only primitive field: if field 10 is missing, the user is rebuilt with
        // newUser false.
        boolean newUser = false;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            // Fields may arrive in any order, and each case overwrites its local, so a repeated id
            // keeps the last value read.
            switch (SafeParcelReader.getFieldId(readHeader)) {
                case 1:
                    // Nested objects are decoded through the CREATOR of their own type.
                    proto = SafeParcelReader.createParcelable(parcel, readHeader, zzafm.CREATOR);
                    break;
                case 2:
                    providerUserInfo = SafeParcelReader.createParcelable(parcel, readHeader, ProviderUserInfo.CREATOR);
                    break;
                case 3:
                    appName = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 4:
                    className = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 5:
                    providers = SafeParcelReader.createTypedList(parcel, readHeader, ProviderUserInfo.CREATOR);
                    break;
                case 6:
                    providerIds = SafeParcelReader.createStringList(parcel, readHeader);
                    break;
                case 7:
                    version = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 8:
                    anonymous = SafeParcelReader.readBooleanObject(parcel, readHeader);
                    break;
                case 9:
                    userMetadata = SafeParcelReader.createParcelable(parcel, readHeader, UserMetadata.CREATOR);
                    break;
                case 10:
                    newUser = SafeParcelReader.readBoolean(parcel, readHeader);
                    break;
                case 11:
                    multiFactor = SafeParcelReader.createParcelable(parcel, readHeader, OAuthCredential.CREATOR);
                    break;
                case 12:
                    enrollmentList = SafeParcelReader.createParcelable(parcel, readHeader, EnrollmentList.CREATOR);
                    break;
                case 13:
                    userInfos = SafeParcelReader.createTypedList(parcel, readHeader, zzaft.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their stored size, so a parcel with extra fields
                    // still reads.
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // ensureAtEnd throws if the loop did not stop exactly at the end offset, which catches a
        // field that ran past the object.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // The argument order differs from the field order: newUser (field 10) comes after
        // userMetadata and before the field 11 value.
        return new FirebaseUserImpl(proto, providerUserInfo, appName, className, providers, providerIds, version, anonymous, userMetadata, newUser, multiFactor, enrollmentList, userInfos);
    }
}
