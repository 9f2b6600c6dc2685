/*
 * Auction price block. It inflates its layout, strikes through the full-price text and sets
 * accent-tinted icons. On every onAttached it recomputes the shown price from PaymentManager and
 * OrderController. It sets no click handling itself; the owner gets the clickable area through
 * getClickableView.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderController;

import app.widget.OverScrollContainer;

public class AuctionControlView extends OverScrollContainer {

    private ImageView hammerIcon;

    private TextView titleView;
    private TextView subtitleView;
    private TextView fullPriceView;

    private View clickableView;

    public AuctionControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_control_view, this, true);

        hammerIcon = findViewById(R.id.auction_hammer);
        titleView = findViewById(R.id.auction_title);
        fullPriceView = findViewById(R.id.auction_full_price);
        // The strike-through flag is OR-ed in so the paint flags already on the view are kept.
        fullPriceView.setPaintFlags(fullPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleView = findViewById(R.id.auction_subtitle);
        clickableView = findViewById(R.id.auction_clickable);

        setupHammerView();
    }

    private void setupHammerView() {
        hammerIcon.setImageDrawable(BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_hammer));

        titleView.setText(R.string.auction_title);

        ImageView backIcon = findViewById(R.id.auction_back);
        backIcon.setImageDrawable(BitmapUtils.createAccentDrawable(getContext(), R.drawable.auction_back));
    }

    private void updateAuctionState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double tariffCost = OrderController.getInstance().getSelectedCrewTypeCost();
        double fullCost;
        String floatFormat = paymentManager.getFloatFormat();
        boolean auction = OrderController.getInstance().isAuctionEnabled();
        // When PaymentManager is not in auction mode the auction cost counts as 0.
        double auctionCost = paymentManager.isAuction() ? paymentManager.getAuctionCost() : 0;

        final int textSize;

        // The tariff message and small text appear only when the auction is off and the auction
        // cost is 0. If the auction is enabled on the order but PaymentManager is not in auction
        // mode, the tariff cost is shown instead.
        if (!auction && auctionCost == 0) {
            subtitleView.setText(R.string.auction_control_by_tariff_msg);
            fullPriceView.setText(null);
            fullPriceView.setVisibility(GONE);

            textSize = (int)getResources().getDimension(R.dimen.str_size_small);
        } else {
            if (paymentManager.isAuction()) {
                // Negative auction costs are clamped to 0 before the final price is computed.
                fullCost = Math.max(0, auctionCost);
            } else {
                fullCost = tariffCost;
            }
            double payableCost = paymentManager.getFinalPrice(fullCost);

            // Exact double comparison: full 500 and payable 450 show 450 with a struck-out 500,
            // both through the float format.
            if (fullCost == payableCost) {
                textSize = (int)getResources().getDimension(R.dimen.str_size_large);

                subtitleView.setText(String.format(floatFormat, fullCost));
                fullPriceView.setText(null);
                fullPriceView.setVisibility(GONE);
            } else {
                textSize = (int)getResources().getDimension(R.dimen.str_size_large);

                subtitleView.setText(String.format(floatFormat, payableCost));
                fullPriceView.setText(String.format(floatFormat, fullCost));
                fullPriceView.setVisibility(VISIBLE);
            }
        }

        // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size without scaling
        // it again.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void onAttached() {
        updateAuctionState();
    }

    /**
     * Exposes the tappable area so the owner can attach its own click handler.
     */
    public View getClickableView() {
        return clickableView;
    }
}
