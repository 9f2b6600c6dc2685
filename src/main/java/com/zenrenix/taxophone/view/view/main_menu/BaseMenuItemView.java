/*
 * Abstract OverScrollContainer base whose subclasses must implement setActive, which takes an
 * on/off flag, and reset; both constructors only pass their arguments to the parent.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.OverScrollContainer;

public abstract class BaseMenuItemView extends OverScrollContainer {

    public BaseMenuItemView(Context context) {
        super(context);
    }

    public BaseMenuItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public abstract void setActive(boolean active);

    public abstract void reset();
}
