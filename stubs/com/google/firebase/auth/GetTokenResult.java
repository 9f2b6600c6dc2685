/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here), not the library:
 * the types and members the project calls; nobody is signed in.
 */
package com.google.firebase.auth;

import java.util.Map;

/** An ID token with its claims. */
public class GetTokenResult {
    /**
     * The token is kept but never given back: unlike the library, there is no getToken here.
     */
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    /** The "sign_in_provider" of the token's "firebase" claim, or null. */
    public String getSignInProvider() {
        Object firebase = claims.get("firebase");
        return firebase instanceof Map ? (String) ((Map<?, ?>) firebase).get("sign_in_provider") : null;
    }
}
