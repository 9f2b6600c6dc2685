/*
 * Splits second factors by type. fromList sorts a mixed list into the phone and TOTP lists, zza
 * merges them back, and writeToParcel stores each as a typed list under its own field id. A round
 * trip through fromList and zza keeps each type's relative order but moves every phone factor
 * ahead of every TOTP factor.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.TotpMultiFactorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's enrolled second factors, kept as two typed lists (phone, TOTP) so each can be parcelled
 * with its own creator. Field ids 1 and 2 must match EnrollmentListCreator.
 */
public final class EnrollmentList implements SafeParcelable {
    /**
     * Android looks up the Parcelable creator through this public static field, so it must keep
     * the name CREATOR.
     */
    public static final Parcelable.Creator<EnrollmentList> CREATOR = new EnrollmentListCreator();
    private final List<PhoneMultiFactorInfo> phoneFactors;
    private final List<TotpMultiFactorInfo> totpFactors;

    EnrollmentList(List<PhoneMultiFactorInfo> phoneFactors, List<TotpMultiFactorInfo> totpFactors) {
        // Null becomes an empty list, so zza and writeToParcel never meet a null list.
        this.phoneFactors = phoneFactors == null ? new ArrayList<>() : phoneFactors;
        this.totpFactors = totpFactors == null ? new ArrayList<>() : totpFactors;
    }

    /**
     * Sorts the factors into the two lists; a null list gives an empty EnrollmentList.
     */
    public static EnrollmentList fromList(List<MultiFactorInfo> factors) {
        List<PhoneMultiFactorInfo> phone = new ArrayList<>();
        List<TotpMultiFactorInfo> totp = new ArrayList<>();
        if (factors != null) {
            for (MultiFactorInfo factor : factors) {
                if (factor instanceof PhoneMultiFactorInfo) {
                    phone.add((PhoneMultiFactorInfo) factor);
                } else if (factor instanceof TotpMultiFactorInfo) {
                    totp.add((TotpMultiFactorInfo) factor);
                }
            }
        }
        return new EnrollmentList(phone, totp);
    }

    /**
     * Every factor, phone ones first, in a new list.
     */
    public List<MultiFactorInfo> zza() {
        List<MultiFactorInfo> all = new ArrayList<>(this.phoneFactors);
        all.addAll(this.totpFactors);
        return all;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // The header reserves room for the object's length, which finishObjectHeader fills in so a
        // reader can find the end or skip the object.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeTypedList(dest, 1, this.phoneFactors, false);
        SafeParcelWriter.writeTypedList(dest, 2, this.totpFactors, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
