/*
 * Declares the single injection entry point for the agreement screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

/**
 * Fills the injected fields of a AgreementActivity from the module its builder was given.
 */
public interface AgreementComponent {
  void injectMembers(AgreementActivity instance);
}
