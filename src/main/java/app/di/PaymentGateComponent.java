/*
 * Declares the single injection entry point for the payment gate provider.
 */
package app.di;

import payment2.PaymentGateProvider;

/**
 * Fills the injected fields of a PaymentGateProvider from the module its builder was given.
 */
public interface PaymentGateComponent {
  void injectMembers(PaymentGateProvider instance);
}
