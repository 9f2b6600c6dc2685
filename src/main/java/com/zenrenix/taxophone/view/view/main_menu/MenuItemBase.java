/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MenuItemBase {

}
