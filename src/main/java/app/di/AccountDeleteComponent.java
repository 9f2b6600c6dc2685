/*
 * Declares the one injection entry point the account deletion screen needs; nothing else is
 * exposed.
 */
package app.di;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/**
 * Fills the injected fields of a AccountDeleteActivity from the module its builder was given.
 */
public interface AccountDeleteComponent {
  void injectMembers(AccountDeleteActivity instance);
}
