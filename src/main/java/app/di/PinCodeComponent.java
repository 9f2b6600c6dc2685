/*
 * Declares the single injection entry point for the PIN code screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;

/**
 * Fills the injected fields of a PinCodeActivity from the module its builder was given.
 */
public interface PinCodeComponent {
  void injectMembers(PinCodeActivity instance);
}
