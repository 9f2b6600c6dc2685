/*
 * Contract for a source that accepts a Subscriber through subscribe.
 */
package app.reactive;

public interface Publisher {
    void subscribe(Subscriber s);
}
