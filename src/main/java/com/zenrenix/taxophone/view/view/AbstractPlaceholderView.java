/*
 * An empty abstract class with no fields, methods or constructors.
 */
package com.zenrenix.taxophone.view.view;

public abstract class AbstractPlaceholderView {
}
