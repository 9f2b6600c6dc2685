/*
 * Builds FirebaseUserImpl objects from a token whose claims JSON the tests write themselves. It
 * then checks what they report after a Parcel write and read, and how the anonymous rule behaves
 * with a single provider entry.
 */
package firebase.auth.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import com.google.android.gms.internal.firebase_auth_api.zzafm;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUserImplTest {

    private static zzafm token(String claims) {
        // The token has three dot-separated parts; only the middle one, the claims encoded as
        // URL-safe Base64 without padding or line breaks, carries what the tests check.
        return new zzafm("h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s", "r");
    }

    private static FirebaseUserImpl user(zzafm proto, ProviderUserInfo... providers) {
        // Every user shares the same constructor values; only the token and the provider entries
        // vary between tests.
        FirebaseUserImpl user = new FirebaseUserImpl(proto, null, "app", "cls", null, null, "2", null, new UserMetadata(1L, 2L), true, null, null, null);
        user.q1(Arrays.asList(providers));
        return user;
    }

    @Test
    public void userSurvivesParcelWithItsProvidersAndTenant() {
        FirebaseUserImpl user = user(token("{\"firebase\":{\"tenant\":\"t1\",\"sign_in_provider\":\"phone\"}}"),
                new ProviderUserInfo("u1", "firebase", null), new ProviderUserInfo("u1", "phone", "{\"name\":\"A\"}"));

        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // The read must start from the beginning of what was written, so the position is rewound
        // first.
        parcel.setDataPosition(0);
        FirebaseUserImpl back = FirebaseUserImpl.CREATOR.createFromParcel(parcel);

        // Both provider entries carry u1, and the tenant t1 is present only in the token's claims,
        // so both must survive the parcel.
        assertEquals("u1", back.getUid());
        assertEquals("firebase", back.getProviderId());
        assertEquals(Collections.singletonList("phone"), back.zzg());
        assertEquals("t1", back.getTenantId());
        assertTrue(back.isNewUser());
        // two provider entries: not anonymous
        assertFalse(back.isAnonymous());
        // the provider with raw user info gives the sign-in's additional info
        assertEquals("phone", ((ProviderInfo) new UserContext(back).getProviderInfo()).getProviderId());
    }

    @Test
    public void oneProviderIsAnonymousUnlessSignedInWithCustomToken() {
        ProviderUserInfo firebase = new ProviderUserInfo("u2", "firebase", null);
        // Both users have the single firebase entry; only the sign-in provider in the claims
        // differs between them.
        assertTrue(user(token("{\"firebase\":{\"sign_in_provider\":\"anonymous\"}}"), firebase).isAnonymous());
        assertFalse(user(token("{\"firebase\":{\"sign_in_provider\":\"custom\"}}"), firebase).isAnonymous());
    }
}
