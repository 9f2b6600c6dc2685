/*
 * Holds a string resource id and a mutable selection flag. equals and hashCode use only the id, so
 * a list or set finds an answer whatever its selection.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.StringRes;

/**
 * One choice of the finish-order feedback ("good driving", "bad music"...), named by its string
 * resource. Answers with the same title are the same answer, whatever their selection.
 */
public class FinishOrderAnswer {
    @StringRes
    private final int title;

    private boolean selected;

    public FinishOrderAnswer(@StringRes int title) {
        this(title, false);
    }

    public FinishOrderAnswer(@StringRes int title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Selection is ignored: an answer with resource r selected equals one with r unselected.
        return o instanceof FinishOrderAnswer && ((FinishOrderAnswer) o).title == title;
    }

    @Override
    public int hashCode() {
        // The resource id itself serves as the hash, consistent with equals.
        return title;
    }
}
