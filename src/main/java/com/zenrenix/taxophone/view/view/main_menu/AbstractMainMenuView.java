/*
 * Abstract type with no members; extending it adds no state or behaviour.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class AbstractMainMenuView {
}
