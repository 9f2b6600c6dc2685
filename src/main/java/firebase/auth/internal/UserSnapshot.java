/*
 * Adapts FirebaseUserImpl to MultiFactor by forwarding getEnrolledFactors to the user's
 * getEnrollments; it keeps no list of its own.
 */
package firebase.auth.internal;

import com.google.firebase.auth.MultiFactor;
import com.google.firebase.auth.MultiFactorInfo;

import java.util.List;

/**
 * The user's second factors as they stand when asked.
 */
public final class UserSnapshot extends MultiFactor {
    private final FirebaseUserImpl user;

    public UserSnapshot(FirebaseUserImpl user) {
        this.user = user;
    }

    @Override // com.google.firebase.auth.MultiFactor
    public List<MultiFactorInfo> getEnrolledFactors() {
        return this.user.getEnrollments();
    }
}
