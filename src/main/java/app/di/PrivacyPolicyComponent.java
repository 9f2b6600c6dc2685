/*
 * Declares the single injection entry point for the privacy policy screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

/**
 * Fills the injected fields of a PrivacyPolicyActivity from the module its builder was given.
 */
public interface PrivacyPolicyComponent {
  void injectMembers(PrivacyPolicyActivity instance);
}
