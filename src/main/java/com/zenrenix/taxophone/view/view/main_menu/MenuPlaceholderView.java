/*
 * Empty abstract class; it declares no members and extends no View type.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MenuPlaceholderView {
}
