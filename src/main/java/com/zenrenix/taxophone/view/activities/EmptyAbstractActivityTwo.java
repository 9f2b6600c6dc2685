/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.zenrenix.taxophone.view.activities;

public abstract class EmptyAbstractActivityTwo {
}
