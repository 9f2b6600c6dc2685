/*
 * Backs a RecyclerView list of CrewType rows, each showing a name, icon, badge, price text and an
 * optional combined-orders part with its own price and selector. setItems stores the rows,
 * getItemViewType picks one of three layouts from the selection in CrewTypeManager, and
 * onBindViewHolder runs CrewTypeViewHolder.bind, which fills name and icon, then prices, then the
 * selector fade, then dimming. Prices come from OrderController's preliminary info and are
 * formatted by PaymentManager. Taps go through selectCrewType, which updates CrewTypeManager's
 * combined flag and the adapter's own selection and then calls the Listener. The holder reads and
 * writes the adapter's context, items, enabled flag and cost fields through static helpers, so
 * context must be set, or taken from the parent in onCreateViewHolder, before icons, margins and
 * colours can resolve.
 */
package app.chat;

import appstate.PaymentManager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.recyclerdecor.BaseListAdapter;
import app.client.ClientInfoRepository;
import app.order.OrderController;
import app.routes.RouteRepository;
import app.util3.ArrayUtils;
import app.util3.SystemUtils;
import auth.AuthProvider;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * None of the setters in this class call a notify method, so new items, a new enabled state or a
 * new selection show up only after the caller refreshes the list.
 */
public class CrewTypeAdapter extends BaseListAdapter {
    /**
     * Resolved once, when the class is first loaded, from the application instance, which must
     * already exist then. Every use passes exactly one formatted price into it through
     * String.format.
     */
    private static final String minCostFormat = TaxophoneApplication.instance().getString(
        R.string.available_crew_minimal_cost_format_from);

    /**
     * onCrewTypeChanged fires when the row already selected in the adapter is tapped again in the
     * same combined mode. For a new selection, onSelectionCleared is called first and
     * onCrewTypeSelected second.
     */
    public interface Listener {
        void onCrewTypeSelected(CrewType crewType);
        void onCrewTypeChanged(CrewType type);
        void onSelectionCleared();
    }

    /**
     * Resets only the adapter's local selection and combined mode. It leaves CrewTypeManager's
     * selected type and combined flag alone and calls no listener, so the next tap on any row
     * counts as a new selection.
     */
    public void clearSelection() {
        selectedCrewType = null;
        isCombined = false;
    }

    /**
     * getItemViewType returns the ordinal of one of these constants, and fromCode maps it back: 1
     * gives COMBINED_SELECTED, 2 gives COMBINED_UNSELECTED, and any other code gives ORDINAL.
     * Reordering the constants would break this match, because the codes are the ordinals.
     */
    private enum ViewType {
        ORDINAL,
        COMBINED_SELECTED,
        COMBINED_UNSELECTED;

        public static ViewType fromCode(int code) {
            switch (code) {
                case 1: {
                    return COMBINED_SELECTED;
                }
                case 2: {
                    return COMBINED_UNSELECTED;
                }

                default: return ORDINAL;
            }
        }
    }

    /**
     * Raw list of CrewType rows. setItems never leaves it null, but getItemCount still checks for
     * null.
     */
    private List items = new ArrayList();
    /**
     * Shared by every holder. It is cleared and refilled from the preliminary info's cost items on
     * each price bind, so it holds whatever the last bound row loaded.
     */
    private final List costItems = new ArrayList();
    /**
     * When true, bindPrices ends by showing the pulsing placeholders instead of the prices, and
     * hasValidDestination returns false.
     */
    private boolean enabled;
    private Listener listener;
    /**
     * Written by bindPrices on each bind that has preliminary info, from PaymentManager's auction
     * cost. estimatedCost on the next line is reset to 0.0 in the same places.
     */
    private double serviceCost;
    private double estimatedCost;
    /**
     * Used for drawables, dimensions and colours. When it is null, margins fall back to 0 and text
     * colours are not changed.
     */
    private Context context;
    /**
     * Last selection known to the adapter. selectCrewType uses it to tell a re-tap from a new
     * choice, and animateSelection overwrites it with whichever row binds as selected.
     */
    private CrewType selectedCrewType;
    /**
     * One flag for the whole adapter, so it reflects the most recent row whose placeholders were
     * shown or hidden.
     */
    private boolean placeholdersShown;
    /**
     * Only the setter and getter touch this flag. getItemViewType decides on combined layouts from
     * the current client instead.
     */
    private boolean combinedOrdersAvailable;
    /**
     * Whether the last selection was made through the combined part of a row. Together with
     * selectedCrewType, it decides whether a tap changes the selection.
     */
    private boolean isCombined;

    /**
     * Serves all three layouts. The combined views, superTypeName and combinedSelectorView are
     * null-checked before use wherever they are read, because findViewById returns null for an id
     * that the inflated layout lacks.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crewImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        private final ImageView incImage;
        private final View clickable;

        private final TextView combinedTypeName;
        private final TextView combinedMinPrice;
        private final TextView combinedPriceWithDiscount;
        private final View combinedBorderView;
        private final View combinedClickable;

        private final View selectorView;
        private final View combinedSelectorView;
        private final ImageView combinedIncImage;

        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;
        /**
         * Keeps the colour-pulse animators started by showPlaceholders so that hidePlaceholders
         * can cancel them.
         */
        private final List animators = new ArrayList();

        /**
         * One interpolator shared by every fade-in and fade-out of this holder.
         */
        private final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        /**
         * Looks each view up once per holder, so bind never has to search the view tree again.
         */
        public CrewTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            selectorView = itemView.findViewById(R.id.selector_view);
            clickable = itemView.findViewById(R.id.clickable);

            combinedIncImage = itemView.findViewById(R.id.combined_inc_image_view);
            combinedTypeName = itemView.findViewById(R.id.combined_type_name);
            combinedMinPrice = itemView.findViewById(R.id.combined_min_price);
            combinedPriceWithDiscount = itemView.findViewById(R.id.combined_price_with_discount);
            combinedBorderView = itemView.findViewById(R.id.combined_border_view);
            combinedClickable = itemView.findViewById(R.id.combined_clickable);
            combinedSelectorView = itemView.findViewById(R.id.combined_selector_view);

