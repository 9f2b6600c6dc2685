/*
 * Shows crew types (tariff groups) as rows of a RecyclerView, each with a name, an image, a
 * plain-text or HTML description, a price and an optional tariff icon. setCrewTypes stores the
 * list and onBindViewHolder hands each item to CrewViewHolder.bind, which fills the row in a fixed
 * order. The price text is built from the order, payment, crew-type and destination singletons, so
 * a row only reflects their state as of its last bind. selectedPosition is shared between the
 * adapter and every holder: binding the selected item sets it, and the HTML description's touch
 * and link handling compare each row's tagged position against it.
 */
package app.chat;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLogger;
import app.util3.DisplayUtils;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.UrlLauncher;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderController;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

import com.bumptech.glide.request.target.Target;

import crewtypes.CrewTypeManager;

import settings2.JaldaToRepository;

import com.bumptech.glide.load.engine.GlideException;

public class CrewListAdapter
	extends BaseListAdapter<CrewListAdapter.CrewViewHolder>
{
	/**
	 * Computed once when the class loads, so a later change in screen width is not picked up. For
	 * a 1080 px wide screen the image is requested at 432 by 216 px.
	 */
	private static final int imageWidth = (int) (0.4 * DisplayUtils.getScreenWidth());
	private static final int imageHeight = (int) (0.5 * imageWidth);
	private final Context context;
	private final boolean allowDeselection = false;
	private final boolean allowSelection = true;
	/**
	 * Stays -1 until a row whose item matches the manager's selected crew type is bound.
	 */
	private int selectedPosition = -1;
	/**
	 * Raw list that each bind casts to CrewType; a null list counts as zero items.
	 */
	private List crewTypes;
	private ItemSelectedListener itemSelectedListener;

	public CrewListAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * With card payment enabled the price comes from the preliminary cost calculation for this
	 * group, otherwise from the type's own minimum cost. A missing crew type or preliminary info
	 * gives 0, and a negative cost is clamped, so -5 becomes 0.
	 */
	private double getBaseCost(CrewType crewType) {
		if (crewType == null) return 0d;

		double baseCost;
		if (OrderController.getInstance().isCardPaymentEnabled()) {
			OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
			if (preliminaryInfo == null) return 0d;
			baseCost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
		} else {
			baseCost = crewType.getMinCost();
		}
		return Math.max(baseCost, 0d);
	}

	/**
	 * Returns baseCost unchanged unless one of the four order-controller checks passes. In that
	 * case the result is getAuctionCost applied to getBaseCost(crewType), not to the passed value.
	 */
	private double getDisplayedCost(CrewType crewType, double baseCost) {
		OrderController orderManager = OrderController.getInstance();
		CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
		int selectedCrewTypeId = crewTypeManager.getSelectedCrewTypeId();
		double distance = baseCost;
		// The auction check only counts for the type that is currently selected in the crew-type
		// manager.
		boolean auctionForSelectedType = orderManager.isAuctionEnabled() && crewType.getCrewTypeId().intValue() == selectedCrewTypeId;
		if (auctionForSelectedType || orderManager.isCrewTypeFlag(crewType) || orderManager.canUseCrewType(crewType) || orderManager.isCrewTypeAllowed(crewType)) {
			distance = orderManager.getAuctionCost(getBaseCost(crewType), crewType);
		}
		return distance;
	}

	private boolean hasHtmlTariffInfo(CrewType crewType) {
		return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
	}

	public void bindItem(CrewViewHolder holder, int position) {
		holder.bind((CrewType) crewTypes.get(position), position);
	}

	@Override
	public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CrewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew, parent, false));
	}

	/**
	 * The adapter keeps the given list itself and redraws every row.
	 */
	public void setCrewTypes(List crewTypes) {
		this.crewTypes = crewTypes;
		notifyDataSetChanged();
	}

	public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	@Override
	public int getItemCount() {
		List crewTypes = this.crewTypes;
		if (crewTypes != null) {
			return crewTypes.size();
		}
		return 0;
	}

	@Override
	public void onBindViewHolder(CrewViewHolder holder, int position) {
		bindItem(holder, position);
	}

	/**
	 * Receives the adapter position of the selected row once its HTML description finishes
	 * loading.
	 */
	public interface ItemSelectedListener {
		void onItemSelected(int position);
	}

	public class CrewViewHolder
		extends RecyclerView.ViewHolder
	{
		private final View rootView;
		private final ImageView imageView;
		private final ProgressBar imageLoadProgress;
		private final TextView nameView;
		private final TextView costView;
		private final TextView finalCostView;
		private final TextView descriptionView;
		private final WebView htmlDescriptionView;
		private final ImageView incImageView;

		public CrewViewHolder(View itemView) {
			super(itemView);
			this.rootView = itemView;
			nameView = itemView.findViewById(R.id.crew_group_name);
			costView = itemView.findViewById(R.id.crew_group_cost);
			finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
			imageLoadProgress = itemView.findViewById(R.id.image_load_wait_bar);
			imageView = itemView.findViewById(R.id.crew_group_image);
			descriptionView = itemView.findViewById(R.id.crew_group_desc);
			htmlDescriptionView = itemView.findViewById(R.id.crew_group_html_desc);
			incImageView = itemView.findViewById(R.id.inc_image_view);
		}

		/**
		 * The listener runs once after the next layout pass and removes itself first, because
		 * setText and setLines below cause another layout. Setting the line count explicitly also
		 * replaces any count left over from the item this recycled holder showed before.
		 */
		private void setupDescriptionLines() {
			descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int lineCount = descriptionView.getLineCount();
					// Descriptions longer than 200 lines are cut and end with an ellipsis.
					if (lineCount > 200) {
						int lineEnd = descriptionView.getLayout().getLineEnd(199);
						String newText = descriptionView.getText().subSequence(0, lineEnd - 200) + "...";
						descriptionView.setText(newText);
						descriptionView.setLines(200);
						return;
					}
					descriptionView.setLines(lineCount);
				}
			});
		}

		/**
		 * A row is drawn at full opacity only when the selected type matches both its id and its
		 * name; all other rows are dimmed to half. Price binding runs after this and may override
		 * the final-cost alpha.
		 */
		private void updateSelectionAlpha(CrewType crewType) {
			CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
			float alpha;
			CrewType selectedCrewType = crewTypeManager.getSelectedCrewType();
			if (selectedCrewType != null && crewType != null && selectedCrewType.getCrewTypeId().equals(crewType.getCrewTypeId()) && selectedCrewType.getName().equals(crewType.getName())) {
				alpha = 1f;
			} else {
				alpha = 0.5f;
			}
			nameView.setAlpha(alpha);
			finalCostView.setAlpha(alpha);
			imageView.setAlpha(alpha);
			descriptionView.setAlpha(alpha);
			costView.setAlpha(alpha);
			incImageView.setAlpha(alpha);
		}

		/**
		 * Reattaches a view below another through a cloned ConstraintSet; 3 and 4 are the
		 * ConstraintSet TOP and BOTTOM sides. It does nothing if the row root is not a
		 * ConstraintLayout.
		 */
		private void adjustConstraints(int topViewId, int bottomViewId) {
			if (rootView instanceof ConstraintLayout) {
				ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
				androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
				set.clone(constraintLayout);
				set.connect(bottomViewId, 3, topViewId, 4);
				set.applyTo(constraintLayout);
			}
		}

		/**
		 * The listener is only attached when the type has HTML tariff text.
		 */
		private void setupWebTouch(CrewType crewType) {
			if (hasHtmlTariffInfo(crewType)) {
				htmlDescriptionView.setOnTouchListener((v, event) -> onWebTouch(v, event));
			}
		}

		/**
		 * True only in online mode, outside the destination-based mode, with a titled departure
		 * address, without an active order and for a non-bus type. When departure is allowed, a
		 * titled destination is also required: an online order with a departure but an empty
		 * destination returns false.
		 */
		private boolean shouldShowEstimate(CrewType crewType) {
			OrderController orderManager = OrderController.getInstance();
			UncreatedOrder uncreatedOrder = orderManager.getUncreatedOrder();
			AddressBeforeCreating departureAddress = orderManager.getDepartureAddressFromState();
			AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
			boolean departureAllowed = OrderController.getInstance().isDepartureAllowed();
			boolean isDepartureMissing = departureAddress == null || departureAddress.isEmptyTitle();
			boolean isDestinationRequiredButMissing = departureAllowed && (destinationAddress == null || destinationAddress.isEmptyTitle());
			boolean useDestinations = JaldaToRepository.getInstance().isUseDestinations();
			boolean isBusCrew = crewType != null && crewType.isBusType();
			return orderManager.isOnlineMode() && !useDestinations && !isDepartureMissing && !isDestinationRequiredButMissing && !isBusCrew && !orderManager.hasActiveOrder();
		}

		private WebViewClient createWebViewClient() {
			return new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Fires only for the row whose tagged position is the selected one, after its
					// page has loaded.
					if (itemSelectedListener != null && getTagPosition() == selectedPosition) {
						itemSelectedListener.onItemSelected(selectedPosition);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					int tagPosition = getTagPosition();
					// In a row that is not selected, a link tap selects the row through its click
					// instead of following the link.
					if (tagPosition == -1 || tagPosition != selectedPosition) {
						rootView.performClick();
						return true;
					}
					if (url != null && !url.isEmpty()) {
						AppLogger logger = AppLogger.getInstance();
						// The prefix checks run in order; "mailto" has no colon, so any URL
						// starting with those letters goes to the mail handler.
						if (url.startsWith("tel:")) {
							UrlLauncher.openTel(context, url);
						} else if (url.startsWith("mailto")) {
							UrlLauncher.sendMail(context, url);
						} else if (url.startsWith("callto:")) {
							UrlLauncher.openCallto(context, url, logger);
						} else if (url.startsWith("intent") || url.startsWith("market")) {
							UrlLauncher.openIntentUri(context, url, logger);
						} else if (url.startsWith("http")) {
							UrlLauncher.openHttpLink(context, url, logger);
						}
						// Any non-empty URL is consumed, even one with an unmatched scheme, so the
						// web view itself never navigates. An empty or null URL returns false and
						// is left to the web view.
						return true;
					}
					return false;
				}
			};
		}

		private void setupWebView(CrewType crewType) {
			htmlDescriptionView.getSettings().setJavaScriptEnabled(true);
			htmlDescriptionView.getSettings().setDomStorageEnabled(true);
			htmlDescriptionView.getSettings().setBuiltInZoomControls(true);
			htmlDescriptionView.getSettings().setDisplayZoomControls(false);
			htmlDescriptionView.getSettings().setUseWideViewPort(true);
			htmlDescriptionView.getSettings().setCacheMode(1);
			// A scale of 0 leaves the initial zoom to the web view's default behaviour.
			htmlDescriptionView.setInitialScale(0);
			htmlDescriptionView.setWebChromeClient(new WebChromeClient());
			htmlDescriptionView.setWebViewClient(createWebViewClient());
			String htmlTariffInfo = crewType != null ? crewType.getHtmlTariffInfo() : "";
			// The HTML is loaded with no base URL, so relative links do not resolve.
			htmlDescriptionView.loadDataWithBaseURL(null, StringUtils.wrapHtml(htmlTariffInfo), "text/html", "utf-8", null);
			htmlDescriptionView.setOnLongClickListener(v -> onWebLongClick(v));
			// Together with the consuming long-click listener and disabled haptics, a long press
			// on the description does nothing.
			htmlDescriptionView.setLongClickable(false);
			htmlDescriptionView.setHapticFeedbackEnabled(false);
		}

		/**
		 * Returning false lets the web view still handle the event. For a row that is not
		 * selected, the same event is also passed to the row so a tap on the description acts on
		 * the row.
		 */
		private boolean onWebTouch(View v, MotionEvent event) {
			if (getTagPosition() != selectedPosition) {
				rootView.onTouchEvent(event);
			}
			return false;
		}

		private static boolean onWebLongClick(View v) {
			return true;
		}

		// The web view's tag holds the adapter position of the bound item.
		private int getTagPosition() {
			// A missing tag gives -1, which never equals a real position.
			Object tag = htmlDescriptionView.getTag();
			if (tag != null) {
				return NumberUtils.parseIntSafe(tag.toString());
			}
			return -1;
		}

		private void applySelectedState(CrewType crewType, int position) {
			// Uses equals on the whole crew type, unlike the id and name check in
			// updateSelectionAlpha. Binding the selected item records this position in the shared
			// selectedPosition.
			if (crewType.equals(CrewTypeManager.getInstance().getSelectedCrewType())) {
				rootView.setBackgroundResource(R.drawable.super_group_background_selected);
				selectedPosition = position;
			} else {
				rootView.setBackgroundResource(R.drawable.super_group_background);
			}
			if (hasHtmlTariffInfo(crewType)) {
				// The tag is set after setupWebView has started loading, which is fine because
				// onPageFinished reads it later.
				htmlDescriptionView.setTag(position);
			}
		}

		private void loadImage(CrewType crewType) {
			if (crewType != null) {
				// getImgPath must not be null here; an empty path means the row has no image.
				if (crewType.getImgPath().isEmpty()) {
					// Clearing the Glide request stops a load started for this holder's previous
					// item from filling the view later.
					com.bumptech.glide.Glide.with(context).clear(imageView);
					imageView.setImageDrawable(null);
					imageView.setVisibility(View.GONE);
					imageLoadProgress.setVisibility(View.GONE);
					// Without an image, the description is attached below the tariff icon view
					// instead.
					adjustConstraints(R.id.inc_image_view, !hasHtmlTariffInfo(crewType) ? R.id.crew_group_desc : R.id.crew_group_html_desc);
				} else {
					// INVISIBLE keeps the image's space in the layout while the progress bar
					// shows.
					imageView.setVisibility(View.INVISIBLE);
					imageLoadProgress.setVisibility(View.VISIBLE);
					com.bumptech.glide.Glide.with(context).load(crewType.getImgPath()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE).override(imageWidth, imageHeight).listener(new com.bumptech.glide.request.RequestListener() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
							imageLoadProgress.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);
							adjustConstraints(R.id.inc_image_view, !hasHtmlTariffInfo(crewType) ? R.id.crew_group_desc : R.id.crew_group_html_desc);
							// Returning false lets Glide go on with its normal failure handling of
							// the target.
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
							try {
								imageLoadProgress.setVisibility(View.GONE);
								imageView.setVisibility(View.VISIBLE);
								adjustConstraints(R.id.crew_group_image, !hasHtmlTariffInfo(crewType) ? R.id.crew_group_desc : R.id.crew_group_html_desc);
							} catch (Exception e) {
								AppLogger.getInstance().logException(e);
							}
							// Returning false lets Glide set the loaded image into the view
							// itself.
							return false;
						}
					}).into(imageView);
				}
			}
		}

		/**
		 * Only reached when shouldShowEstimate is true. The outer branch runs when the type is not
		 * JaldaTo outside destination mode, or when no estimate should be shown; otherwise the
		 * final cost is hidden.
		 */
		private void bindEstimatedCost(CrewType crewType) {
			OrderController orderManager = OrderController.getInstance();
			PaymentManager paymentManager = PaymentManager.getInstance();
			if (!JaldaToRepository.getInstance().isUseDestinations() && !crewType.isJaldaTo() || !shouldShowEstimate(crewType)) {
				if (JaldaToRepository.getInstance().isUseDestinations() && shouldShowEstimate(crewType)) {
					finalCostView.setText(null);
					finalCostView.setVisibility(View.GONE);
					return;
				}
				OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
				// Here the text is cleared but the view's visibility is left as it was.
				if (preliminaryInfo == null || !shouldShowEstimate(crewType) || !orderManager.isDepartureAllowed()) {
					finalCostView.setText(null);
					return;
				}
				if (crewType instanceof FakeCrewType) {
					crewType.setEstimateIsFinal(app.order2.OrderConfig.isEstimateFinal());
				}
				OrderPreliminaryInfo.Cost costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType);
				String prefix = "";
				// The "~" marks an approximate price. Example: a cost of 350 with a non-final
				// estimate, a non-editable price and a type that canUseCrewType rejects shows as
				// "~" followed by the formatted 350. A cost of 0 never gets the mark.
				if (!crewType.isEstimateIsFinal() && !orderManager.isPriceEditable(crewType) && (!orderManager.canUseCrewType(crewType) || !paymentManager.isAuction()) && costForCrewGroup.getCost() > 0) {
					prefix = "~";
				}
				// When the order can be edited, the raw group cost is shown with no discount or
				// auction handling.
				if (orderManager.isOrderEditAllowed()) {
					String formattedCost = paymentManager.formatPrice(costForCrewGroup.getCost());
					if (crewType.needToShowEstimate()) {
						finalCostView.setText(String.format("%1$s%2$s", prefix, formattedCost));
						finalCostView.setVisibility(View.VISIBLE);
					} else {
						finalCostView.setText(null);
						finalCostView.setVisibility(View.GONE);
					}
				} else {
					double finalCost = paymentManager.getFinalPrice(costForCrewGroup.getCost());
					// When no discount applies, or discounts may not be shown, one price is shown
					// and any strike-through and dimming left from a discounted bind are removed.
					if (finalCost == costForCrewGroup.getCost() || !paymentManager.canShowDiscount()) {
						double displayedCost = CrewListAdapter.this.getDisplayedCost(crewType, finalCost);
						String formattedCostText = paymentManager.formatPriceWithKey(displayedCost);
						if (crewType.needToShowEstimate()) {
							finalCostView.setText(String.format("%1$s%2$s", prefix, formattedCostText));
							finalCostView.setVisibility(View.VISIBLE);
						} else {
							finalCostView.setText(null);
							finalCostView.setVisibility(View.GONE);
						}
						costView.setText(null);
						costView.setVisibility(View.GONE);
						// This overrides the selection dimming set earlier in bind, so the single
						// price always shows at full opacity.
						finalCostView.setAlpha(1f);
						finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						// With a discount, the final-cost view shows the original price,
						// auction-adjusted when canUseCrewType allows, struck through at half
						// opacity, and the cost view shows the discounted price.
						double fromCost = costForCrewGroup.getCost();
						if (orderManager.canUseCrewType(crewType)) {
							fromCost = orderManager.getAuctionCost(fromCost, crewType);
						}
						String toCost = paymentManager.formatPriceWithKey(paymentManager.getFinalPriceForCrewType(fromCost, fromCost));
						String fromCostText = paymentManager.formatPriceWithKey(fromCost);
						if (crewType.needToShowEstimate()) {
							finalCostView.setText(String.format("%1$s%2$s", prefix, fromCostText));
							finalCostView.setVisibility(View.VISIBLE);
							finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							finalCostView.setAlpha(0.5f);
						} else {
							finalCostView.setText(null);
							finalCostView.setVisibility(View.GONE);
						}
						if (crewType.needToShowEstimate()) {
							costView.setText(String.format("%1$s%2$s", prefix, toCost));
							costView.setVisibility(View.VISIBLE);
						} else {
							costView.setText(null);
							costView.setVisibility(View.GONE);
						}
					}
				}
				boolean isIncreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
				boolean isDecreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
				// Increased and reduced tariffs colour the cost view with the accent colour; any
				// other kind uses the normal text colour.
				costView.setTextColor(ContextCompat.getColor(context, isIncreased || isDecreased ? R.color.accent : R.color.primary_text_color));
				return;
			}
			finalCostView.setText(null);
			finalCostView.setVisibility(View.GONE);
		}

		/**
		 * With HTML tariff info the web view replaces the plain description; otherwise the plain
		 * description shows the type's minimum-cost-per-km text.
		 */
		private void bindName(CrewType crewType) {
			if (hasHtmlTariffInfo(crewType)) {
				setupWebView(crewType);
				nameView.setText(crewType.getName());
				htmlDescriptionView.setVisibility(View.VISIBLE);
				descriptionView.setVisibility(View.GONE);
			} else {
				nameView.setText(crewType.getName());
				descriptionView.setText(crewType.getMinCostForKmFormat());
				htmlDescriptionView.setVisibility(View.GONE);
				descriptionView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Bus types, and any type while there is no preliminary info, get no icon. Otherwise the
		 * first matching rule wins: auction, then prize, then increased tariff, then reduced
		 * tariff. For example an auction type whose tariff is also increased shows only the
		 * auction icon. Prize and tariff icons are skipped for bus, delivery, partner and
		 * frame-partner groups.
		 */
		private void bindTariffIcon(CrewType crewType) {
			Drawable icon;
			OrderController orderManager = OrderController.getInstance();
			boolean isBusType = crewType != null && crewType.isBusType();
			if (!isBusType) {
				OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
				if (preliminaryInfo != null) {
					OrderPreliminaryInfo.Cost costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType);
					boolean needAuction = orderManager.canUseCrewType(crewType);
					boolean needPrizeIcon = crewType != null && preliminaryInfo.isPrize()
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
					boolean needTariffIncreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED
						&& crewType != null
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
					boolean needTariffDecreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED
						&& crewType != null
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
					if (needAuction) {
						icon = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_auction);
					} else if (needPrizeIcon) {
						icon = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_tariff_prize);
					} else if (needTariffIncreased) {
						icon = BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_tariff_increased);
					} else if (needTariffDecreased) {
						icon = BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_tariff_decreased);
					} else {
						incImageView.setImageDrawable(null);
						incImageView.setVisibility(View.GONE);
						return;
					}
					incImageView.setImageDrawable(icon);
					incImageView.setVisibility(View.VISIBLE);
					return;
				}
			}
			incImageView.setVisibility(View.GONE);
		}

		/**
		 * Used when no full estimate is shown, and for partner or delivery types. Bus types hide
		 * both price views, and all other types start with the cost view hidden and no
		 * strike-through.
		 */
		private void bindMinimalCost(CrewType crewType) {
			if (crewType != null && crewType.isBusType()) {
				costView.setText(null);
				finalCostView.setText(null);
				costView.setVisibility(View.GONE);
				finalCostView.setVisibility(View.GONE);
				return;
			}
			costView.setText(null);
			costView.setVisibility(View.GONE);
			finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			// For JaldaTo and partner types only the text is cleared, so the final-cost view keeps
			// its visibility.
			if (crewType != null && crewType.isJaldaTo()) {
				finalCostView.setText(null);
				return;
			}
			if (crewType != null && crewType.isPartnerType()) {
				finalCostView.setText(null);
				return;
			}
			OrderController orderManager = OrderController.getInstance();
			String formattedCostText = null;
			UpdatedOrder updatedOrder = orderManager.getUpdatedOrder();
			OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
			// An updated order with a positive preliminary cost in online mode hides the minimum
			// price.
			if (updatedOrder != null && preliminaryInfo != null && preliminaryInfo.getCostForCrewGroup(crewType).getCost() > 0d && orderManager.isOnlineMode()) {
				finalCostView.setText(null);
				finalCostView.setVisibility(View.GONE);
				return;
			}
			AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();
			// With destinations in use or a destination set, while an estimate would be shown, the
			// minimum price is hidden.
			if ((JaldaToRepository.getInstance().isUseDestinations() || destinationAddress != null) && shouldShowEstimate(crewType)) {
				finalCostView.setText(null);
				finalCostView.setVisibility(View.GONE);
			} else {
				PaymentManager paymentManager = PaymentManager.getInstance();
				// With order editing allowed, the type's minimum cost goes into the "from" string
				// resource; otherwise the value comes from the base and displayed cost rules.
				if (orderManager.isOrderEditAllowed()) {
					if (crewType != null) {
						formattedCostText = String.format(
							TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
							paymentManager.formatPrice(crewType.getMinCost()));
						if (crewType.needToShowEstimate()) {
							finalCostView.setText(formattedCostText);
							finalCostView.setVisibility(View.VISIBLE);
						} else {
							finalCostView.setText(null);
						}
					}
				} else if (crewType != null) {
					double baseCost = CrewListAdapter.this.getBaseCost(crewType);
					double minCost = CrewListAdapter.this.getDisplayedCost(crewType, baseCost);
					if (minCost > 0d) {
						String displayText;
						// The "from" format is dropped when the price is editable or the crew-type
						// flag check passes, so only the bare amount is shown.
						if (!orderManager.isPriceEditable(crewType) && !orderManager.isCrewTypeFlag(crewType)) {
							displayText = String.format(
								TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
								paymentManager.formatPriceWithKey(minCost));
						} else {
							displayText = paymentManager.formatPriceWithKey(minCost);
						}
						if (crewType.needToShowEstimate()) {
							finalCostView.setText(displayText);
							finalCostView.setVisibility(View.VISIBLE);
						} else {
							finalCostView.setText(null);
							finalCostView.setVisibility(View.GONE);
						}
					} else {
						finalCostView.setText(null);
						finalCostView.setVisibility(View.GONE);
					}
				} else {
					finalCostView.setText(null);
					finalCostView.setVisibility(View.GONE);
				}
				if (preliminaryInfo != null) {
					OrderPreliminaryInfo.Cost costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType);
					boolean isIncreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
					boolean isDecreased = costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
					// Unlike bindTariffIcon, the prize colour here applies only to groups whose
					// properties are not NORMAL.
					boolean isPrize = crewType != null && preliminaryInfo.isPrize()
						&& crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL;
					if (isIncreased || isDecreased || isPrize) {
						finalCostView.setTextColor(ContextCompat.getColor(context, R.color.accent));
					} else {
						finalCostView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
					}
				}
			}
		}

		/**
		 * bindEstimatedCost is only called when shouldShowEstimate is true and the type is neither
		 * partner nor delivery.
		 */
		private void bindPriceDisplay(CrewType crewType) {
			if (!shouldShowEstimate(crewType) || crewType.isPartnerType() || crewType.isDeliveryType()) {
				bindMinimalCost(crewType);
			} else {
				bindEstimatedCost(crewType);
			}
		}

		/**
		 * A null item binds nothing, so the holder keeps whatever it showed before. The order
		 * matters: the name step loads the HTML before the position tag is set, and price binding
		 * runs after updateSelectionAlpha so its alpha changes on the final-cost view take effect.
		 */
		void bind(CrewType crewType, int position) {
			if (crewType != null) {
				bindName(crewType);
				applySelectedState(crewType, position);
				loadImage(crewType);
				// Passes the row and its position to the base adapter's bindClick.
				CrewListAdapter.this.bindClick(rootView, position);
				setupDescriptionLines();
				updateSelectionAlpha(crewType);
				bindPriceDisplay(crewType);
				bindTariffIcon(crewType);
				setupWebTouch(crewType);
			}
		}
	}
}
