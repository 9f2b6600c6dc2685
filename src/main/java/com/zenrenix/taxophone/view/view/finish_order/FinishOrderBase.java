/*
 * Empty abstract type with no members or behaviour of its own.
 */
package com.zenrenix.taxophone.view.view.finish_order;

public abstract class FinishOrderBase {
}
