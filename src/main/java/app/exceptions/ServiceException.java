/*
 * Passes its message unchanged to the DateFormatter superclass constructor.
 */
package app.exceptions;

import app.util2.DateFormatter;

public class ServiceException extends DateFormatter {
    public ServiceException(String message) {
        super(message);
    }
}
