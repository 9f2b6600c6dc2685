/*
 * Stand-in for reCAPTCHA (com.google.android.recaptcha:recaptcha, not served here), not the library:
 * the types the project names.
 */
package com.google.android.recaptcha;

/** The action a reCAPTCHA token is asked for (a type only here). */
public final class RecaptchaAction {
}
