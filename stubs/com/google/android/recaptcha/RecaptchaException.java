/*
 * Stand-in for reCAPTCHA (com.google.android.recaptcha:recaptcha, not served here), not the library:
 * the types the project names.
 */
package com.google.android.recaptcha;

public class RecaptchaException extends Exception {
    public RecaptchaException(String message) {
        super(message);
    }
}
