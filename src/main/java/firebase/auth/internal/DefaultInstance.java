/*
 * Eagerly created single instance handed out by getInstance; the private constructor blocks any
 * other.
 */
package firebase.auth.internal;

public class DefaultInstance {
    private static final DefaultInstance instance = new DefaultInstance();

    public static DefaultInstance getInstance() {
        return instance;
    }

    private DefaultInstance() {
    }
}
