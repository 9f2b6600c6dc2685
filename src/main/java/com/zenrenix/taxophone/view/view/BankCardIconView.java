/*
 * Card icon view that inflates its own layout into itself in the constructor and keeps the card
 * image and the star image found there. setIcon and clearBottomMargin depend on those two child
 * views, so they must only be called after construction.
 */
package com.zenrenix.taxophone.view.view;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class BankCardIconView extends OverScrollContainer {

    private ImageView cardIconView;
    private ImageView starIconView;

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bank_card_icon, this, true);
        cardIconView = findViewById(R.id.card_icon);
        starIconView = findViewById(R.id.star_icon);
    }

  @Override
  protected void onAttached() {
        //Ничего не происходит
  }

    public void clearBottomMargin() {
        MarginLayoutParams layoutParams = (MarginLayoutParams) cardIconView.getLayoutParams();
        if (layoutParams != null) {
            // Sets the margin to 1 pixel rather than zero. The step is skipped when the card image
            // has no layout params yet.
            layoutParams.bottomMargin = 1;
            cardIconView.setLayoutParams(layoutParams);
            cardIconView.requestLayout();
        }
    }

    public BankCardIconView(Context context) {
        super(context);
        initViews();
    }

    public void setIcon(int resId) {
        cardIconView.setImageResource(resId);
        // Only the card image depends on the argument. The star image is reloaded with the same
        // drawable on every call.
        starIconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_card_star));
    }
}
