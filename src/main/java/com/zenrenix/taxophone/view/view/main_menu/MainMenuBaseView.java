/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuBaseView {
}
