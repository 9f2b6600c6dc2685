/*
 * Empty abstract layer between KeyboardControlFragment and BaseFragment.
 */
package com.zenrenix.taxophone.view.fragments.base;

import androidx.annotation.Keep;

abstract public class NestedFragmentsFragment extends KeyboardControlFragment {

    @Keep
    public NestedFragmentsFragment() {

    }
}
