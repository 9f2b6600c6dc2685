/*
 * Abstract base with only a public no-argument constructor, for main-menu items.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuItemBase {
    public MainMenuItemBase() {}
}
