/*
 * Holds a static doNothing method whose body is empty.
 */
package app.favorite;

public abstract class PlaceholderHelpers {

    public static void doNothing() {
    }
}
