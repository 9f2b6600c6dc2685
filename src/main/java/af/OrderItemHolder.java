/*
 * A plain record of one order card's views and flags, with public fields and no logic. Whoever
 * builds the card fills it and the animator reads it, so each field is null, false or zero until
 * assigned.
 */
package af;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * The parts of one order card that ComplexAnimatorController animates, and the state it needs
 * to choose the animations.
 */
public class OrderItemHolder {
    public ViewGroup headerView;

    public ViewGroup detailView;

    public OrderContentView contentView;

    public View optionalView;

    public View separatorView;

    public View extraView;

    public boolean isQuick;

    public boolean isSelected;

    public boolean hasDetail;

    public boolean hasPhoto;

    public boolean hasBottomMargin;

    public int expandedHeight;

    public int collapsedHeight;
}
