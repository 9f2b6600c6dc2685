/*
 * Immutable pair of millisecond timestamps behind FirebaseUserMetadata, parcelled as two longs
 * that UserMetadataCreator reads back.
 */
package firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.FirebaseUserMetadata;

/**
 * When the user last signed in and when the account was made, in milliseconds. Field ids 1 and 2
 * must stay in step with UserMetadataCreator.
 */
public final class UserMetadata implements FirebaseUserMetadata {
    /**
     * Android finds the creator through this field's name, so it must stay CREATOR.
     */
    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();
    private final long lastSignInTimestamp;
    private final long creationTimestamp;

    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        // writeLong writes its field unconditionally, so both ids are always present and a zero
        // time is written as 0 rather than omitted.
        SafeParcelWriter.writeLong(dest, 1, this.lastSignInTimestamp);
        SafeParcelWriter.writeLong(dest, 2, this.creationTimestamp);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
