/*
 * An empty abstract class that declares no members and no behavior.
 */
package com.zenrenix.taxophone.view.activities.base;

public abstract class BaseActivityMarker {

}
