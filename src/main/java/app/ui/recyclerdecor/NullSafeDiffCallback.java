/*
 * Base DiffUtil.Callback with comparisons that accept nulls: two nulls match, and a single null
 * never matches.
 */
package app.ui.recyclerdecor;

import androidx.recyclerview.widget.DiffUtil;

public abstract class NullSafeDiffCallback extends DiffUtil.Callback {

    public NullSafeDiffCallback() {
        super();
    }

    protected boolean equalDoubles(final Double val1, final Double val2) {
        if (val1 == null && val2 == null) {
            return true;
        } else if (val1 == null && val2 != null) {
            return false;
        } else if (val2 == null && val1 != null) {
            return false;
        }
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0.
        return val1.compareTo(val2) == 0;
    }

    protected boolean equalStrings(final String val1, final String val2) {
        if (val1 == null && val2 == null) {
            return true;
        } else if (val1 == null && val2 != null) {
            return false;
        } else if (val2 == null && val1 != null) {
            return false;
        }
        // Case is ignored: "Abc" and "aBC" compare equal.
        return val1.equalsIgnoreCase(val2);
    }
}
