/*
 * Holds a token string with value semantics. equals and hashCode compare only that string and
 * accept null, so two Tokens wrapping equal strings act as the same map key.
 */
package app.token;

import com.google.android.gms.common.internal.Objects;

public class Token {

    private String token;

    public Token(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Token)) {
            return false;
        }
        Token other = (Token) obj;
        return Objects.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }

}
