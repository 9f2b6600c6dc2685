/*
 * Abstract base with only a public no-argument constructor, for main-menu sections.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuSectionBase {

    public MainMenuSectionBase() {
    }
}
