/*
 * Declares the single injection entry point for the card-adding screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

/**
 * Fills the injected fields of a AddCardActivity from the module its builder was given.
 */
public interface AddCardComponent {
  void injectMembers(AddCardActivity instance);
}