            minPricePlaceholder = itemView.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = itemView.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = itemView.findViewById(R.id.crew_image_placeholder);
        }

        /**
         * Null or empty text hides the crossed-out price with INVISIBLE, which keeps its layout
         * space. For example, setPriceWithDiscount("") clears the text and hides it, while "~300"
         * shows it.
         */
        private void setPriceWithDiscount(String price) {
            if (price != null && !price.isEmpty()) {
                priceWithDiscount.setText(price);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }


        /**
         * A super-group row shows the current crew type's name only when the current type's super
         * group has the same name as the row. Otherwise it shows "---", while ordinary rows show
         * their own name. The badge icon uses the same current type for the canUseCrewType check.
         */
        private void bindMainInfo(CrewType crewType) {
            if (crewType == null) return;
            CrewType currentFromPreliminary = null;
            var orderController = OrderController.getInstance();
            // Set on every bind, because priceWithDiscount only ever shows the original price
            // before a discount, crossed out.
            strikeThroughPrice();
            if (crewType.isSuperGroup()) {
                Translatable currentSuperGroup = getCurrentSuperGroup();
                // Super groups are matched by name here, not by id or equals.
                if (currentSuperGroup != null && currentSuperGroup.getName().equals(crewType.getName())) {
                    currentFromPreliminary = getCurrentCrewType();
                    typeName.setText(currentFromPreliminary != null ? currentFromPreliminary.getName() : crewType.getName());
                } else {
                    typeName.setText("---");
                }
            } else {
                typeName.setText(crewType.getName());
            }

            bindIcon(crewType);

            final boolean isPrize = isPrize(crewType);
            // When a super-group row resolved to a concrete current type, the auction check runs
            // on that type instead of the group.
            final boolean canUseCrewType = orderController.canUseCrewType(currentFromPreliminary != null ? currentFromPreliminary : crewType);
            final boolean increasedTariff = isIncreasedTariff(crewType);
            final boolean decreasedTariff = isReducedTariff(crewType);
            final boolean islRouteAvailable = RouteRepository.getInstance().isAvailable();

            // The first true condition picks the badge: auction first, then prize, increased
            // tariff, reduced tariff and route transport. For example, a prize row with an
            // increased tariff shows the prize icon.
            if (canUseCrewType) {
                incImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.ic_auction));
            } else if (isPrize) {
                incImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.ic_tariff_prize));
            } else if (increasedTariff) {
                incImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.icon_tariff_increased));
            } else if (decreasedTariff) {
                incImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.icon_tariff_decreased));
            }  else if (islRouteAvailable) {
                incImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.ic_route_transport));
            } else {
                incImage.setImageDrawable(null);
            }

            // The same five flags drive visibility, so the badge is visible exactly when one of
            // the drawables above was set.
            boolean showIncIcon = canUseCrewType || increasedTariff || decreasedTariff || isPrize || islRouteAvailable;
            incImage.setVisibility(showIncIcon ? View.VISIBLE : View.INVISIBLE);


            // The combined label and icon exist only in layouts that contain combinedIncImage, and
            // they are cleared and hidden with GONE for types without combined orders.
            if (combinedIncImage != null) {
                if (crewType.isUseCombinedOrders()) {
                    if (combinedTypeName != null) {
                        combinedTypeName.setText(R.string.combined_crew_type_name);
                    }
                    combinedIncImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(CrewTypeAdapter.this), R.drawable.ic_combined));
                    combinedIncImage.setVisibility(View.VISIBLE);
                } else {
                    if (combinedTypeName != null) {
                        combinedTypeName.setText(null);
                    }
                    combinedIncImage.setImageDrawable(null);
                    combinedIncImage.setVisibility(View.GONE);
                }
            }

        }

        /**
         * When the view is already visible, it only animates on to full alpha, which also stops a
         * fade-out that runs, so a repeated bind does not restart the fade from 0.
         * Alpha is set to 0 before the view is made visible to avoid a one-frame flash.
         */
        private void fadeIn(@Nullable View view) {
            if (view == null) {
                return;
            }
            // ViewPropertyAnimator keeps its listener for later animations, so the hide listener
            // left by fadeOut is removed here. Otherwise the end of this fade-in would set the
            // view to GONE.
            view.animate().setListener(null);
            if (view.getVisibility() == View.VISIBLE) {
                view.animate().alpha(1.0f).setInterpolator(interpolator).setDuration(200).start();
                return;
            }
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
            // clearAnimation stops only a legacy Animation on the view. The fade itself is a
            // property animation started on the next lines.
            view.clearAnimation();
            view
                    .animate()
                    .alpha(1.0f)
                    .setInterpolator(interpolator)
                    .setDuration(200)
                    .start();
        }

        /**
         * Does nothing for null, INVISIBLE or GONE views. At the end of the fade, the hide
         * listener sets the view to GONE and restores full alpha.
         */
        private void fadeOut(@Nullable View view) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return;
            }
            view.clearAnimation();
            view
                    .animate()
                    .alpha(0.0f)
                    .setInterpolator(interpolator)
                    .setListener(createHideListener(view))
                    .setDuration(200)
                    .start();
        }

        /**
         * Starts a colour pulse on each placeholder's gradient background, then swaps the price
         * views and badge for the placeholders. INVISIBLE keeps the real views' space, so the row
         * does not change size. Each call adds three more animators to the list.
         */
        private void showPlaceholders() {
            animators.add(ViewAnimationUtils.startColorPulse(getContext(CrewTypeAdapter.this), ViewAnimationUtils.getGradientBackground(minPricePlaceholder), R.color.placeholder_color));
            animators.add(ViewAnimationUtils.startColorPulse(getContext(CrewTypeAdapter.this), ViewAnimationUtils.getGradientBackground(priceWithDiscountPlaceholder), R.color.placeholder_color));
            animators.add(ViewAnimationUtils.startColorPulse(getContext(CrewTypeAdapter.this), ViewAnimationUtils.getGradientBackground(crewImagePlaceholder), R.color.placeholder_color));

            minPricePlaceholder.setVisibility(View.VISIBLE);
            priceWithDiscountPlaceholder.setVisibility(View.VISIBLE);
            crewImagePlaceholder.setVisibility(View.VISIBLE);

            minPrice.setVisibility(View.INVISIBLE);
            priceWithDiscount.setVisibility(View.INVISIBLE);
            incImage.setVisibility(View.INVISIBLE);

            // Written through the adapter, so the flag belongs to the whole list, not to this row.
            setPlaceholdersShown(CrewTypeAdapter.this, true);
        }


        /**
         * A selected row records itself as the adapter's selectedCrewType and fades in the
         * selector that getViewToFade chooses. An unselected row fades out at most the first two
         * views that getViewsToAnimate returns. In a layout without combinedSelectorView that list
         * is empty, so nothing fades.
         */
        private void animateSelection(CrewType crewType) {
            if (isSelected(crewType)) {
                setSelectedCrewType(CrewTypeAdapter.this, crewType);
                fadeIn(getViewToFade(crewType));
            } else {
                List viewsToAnimate = getViewsToAnimate(crewType);
                if (!ArrayUtils.isListEmpty(viewsToAnimate)) {
                    if (viewsToAnimate.size() >= 2) {
                        fadeOut((View) viewsToAnimate.get(0));
                        fadeOut((View) viewsToAnimate.get(1));
                    } else if (viewsToAnimate.size() == 1) {
                        fadeOut((View) viewsToAnimate.get(0));
                    }
                }
            }
        }

        /**
         * Returns early when no pulse was started, so on a holder that never showed placeholders
         * the price views keep the visibility set earlier in the bind. Otherwise it cancels the
         * pulses and swaps the real views back in.
         */
        private void hidePlaceholders() {
            if (animators.isEmpty()) return;

            for (ValueAnimator animator : (List<ValueAnimator>) animators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
            animators.clear();

            minPricePlaceholder.setVisibility(View.GONE);
            priceWithDiscountPlaceholder.setVisibility(View.GONE);
            crewImagePlaceholder.setVisibility(View.GONE);

            minPrice.setVisibility(View.VISIBLE);
            priceWithDiscount.setVisibility(View.VISIBLE);
            incImage.setVisibility(View.VISIBLE);

            setPlaceholdersShown(CrewTypeAdapter.this, false);
        }

        /**
         * The flag is OR'd in, so calling this on every bind leaves it set once and never toggles
         * it.
         */
        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * A crew type inside a super group is first resolved to its super group, and that group is
         * then looked up in the adapter's items with contains. A null type is never in the list.
         */
        private boolean isSelectedInList(CrewType crewType) {
            if (crewType != null) {
                if (crewType.isInSuperGroup()) {
                    CrewType superGroup = CrewTypeManager.getInstance().getSuperGroup(crewType);
                    return isSelectedInList(superGroup);
                }
                return getItemsOf(CrewTypeAdapter.this) != null && getItemsOf(CrewTypeAdapter.this).contains(crewType);
            }
            return false;
        }


        /**
         * Fills minPrice, combinedMinPrice and the crossed-out price for one row. At the end it
         * shows or hides the placeholders depending on enabled, but each early return skips that
         * step. Which branch runs depends on the row's type, whether a destination is valid, the
         * edit and auction modes, and any discount.
         */
        private void bindPrices(CrewType crewType) {
            CrewType ct = crewType;
            // Bus types never show a price.
            if (crewType != null && crewType.isBusType()) {
                minPrice.setText(null);
                if (combinedMinPrice != null) combinedMinPrice.setText(null);
                setPriceWithDiscount(null);
                return;
            } else if (crewType != null && crewType.needToShowEstimate()) {
                // The super-type label is hidden by default. It shows the row's own name only for
                // a super-group row while a current crew type exists.
                if (superTypeName != null) {
                    superTypeName.setVisibility(View.GONE);
                }

                CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    if (crewType.isSuperGroup()) {
                        if (superTypeName != null) {
                            superTypeName.setVisibility(View.VISIBLE);
                            superTypeName.setText(crewType.getName());
                        }
                    }
                }

                var orderController = OrderController.getInstance();

                // Rows with this crew type id, and partner types, get empty prices and return
                // before any cost is read.
                if (crewType.getCrewTypeId() == -100) {
                    minPrice.setText(null);
                    if (combinedMinPrice != null) combinedMinPrice.setText(null);
                    setPriceWithDiscount(null);
                    return;
                } else if (crewType.isPartnerType()) {
                    minPrice.setText(null);
                    if (combinedMinPrice != null) combinedMinPrice.setText(null);
                    setPriceWithDiscount(null);
                    return;
                }


                final var paymentManager = PaymentManager.getInstance();
                var preliminaryInfo = orderController.getPreliminaryInfo();
                // This path runs with no preliminary info, offline, or with an active order. If
                // cost items are present they are copied, and the estimated and service costs are
                // refreshed.
                if (preliminaryInfo == null || !orderController.isOnlineMode() || orderController.hasActiveOrder()) {
                    if (preliminaryInfo != null && preliminaryInfo.getCostItem() != null) {
                        costItems.clear();
                        costItems.addAll(preliminaryInfo.getCostItem());
                        setEstimatedCost(CrewTypeAdapter.this, 0.0);
                        setServiceCost(CrewTypeAdapter.this, PaymentManager.getInstance().getAuctionCost());
                    }
                    // Types that are not flagged, and are either not allowed or outside auction
                    // mode, show getCrewTypeCost and return. The amount is plain when edits are
                    // allowed and uses minCostFormat otherwise. A cost of 0 clears the price. The
                    // other types continue below, and with null preliminary info they reach the
                    // branch that clears prices.
                    if (!orderController.isCrewTypeFlag(crewType)
                            && (!orderController.isCrewTypeAllowed(crewType) || !paymentManager.isAuction())) {
                        final double minCost = getCostOf(CrewTypeAdapter.this, crewType);
                        if (minCost > 0) {
                            if (orderController.isOrderEditAllowed()) {
                                minPrice.setText(paymentManager.formatPrice(minCost));
                            } else {
                                minPrice.setText(String.format(minCostFormat, paymentManager.formatPriceWithKey(minCost)));
                            }
                        } else {
                            minPrice.setText(null);
                            if (combinedMinPrice != null) combinedMinPrice.setText(null);
                        }
                        setPriceWithDiscount(null);
                        return;
                    }
                }

                // Copies the global estimate-is-final setting onto fake types before
                // isEstimateIsFinal is read further down.
                if (crewType instanceof FakeCrewType) {
                    ((FakeCrewType) crewType).setEstimateIsFinal(app.order2.OrderConfig.isEstimateFinal());
                }

                // Refreshes the shared cost items and both adapter costs on every bind that has
                // preliminary info, so the last bound row sets them.
                if (preliminaryInfo != null) {
                    costItems.clear();
                    if (preliminaryInfo.getCostItem() != null) {
                        costItems.addAll(preliminaryInfo.getCostItem());
                    }
                    setEstimatedCost(CrewTypeAdapter.this, 0.0);

                    setServiceCost(CrewTypeAdapter.this, PaymentManager.getInstance().getAuctionCost());

                    // A super-group row prices the selected concrete type, but only when that type
                    // needs an estimate and belongs to this group by name. Otherwise the price is
                    // cleared and the method returns; the second branch clears only minPrice. With
                    // no selected type, ct stays the super group itself.
                    if (crewType.isSuperGroup()) {
                        currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                        if (currentCrewType != null) {
                            if (currentCrewType.needToShowEstimate()) {
                                Translatable superGroup = CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
                                if (superGroup != null && crewType.getName().equals(superGroup.getName())) {
                                    ct = currentCrewType;
                                } else {
                                    minPrice.setText(null);
                                    if (combinedMinPrice != null) combinedMinPrice.setText(null);
                                    return;
                                }
                            } else {
                                minPrice.setText(null);
                                return;
                            }
                        }
                    }

                    // From here on every cost is read for ct, which may be the concrete type
                    // chosen above rather than the row's own type.
                    final double auctionCost = paymentManager.getAuctionCostForCrew(ct);
                    final boolean isAuctionOrder = paymentManager.isAuctionForCrew(ct) && isAuctionOrder(ct);
                    var costForCrewGroup = preliminaryInfo.getCostForCrewGroup(ct);

                    // The combined cost stays 0.0 for types without combined orders, and the
                    // combined views then show a formatted zero.
                    double combinedCost = 0.0;
                    if (ct.isUseCombinedOrders()) {
                        combinedCost = costForCrewGroup.getCombinedOrderCost();
                    }

                    // A leading "~" marks an approximate estimate. It is dropped when the estimate
                    // is final, the price is editable, an auction applies, or estimateValue is not
                    // positive; !(x > 0) also counts NaN as not positive. For example, an estimate
                    // of 250 with none of these conditions shows "~" before the formatted 250.
                    String prefix = "~";
                    // This branch runs when hasValidDestination passes and a preliminary estimate
                    // for the trip is available. The else branch further down handles the case
                    // without a valid destination.
                    if (canShowDestinationType(CrewTypeAdapter.this, ct)) {
                        double estimateValue;
                        if (orderController.canUseCrewType(ct) && paymentManager.isAuction()) {
                            estimateValue = orderController.getAuctionCost(costForCrewGroup.getCost(), ct);
                        } else {
                            estimateValue = costForCrewGroup.getCost();
                        }

                        if (ct.isEstimateIsFinal() || orderController.isPriceEditable(ct)
                                || (orderController.canUseCrewType(ct) && paymentManager.isAuction()) || !(estimateValue > 0)) {
                            prefix = "";
                        }
                        // When edits are not allowed, prices are formatted with formatPriceWithKey
                        // and a discount may be shown. For example, an estimate of 300 with a
                        // final price of 270 and canShowDiscount true shows the formatted 270 as
                        // the main price and 300 crossed out, both with the prefix.
                        if (!orderController.isOrderEditAllowed()) {
                            final double priceWithDiscount = Double.valueOf(
                                    paymentManager.getFinalPriceForCrewType(estimateValue, estimateValue));
                            if ((priceWithDiscount != estimateValue) && paymentManager.canShowDiscount()) {
                                final String estimateString = paymentManager.formatPriceWithKey(estimateValue);
                                final String priceWithDiscountString = paymentManager.formatPriceWithKey(priceWithDiscount);
                                minPrice.setText(String.format("%1$s%2$s", prefix, priceWithDiscountString));
                                setPriceWithDiscount(String.format("%1$s%2$s", prefix, estimateString));
                                if (combinedMinPrice != null) {
                                    final double combinedPriceWithDiscount = paymentManager.getFinalPriceForCrewType(combinedCost, combinedCost);
                                    final String combinedValueString = paymentManager.formatPriceWithKey(combinedCost);
                                    final String combinedDiscountString = paymentManager.formatPriceWithKey(combinedPriceWithDiscount);
                                    combinedMinPrice.setText(String.format("%1$s%2$s", prefix, combinedDiscountString));
                                    setCombinedPrice(String.format("%1$s%2$s", prefix, combinedValueString));
                                }
                            } else {
                                // With no discount shown, a positive auction cost replaces the
                                // estimate for auction orders.
                                if (isAuctionOrder && auctionCost > 0) {
                                    estimateValue = auctionCost;
                                }
                                final String estimateString = paymentManager.formatPriceWithKey(estimateValue);
                                minPrice.setText(String.format("%1$s%2$s", prefix, estimateString));
                                setPriceWithDiscount(null);

                                if (combinedMinPrice != null) {
                                    final String combinedValueString = paymentManager.formatPriceWithKey(combinedCost);
                                    combinedMinPrice.setText(String.format("%1$s%2$s", prefix, combinedValueString));
                                    setCombinedPrice(null);
                                }
                            }
                        } else {
                            // When edits are allowed, the plain formatPrice is used and no
                            // discount comparison is made.
                            final String estimateString = paymentManager.formatPrice(estimateValue);
                            minPrice.setText(String.format("%1$s%2$s", prefix, estimateString));

                            if (combinedMinPrice != null) {
                                final String combinedValueString = paymentManager.formatPrice(combinedCost);
                                combinedMinPrice.setText(String.format("%1$s%2$s", prefix, combinedValueString));
                            }
                        }
                    } else {
                        // The auction cost is applied when auction is enabled and this is the
                        // selected id, when the type is flagged, or when the type is usable or
                        // allowed while PaymentManager is in auction mode. In all other cases
                        // getCrewTypeCost is used as it is.
                        final int selectedCrewTypeId = getSelectedId(CrewTypeAdapter.this);
                        final double costOfType = getCostOf(CrewTypeAdapter.this, ct);
                        double cost;
                        if ((orderController.isAuctionEnabled() && (ct.getCrewTypeId().intValue() == selectedCrewTypeId))
                                || orderController.isCrewTypeFlag(ct)
                                || (orderController.canUseCrewType(ct) && paymentManager.isAuction())
                                || (orderController.isCrewTypeAllowed(ct) && paymentManager.isAuction())) {
                            cost = orderController.getAuctionCost(costOfType, ct);
                        } else {
                            cost = costOfType;
                        }

                        final boolean cardPaymentEnabled = OrderController.getInstance().isCardPaymentEnabled();
                        final boolean auctionOrder = ct.canUseAuctionOrders();
                        final boolean hasAddressesExt = OrderController.getInstance().hasSeveralAddresses();
                        final double preliminaryCost = costForCrewGroup.getCost();
                        // A price is shown when the cost is positive, when the preliminary cost is
                        // positive and the order has several addresses, or when auction applies to
                        // this crew type.
                        final boolean showCost = ( cost > 0 || (preliminaryCost > 0 && hasAddressesExt) || paymentManager.isAuctionForCrew(ct) || paymentManager.isAuctionForCrew(ct));

                        if (showCost) {
                            if (!orderController.isOrderEditAllowed()) {
                                // When there is no card payment and no auction order, or auction
                                // is enabled, or the type is flagged, editable or flagged types
                                // show a bare price and the rest use minCostFormat. Otherwise an
                                // auction order with a positive auction cost shows that cost, and
                                // the remaining cases show the preliminary cost (with card payment
                                // or several addresses) or the computed cost, in minCostFormat.
                                if (!(cardPaymentEnabled || auctionOrder) || orderController.isAuctionEnabled() || orderController.isCrewTypeFlag(ct)) {
                                    if (orderController.isPriceEditable(ct) || orderController.isCrewTypeFlag(ct)) {
                                        final String costString = paymentManager.formatPriceWithKey(cost);
                                        minPrice.setText(costString);

                                        if (combinedMinPrice != null) {
                                            final String combinedString = paymentManager.formatPriceWithKey(combinedCost);
                                            combinedMinPrice.setText(combinedString);
                                        }
                                    } else {
                                        final String costString = String.format(minCostFormat, paymentManager.formatPriceWithKey(cost));
                                        minPrice.setText(costString);

                                        if (combinedMinPrice != null) {
                                            final String combinedString = String.format(minCostFormat, paymentManager.formatPriceWithKey(combinedCost));
                                            combinedMinPrice.setText(combinedString);
                                        }
                                    }
                                } else {
                                    if (isAuctionOrder && (auctionCost > 0)) {
                                        final String priceString = paymentManager.formatPriceWithKey(auctionCost);
                                        minPrice.setText(priceString);

                                        if (combinedMinPrice != null) {
                                            final String combinedString = paymentManager.formatPriceWithKey(combinedCost);
                                            combinedMinPrice.setText(combinedString);
                                        }
                                    } else {
                                        final double price = (cardPaymentEnabled || hasAddressesExt) ? preliminaryCost : cost;
                                        final String priceString = String.format(minCostFormat, paymentManager.formatPriceWithKey(price));
                                        minPrice.setText(priceString);

                                        if (combinedMinPrice != null) {
                                            final String combinedString = String.format(minCostFormat, paymentManager.formatPriceWithKey(combinedCost));
                                            combinedMinPrice.setText(combinedString);
                                        }
                                    }
                                }
                            } else {
                                // When edits are allowed, the preliminary cost replaces the
                                // computed cost for orders with several addresses. The combined
                                // price gets the "~" prefix only when it is positive and not
                                // final.
                                final double price = hasAddressesExt ? preliminaryCost : cost;
                                final String priceString = paymentManager.formatPrice(price);
                                minPrice.setText(String.format(minCostFormat, priceString));

                                if (combinedMinPrice != null) {
                                    final String pref = ct.isEstimateIsFinal() || !(combinedCost > 0) ? "" : prefix;
                                    final String combinedString = paymentManager.formatPrice(combinedCost);
                                    combinedMinPrice.setText(String.format("%1$s%2$s", pref, combinedString));
                                }
                            }
                        } else if (!ct.isUseCombinedOrders() || combinedMinPrice == null) {
                            minPrice.setText(null);
                            if (combinedMinPrice != null) {
                                combinedMinPrice.setText(null);
                            }
                        } else {
                            // Only the combined price is filled here, and minPrice keeps whatever
                            // text it already had. The combined price uses minCostFormat when
                            // there is no valid destination, and the prefix form when there is
                            // one.
                            if (ct.isEstimateIsFinal() || !(combinedCost > 0)) {
                                prefix = "";
                            }
                            if (!canShowDestinationType(CrewTypeAdapter.this, ct)) {
                                if (orderController.isOrderEditAllowed()) {
                                    combinedMinPrice.setText(String.format(minCostFormat, paymentManager.formatPrice(combinedCost)));
                                } else {
                                    combinedMinPrice.setText(String.format(minCostFormat, paymentManager.formatPriceWithKey(combinedCost)));
                                }
                            } else {
                                if (orderController.isOrderEditAllowed()) {
                                    String formattedCost = paymentManager.formatPrice(combinedCost);
                                    combinedMinPrice.setText(String.format("%1$s%2$s", prefix, formattedCost));
                                } else {
                                    String formattedCost = paymentManager.formatPriceWithKey(combinedCost);
                                    combinedMinPrice.setText(String.format("%1$s%2$s", prefix, formattedCost));
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when preliminary info is null, so no price can be computed.
                    minPrice.setText(null);
                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }
                }

                // Prices of non-editable types with an increased or reduced tariff, or a prize
                // alone, use the accent colour. All other prices use the colour for the current
                // theme. When context is null the colour is left as it was.
                if (!orderController.isPriceEditable(ct) && getContext(CrewTypeAdapter.this) != null
                        && (isIncreasedTariff(ct) || isReducedTariff(ct) || isPrizeOnly(ct))) {
                    minPrice.setTextColor(ContextCompat.getColor(getContext(CrewTypeAdapter.this), R.color.accent));
                } else if (getContext(CrewTypeAdapter.this) != null) {
                    if (SystemUtils.isDarkThemeActive()) {
                        minPrice.setTextColor(ContextCompat.getColor(getContext(CrewTypeAdapter.this), R.color.black));
                    } else {
                        minPrice.setTextColor(ContextCompat.getColor(getContext(CrewTypeAdapter.this), R.color.vtm_info_text_color));
                    }
                }
            } else {
                minPrice.setText(null);
                if (combinedMinPrice != null) {
                    combinedMinPrice.setText(null);
                }
                setPriceWithDiscount(null);
            }

            // While the adapter is enabled, every row that gets this far shows pulsing
            // placeholders instead of its prices.
            if (isEnabledOf(CrewTypeAdapter.this)) {
                showPlaceholders();
            } else {
                hidePlaceholders();
            }
        }

        /**
         * When multi-address or payment is enabled, the icon comes from the row's group: bus rows
         * use image 12, a non-normal, non-bus row shows the current type's icon if the current
         * type is in its group, and otherwise the first group member's icon is used. An empty
         * group, or a null first member, falls back to the row's own icon after its bottom margin
         * is set. The outer else takes that fallback directly.
         */
        private void bindIcon(CrewType crewType) {
            if (crewType != null) {
                CrewType currentCrewType = getCurrentCrewType();
                if (OrderController.getInstance().isMultiAddressEnabled() || OrderController.getInstance().isPaymentEnabled()) {
                    List crewTypes = CrewTypeManager.getInstance().getGroupCrewTypes(crewType);
                    if (crewType.isBusType()) {
                        crewImage.setImageBitmap(CrewType.get3DImage(12));
                    } else if (currentCrewType != null && !(crewType.isNormalOrBusType()) && !crewTypes.isEmpty() && crewTypes.contains(currentCrewType)) {
                        crewImage.setImageBitmap(CrewType.get3DImage(currentCrewType.getCrewMapIconId()));
                    }  else if (!crewTypes.isEmpty() && crewTypes.get(0) != null) {
                        if (((CrewType)crewTypes.get(0)).isBusType()) {
                            crewImage.setImageBitmap(CrewType.get3DImage(12));
                        } else {
                            crewImage.setImageBitmap(CrewType.get3DImage(((CrewType) crewTypes.get(0)).getCrewMapIconId()));
                        }
                    } else {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) crewImage.getLayoutParams();
                        // Types for which isJaldaTo returns true get the small margin and all
                        // others get the crew-type icon margin. Both become 0 when context is
                        // null, and the float dimension is truncated to int.
                        marginLayoutParams.bottomMargin = (int) (crewType.isJaldaTo() ? (getContext(CrewTypeAdapter.this) != null ? getContext(CrewTypeAdapter.this).getResources().getDimension(R.dimen.small_margin) : 0.0F) : getContext(CrewTypeAdapter.this) != null ? getContext(CrewTypeAdapter.this).getResources().getDimension(R.dimen.crew_type_icon_margin) : 0.0F);
                        crewImage.setLayoutParams(marginLayoutParams);
                        if (OrderController.getInstance().isPaymentEnabled()) {
                            if (crewType.isBusType()) {
                                crewImage.setImageBitmap(CrewType.get3DImage(12));
                            } else {
                                crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                            }
                        } else {
                            crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                        }
                    }
                } else {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) crewImage.getLayoutParams();
                    marginLayoutParams.bottomMargin = (int) (crewType.isJaldaTo() ? (getContext(CrewTypeAdapter.this) != null ? getContext(CrewTypeAdapter.this).getResources().getDimension(R.dimen.small_margin) : 0.0F) : getContext(CrewTypeAdapter.this) != null ? getContext(CrewTypeAdapter.this).getResources().getDimension(R.dimen.crew_type_icon_margin) : 0.0F);
                    crewImage.setLayoutParams(marginLayoutParams);
                    // Only with payment enabled do bus types use image 12 on this path. Without it
                    // they use their own map icon id like every other type.
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        if (crewType.isBusType()) {
                            crewImage.setImageBitmap(CrewType.get3DImage(12));
                        } else {
                            crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                        }
                    } else {
                        crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                    }
                }
            }
        }

        /**
         * A cancelled fade-out does nothing, and the view stays where it stopped. A fade-out that
         * ends sets the view to GONE and restores alpha 1.
         */
        private Animator.AnimatorListener createHideListener(View viewToFade) {
            return new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    viewToFade.setVisibility(View.GONE);
                    viewToFade.setAlpha(1.0f);
                }
            };
        }

        /**
         * Only NORMAL and SUPER_GROUP types with preliminary info can be increased. A super-group
         * row checks the current concrete type's tariff, and only when that type's super group
         * equals the row. Without a current type it falls through to the row's own check, where an
         * auction-usable type returns false because the auction badge replaces this one.
         */
        private boolean isIncreasedTariff(final CrewType crewType) {
            if (crewType == null) return false;

            final CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
            if (((properties != CrewType.CrewGroupProperties.NORMAL) && (properties != CrewType.CrewGroupProperties.SUPER_GROUP))) return false;

            var preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) return false;

            if (crewType.isSuperGroup()) {
                final CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    final CrewType.CrewGroupProperties ctProperties = currentCrewType.getCrewGroupProperties();
                    if ((ctProperties != CrewType.CrewGroupProperties.NORMAL) && (ctProperties != CrewType.CrewGroupProperties.SUPER_GROUP)) return false;

                    Translatable superGroup = CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
                    if (superGroup != null) {
                        var costForCrewGroup = preliminaryInfo.getCostForCrewGroup(currentCrewType);
                        return superGroup.equals(crewType) && (costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
                    }
                    return false;
                }
            }

            final boolean canUseCrewType = OrderController.getInstance().canUseCrewType(crewType);
            if (canUseCrewType) return false;

            final var costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType);
            return costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Same rules as isIncreasedTariff, but it checks for the REDUCED tariff kind.
         */
        private boolean isReducedTariff(final CrewType crewType) {
            if (crewType == null) return false;

            final CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
            if (((properties != CrewType.CrewGroupProperties.NORMAL) && (properties != CrewType.CrewGroupProperties.SUPER_GROUP))) return false;

            var preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) return false;

            if (crewType.isSuperGroup()) {
                final CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    final CrewType.CrewGroupProperties ctProperties = currentCrewType.getCrewGroupProperties();
                    if ((ctProperties != CrewType.CrewGroupProperties.NORMAL) && (ctProperties != CrewType.CrewGroupProperties.SUPER_GROUP)) return false;

                    Translatable superGroup = CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
                    if (superGroup != null) {
                        var costForCrewGroup = preliminaryInfo.getCostForCrewGroup(currentCrewType);
                        return superGroup.equals(crewType) && (costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
                    }
                    return false;
                }
            }

            final boolean canUseCrewType = OrderController.getInstance().canUseCrewType(crewType);
            if (canUseCrewType) return false;

            final var costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType);
            return costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Prize is one flag on the whole preliminary info, not on each crew group, so every
         * eligible row reports the same value. Bus rows are excluded. A super-group row is a prize
         * only while the current type belongs to it and is not a bus, delivery, partner or
         * frame-partner type.
         */
        private boolean isPrize(final CrewType crewType) {
            if (crewType == null) return false;

            final CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
            if (((properties != CrewType.CrewGroupProperties.NORMAL) && (properties != CrewType.CrewGroupProperties.SUPER_GROUP))) return false;
            if (crewType.isBusType()) return false;

            var preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

            if (crewType.isSuperGroup()) {
                final CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    final CrewType.CrewGroupProperties ctProperties = currentCrewType.getCrewGroupProperties();
                    if (ctProperties == CrewType.CrewGroupProperties.BUSES || ctProperties == CrewType.CrewGroupProperties.DELIVERY || ctProperties == CrewType.CrewGroupProperties.PARTNER || ctProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) return false;

                    Translatable superGroup = CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
                    if (superGroup != null) {
                        return superGroup.equals(crewType) && (preliminaryInfo != null) && preliminaryInfo.isPrize();
                    }
                    return false;
                }
            }

            if (preliminaryInfo == null) return false;
            return preliminaryInfo.isPrize();
        }

        /**
         * True only for a prize without an increased or reduced tariff. It is used only to choose
         * the accent colour for the price.
         */
        private boolean isPrizeOnly(final CrewType crewType) {
            return isPrize(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        /**
         * Click listeners are set before the null check, so even a row without data reacts to taps
         * through its adapter position. The order matters: animateSelection stores the selected
         * row in the adapter after the prices are bound, and applyAlpha then dims rows by the same
         * isSelected test.
         */
        void bind(CrewType crewType) {
            setupClickListeners();
            if (crewType == null) return;

            bindMainInfo(crewType);
            bindPrices(crewType);
            animateSelection(crewType);
            applyAlpha(crewType);
        }

        /**
         * Unselected rows fade to 0.35 alpha. The crossed-out main price is not dimmed, but its
         * combined counterpart is.
         */
        private void applyAlpha(CrewType crewType) {
            final float alpha = isSelected(crewType) ? 1.0f : 0.35f;
            crewImage.setAlpha((float) alpha);
            incImage.setAlpha((float) alpha);
            typeName.setAlpha((float) alpha);
            minPrice.setAlpha((float) alpha);
            borderView.setAlpha((float) alpha);
            if (combinedIncImage != null) {
                combinedIncImage.setAlpha(alpha);
            }
            if (combinedTypeName != null) {
                combinedTypeName.setAlpha(alpha);
            }
            if (combinedMinPrice != null) {
                combinedMinPrice.setAlpha(alpha);
            }
            if (combinedPriceWithDiscount != null) {
                combinedPriceWithDiscount.setAlpha(alpha);
            }
            if (combinedBorderView != null) {
                combinedBorderView.setAlpha(alpha);
            }
        }

        /**
         * Has a side effect. When the current type is not in the list, the first item becomes the
         * current type, and it is written into CrewTypeManager when route availability matches its
         * fake flag (route available and fake, or no route and not fake). bind calls this several
         * times, so the write can repeat. A super-group row matches the current type's super group
         * by name, or by equality when there is no super group. Other rows match by crew type id.
         */
        private boolean isSelected(final CrewType crewType) {
            CrewType currentCrewType = getCurrentCrewType();
            if (!isSelectedInList(currentCrewType)) {
                CrewType firstCrewType = getFirstCrewType();
                if (firstCrewType != null) {
                    if ((RouteRepository.getInstance().isAvailable() && firstCrewType.isFake()) || (!RouteRepository.getInstance().isAvailable() && !firstCrewType.isFake())) {
                        CrewTypeManager.getInstance().setSelectedCrewType(firstCrewType);
                    }
                    currentCrewType = firstCrewType;
                }
            }

            if (crewType.isSuperGroup()) {
                Translatable superGroup = CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
                return superGroup != null && crewType.getName().equals(superGroup.getName()) || (superGroup == null && currentCrewType != null && currentCrewType.equals(crewType));
            }

            return (currentCrewType != null && crewType.getCrewTypeId().equals(currentCrewType.getCrewTypeId()));
        }

        /**
         * Returns null for a null or empty list, so isSelected keeps the current type unchanged.
         */
        private CrewType getFirstCrewType() {
            if (getItemsOf(CrewTypeAdapter.this) != null && !getItemsOf(CrewTypeAdapter.this).isEmpty()) {
                return (CrewType) getItemsOf(CrewTypeAdapter.this).get(0);
            }
            return null;
        }

        /**
         * Listeners are set again on each bind. The lambdas read the adapter position only when
         * clicked, so a tap uses the row's position at that moment.
         */
        private void setupClickListeners() {
            clickable.setOnClickListener(v -> onItemClick(v));
            if (combinedClickable != null) {
                combinedClickable.setOnClickListener(v -> onCombinedClick(v));
            }
        }
        private void onItemClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) for a holder that is being removed, and
            // the bounds check also rejects positions beyond a list that was replaced. Such taps
            // are ignored.
            final int pos = getAdapterPosition();
            if (pos >= 0 && pos < getItemsOf(CrewTypeAdapter.this).size()) {
                selectCrewType((CrewType) getItemsOf(CrewTypeAdapter.this).get(pos), false);
            }
        }

        private void onCombinedClick(View v) {
            // Same position guard as onItemClick. The only difference is that the tap selects the
            // combined mode.
            final int pos = getAdapterPosition();
            if (pos >= 0 && pos < getItemsOf(CrewTypeAdapter.this).size()) {
                selectCrewType((CrewType) getItemsOf(CrewTypeAdapter.this).get(pos), true);
            }
        }

        /**
         * Returns null when there is no current crew type; otherwise it returns CrewTypeManager's
         * super group for that type.
         */
        private Translatable getCurrentSuperGroup() {
            final CrewType currentCrewType = getCurrentCrewType();
            if (currentCrewType != null) {
                return CrewTypeManager.getInstance().getSuperGroup(currentCrewType);
            }
            return null;
        }

        /**
         * For an unselected row, both selectors are returned, but only when the layout has a
         * combined selector; otherwise the list stays empty. For a selected row, the selector that
         * is not in use is returned.
         */
        private List getViewsToAnimate(CrewType crewType) {
            List resultList = new ArrayList();
            if (isSelected(crewType)) {
                if (isCombinedSelected(crewType)) {
                    resultList.add(selectorView);
                } else {
                    resultList.add(combinedSelectorView);
                }
            } else {
                if (combinedSelectorView != null) {
                    resultList.add(selectorView);
                    resultList.add(combinedSelectorView);
                }
            }

            return resultList;
        }

        /**
         * A null result makes fadeIn return, so unselected rows never fade anything in.
         */
        private View getViewToFade(CrewType crewType) {
            if (isSelected(crewType)) {
                if (isCombinedSelected(crewType)) {
                    return combinedSelectorView;
                } else {
                    return selectorView;
                }
            } else {
                return null;
            }
        }

        /**
         * All of these must hold: the row is selected, it supports combined orders,
         * CrewTypeManager's combined flag is set, and the layout has a combined selector. In the
         * ordinal layout this is therefore always false, and the plain selector is used.
         */
        private boolean isCombinedSelected(CrewType crewType) {
            return isSelected(crewType) && crewType != null && crewType.isUseCombinedOrders() && CrewTypeManager.getInstance().isCombinedSelected() && combinedSelectorView != null;
        }

        /**
         * Both the crew type and the current client must allow auction orders; a null client or
         * type gives false.
         */
        private boolean isAuctionOrder(CrewType crewType) {
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            return currentClient != null && crewType != null && crewType.canUseAuctionOrders() && currentClient.canUseAuctionOrders();
        }


        /**
         * The paint flags are built from priceWithDiscount's flags, which strikeThroughPrice has
         * already set. The strike bit is then added for visible text or removed for hidden text.
         */
        private void setCombinedPrice(String combinedText) {
            if (combinedPriceWithDiscount != null) {
                if (combinedText != null && !combinedText.isEmpty()) {
                    combinedPriceWithDiscount.setText(combinedText);
                    combinedPriceWithDiscount.setVisibility(View.VISIBLE);
                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    combinedPriceWithDiscount.setText(null);
                    combinedPriceWithDiscount.setVisibility(View.INVISIBLE);
                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is taken from the first parent only while none was set through setContext,
        // so later parents do not replace it.
        if (context == null) {
            context = parent.getContext();
        }
        // The ordinal layout is the default. The two combined view codes replace it with their own
        // layouts.
        var resId = R.layout.list_item_crew_type_new;
        switch (ViewType.fromCode(viewType)) {
            case COMBINED_SELECTED: {
                resId = R.layout.list_item_crew_type_combined_selected;
                break;
            }
            case COMBINED_UNSELECTED: {
                resId = R.layout.list_item_crew_type_combined_unselected;
                break;
            }
        }
        return new CrewTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(resId, parent, false));
    }

    public void setContext(Context con) {
        context = con;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in getItemCount and
     * in binds. Null becomes a new empty list.
     */
    public void setItems(List items) {
        this.items = (null != items) ? items : new ArrayList();
    }

    /**
     * Takes effect only on later binds, where it decides between placeholders and prices and
     * blocks hasValidDestination.
     */
    public void setEnabled(boolean en) {
        enabled = en;
    }

    public void setListener(Listener list) {
        listener = list;
    }

    public void setCombinedOrdersAvailable(boolean combinedOrdersAvailable) {
        this.combinedOrdersAvailable = combinedOrdersAvailable;
    }

    /**
     * The manager's combined flag is updated first, and only on a type with combined orders can it
     * be true. Re-tapping the adapter's selected normal, bus or delivery type in the same mode
     * calls onCrewTypeChanged and clears the adapter's selection, but only when a listener is set.
     * A different type, a super group, or a mode switch becomes the new selection and notifies the
     * listener. For example, tapping a selected partner type again in the same mode changes
     * nothing else.
     */
    public void selectCrewType(CrewType newSelectedCrewType, boolean isCombined) {
        if (newSelectedCrewType != null) {
            CrewTypeManager.getInstance().setCombinedSelected(isCombined && newSelectedCrewType.isUseCombinedOrders());

            if (selectedCrewType != null && selectedCrewType.getCrewTypeId().equals(newSelectedCrewType.getCrewTypeId())
                    && (newSelectedCrewType.isNormalOrBusType() || newSelectedCrewType.isDeliveryType()) && this.isCombined == isCombined) {
                if (listener != null) {
                    listener.onCrewTypeChanged(newSelectedCrewType);
                    selectedCrewType = null;
                    this.isCombined = isCombined;
                }
            } else {
                // With no selection yet, any type is accepted. Otherwise a type is accepted when
                // it differs by equals, is a super group, or is the same type in the other
                // combined mode.
                if (selectedCrewType == null || (!(selectedCrewType.equals(newSelectedCrewType))
                        || newSelectedCrewType.isSuperGroup())
                        || (selectedCrewType.equals(newSelectedCrewType) && this.isCombined != isCombined)) {
                    selectedCrewType = newSelectedCrewType;

                    this.isCombined = isCombined;
                    if (listener != null) {
                        listener.onSelectionCleared();
                        listener.onCrewTypeSelected(newSelectedCrewType);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A combined layout is used only when the current client uses combined orders and the item
        // supports them. It is the selected variant when the item's id equals CrewTypeManager's
        // selected id and the combined flag is set. This reads the manager directly, not
        // getCurrentCrewType, so route and destination modes do not affect the layout.
        var result = ViewType.ORDINAL;
        if (!ArrayUtils.isListEmpty(items)) {
            final var selectedCrew = CrewTypeManager.getInstance().getSelectedCrewType();
            final boolean isSelectedCombined = CrewTypeManager.getInstance().isCombinedSelected();
            var item = (CrewType) items.get(position);
            if (canUseCombinedOrders()) {
                if (item != null && item.isUseCombinedOrders()) {
                    result = ((selectedCrew != null)
                            && (item.getCrewTypeId().equals(selectedCrew.getCrewTypeId()))
                            && isSelectedCombined) ? ViewType.COMBINED_SELECTED : ViewType.COMBINED_UNSELECTED;
                }
            }
        }
        return result.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CrewTypeViewHolder) holder, position);
    }

    public void bindItem(CrewTypeViewHolder holder, int position) {
        // The holder is kept out of the recycle pool, so its pulse animators and fade state are
        // never reused for another row.
        holder.setIsRecyclable(false);
        holder.bind((CrewType) items.get(position));
    }

    public double getServiceCost() {
        return serviceCost;
    }

    public List getItems() {
        return items;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    /**
     * Builds a new fake BUSES crew type from the route's id, cast to int, and from its name. A
     * null route gives a new FakeCrewType.
     */
    public CrewType createCrewTypeFromRoute(Route route) {
        if (route != null) {
            final CrewType crewTypeFromRoute = new CrewType();
            crewTypeFromRoute.setCrewTypeId((int) route.getId());
            crewTypeFromRoute.setName(route.getName());
            crewTypeFromRoute.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
            crewTypeFromRoute.setFake(true);
            return crewTypeFromRoute;
        }
        return new FakeCrewType();
    }

    /**
     * In route mode, the selected route becomes a fake crew type, and without a selected route the
     * manager's selection is used. Outside route mode with destinations, the client's crew type is
     * returned as it is, even when null. In every other case the manager's selection is used.
     */
    public CrewType getCurrentCrewType() {
        if (RouteRepository.getInstance().isAvailable()) {
            final Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
            if (selectedRoute != null) {
                return createCrewTypeFromRoute(selectedRoute);
            }
        } else {
            if (JaldaToRepository.getInstance().isUseDestinations()) {
                ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                return CrewTypeManager.getInstance().getCrewTypeForClient(currentClient);
            }
        }

        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /**
     * Returns 0 when there is no current crew type.
     */
    private int getSelectedCrewTypeId() {
        final CrewType selectedCrewType = getCurrentCrewType();
        if (selectedCrewType != null) {
            return selectedCrewType.getCrewTypeId();
        }
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCombinedOrdersAvailable() {
        return combinedOrdersAvailable;
    }

    public boolean arePlaceholdersShown() {
        return placeholdersShown;
    }

    /**
     * Used only to decide whether the combined layouts may appear, not whether a tap selects the
     * combined mode.
     */
    private boolean canUseCombinedOrders() {
        var client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.isUseCombinedOrders();
    }

    private boolean isAuctionAvailable(final CrewType crewType) {
        final var client = ClientInfoRepository.getInstance().getCurrentClient();
        return crewType != null && crewType.canUseAuctionOrders() && client != null && client.canUseAuctionOrders();
    }

    /**
     * A valid destination needs a token, online mode, departure allowed, and a type that is
     * neither partner nor delivery. An active order counts only outside auction, and the adapter
     * must not be enabled. For example, in auction mode with no destination and the adapter
     * disabled, the substituted address lets this return true.
     */
    private boolean hasValidDestination(CrewType crewType) {
        if (!AuthProvider.getInstance().hasToken()) return false;
        OrderController orderController = OrderController.getInstance();
        if (!orderController.isOnlineMode()) return false;
        if (!orderController.isDepartureAllowed()) return false;
        if (crewType.isPartnerType() || crewType.isDeliveryType()) return false;

        final boolean isAuction = PaymentManager.getInstance().isAuction() || OrderController.getInstance().isAuctionEnabled();
        final boolean isOrderLoaded = !isAuction && orderController.hasActiveOrder();

        AddressBeforeCreating destinationAddress = orderController.getUncreatedOrder().getDestinationAddress();
        if (isAuction && destinationAddress == null) {
            // in auction mode a missing destination still counts as filled
            AddressBeforeCreating emptyAddress = new AddressBeforeCreating();
            emptyAddress.setTitle("not empty");
            destinationAddress = emptyAddress;
        }
        return destinationAddress != null && !destinationAddress.isEmptyTitle() && !isOrderLoaded && !enabled;
    }

    /**
     * These static helpers give the view holder access to the adapter's fields and methods through
     * an explicit instance. Each one only reads, writes or forwards.
     */
    private static Context getContext(CrewTypeAdapter crewTypeAdapter) {
        return crewTypeAdapter.context;
    }

    private static List getItemsOf(CrewTypeAdapter crewTypeAdapter) {
        return crewTypeAdapter.items;
    }

    private static boolean isEnabledOf(CrewTypeAdapter crewTypeAdapter) {
        return crewTypeAdapter.enabled;
    }

    private static void setServiceCost(CrewTypeAdapter crewTypeAdapter, double serviceCost) {
        crewTypeAdapter.serviceCost = serviceCost;
    }

    private static void setEstimatedCost(CrewTypeAdapter crewTypeAdapter, double estimatedCost) {
        crewTypeAdapter.estimatedCost = estimatedCost;
    }

    private static void setPlaceholdersShown(CrewTypeAdapter crewTypeAdapter, boolean placeholdersShown) {
        crewTypeAdapter.placeholdersShown = placeholdersShown;
    }

    private static void setSelectedCrewType(CrewTypeAdapter crewTypeAdapter, CrewType crewType) {
        crewTypeAdapter.selectedCrewType = crewType;
    }

    private static boolean canShowDestinationType (CrewTypeAdapter crewTypeAdapter, CrewType crewType) {
        return crewTypeAdapter.hasValidDestination(crewType);
    }

    private static double getCostOf(CrewTypeAdapter crewTypeAdapter, CrewType crewType) {
        return crewTypeAdapter.getCrewTypeCost(crewType);
    }

    private static int getSelectedId(CrewTypeAdapter crewTypeAdapter) {
        return crewTypeAdapter.getSelectedCrewTypeId();
    }

    /**
     * With card payment, or auction available for the type and client, the cost is the preliminary
     * cost for the crew group, or 0 when there is no preliminary info. Otherwise it is the type's
     * own minimum cost. Negative results are clamped to 0, so a minimum cost of -5 returns 0.0,
     * and a null type also gives 0.0.
     */
    private double getCrewTypeCost(final CrewType crewType) {
        if (crewType != null) {
            double cost = 0.0;
            if (OrderController.getInstance().isCardPaymentEnabled() || isAuctionAvailable(crewType)) {
                final OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    cost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
                }
            } else {
                cost = crewType.getMinCost();
            }

            cost = Math.max(cost, 0);
            return cost;
        } else {
            return 0.0;
        }
    }
}
