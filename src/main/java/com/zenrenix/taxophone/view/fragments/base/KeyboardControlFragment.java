/*
 * Empty abstract Fragment at the root of the app's fragment base chain.
 */
package com.zenrenix.taxophone.view.fragments.base;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

abstract public class KeyboardControlFragment extends Fragment {

    @Keep
    public KeyboardControlFragment() {

    }
}
