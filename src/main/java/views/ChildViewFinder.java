/*
 * Each direct child of the root is searched in child order with the platform's findViewById, which
 * covers the child and its descendants. The first match wins, and the root itself is never
 * compared.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Lookup used by the generated view bindings: finds a view by id among the descendants of a root,
 * not counting the root itself.
 */
public final class ChildViewFinder {
    private ChildViewFinder() {
    }

    @Nullable
    public static View findChildViewById(View rootView, int id) {
        // A plain view has no children to search, so it gives null even when its own id matches.
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
