package com.zenrenix.taxophone.view.view.main_menu;

/**
 * What the menu drag animator (MenuDragAnimator) reports while the user drags the main menu:
 * the drag has started, it ended with the menu open or closed, or the menu came to rest at the
 * pre-screen position.
 */
public interface MenuActionListener {
    void onDragStarted();

    void onMenuOpened();

    void onMenuClosed();

    void onPreScreenShown();
}
