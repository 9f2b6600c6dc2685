/*
 * This is a checked exception that takes only a message, with no cause and no extra fields.
 */
package app.util2;

/**
 * Base of the checked errors a service reports with a message.
 */
public class DateFormatter extends Exception {
    public DateFormatter(String message) {
        super(message);
    }
}
