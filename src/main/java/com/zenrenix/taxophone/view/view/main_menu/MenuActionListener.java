package com.zenrenix.taxophone.view.view.main_menu;

/**
 * Callbacks for the menu actions retry, confirm, cancel and dismiss.
 */
public interface MenuActionListener {
    void onRetry();
    void onConfirm();
    void onCancel();
    void onDismiss();
}
