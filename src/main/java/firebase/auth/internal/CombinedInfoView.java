/*
 * Turns a raw ID token into a GetTokenResult. The second dot-separated segment is
 * base64url-decoded, read as UTF-8 and passed to CommentFieldView.decodeClaims.
 */
package firebase.auth.internal;

import android.util.Base64;

import com.google.firebase.auth.GetTokenResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ID token (a JWT: header.payload.signature) into a GetTokenResult with the payload's
 * claims. The signature is not checked.
 */
public final class CombinedInfoView {
    private CombinedInfoView() {
    }

    /**
     * Null for a null token. A token that cannot be read gives empty claims.
     */
    public static GetTokenResult fromProviderData(String idToken) {
        if (idToken == null) {
            return null;
        }
        Map<String, Object> claims = new HashMap<>();
        // The dot is escaped because split takes a regex. "h.p.s" gives three parts with the
        // payload at index 1, while a token without a dot gives one part and empty claims.
        String[] parts = idToken.split("\\.");
        if (parts.length >= 2) {
            try {
                claims = CommentFieldView.decodeClaims(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // not a JWT: no claims
            }
        }
        return new GetTokenResult(idToken, claims);
    }
}
