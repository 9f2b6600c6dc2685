/*
 * Empty abstract class with no members of its own.
 */
package com.zenrenix.taxophone.view.view;

public abstract class BaseViewComponent {
}
