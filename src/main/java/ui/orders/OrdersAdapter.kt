/*
 * Binds a list of orders into RecyclerView rows, each showing a date header, an optional order
 * title, an employee name, a price, the departure, the stops, the destination, a status text and
 * the assigned car. onCreateViewHolder inflates list_item_orders and keeps the first parent's
 * Context in the shared context field. onBindViewHolder passes the item at a position to
 * OrderViewHolder.bind, which branches on the order's runtime type. Created orders take their
 * status, crew and price from their own fields. Uncreated orders get a fixed status and a price
 * worked out from crew types and OrderController's preliminary info. String lookups, dimensions
 * and tinted icons all read the stored Context, so onCreateViewHolder must have run before any
 * bind.
 */
package ui.orders

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.departure.DepartureTimeManager
import app.language.LanguageManager
import app.order.OrderController
import app.orders.OrdersHistoryManager
import app.ui.recyclerdecor.BaseListAdapter
import app.util3.DateUtils2
import appstate.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.RoutePoint2
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.utils.BitmapUtils
import crewtypes.CrewTypeManager
import java.util.Date

class OrdersAdapter : BaseListAdapter<OrdersAdapter.OrderViewHolder>() {
    /**
     * Set only from the first parent seen in onCreateViewHolder and read by every holder helper.
     * Until then it is null, and each context?.getString call yields null, which leaves the text
     * empty.
     */
    private var context: Context? = null
    /**
     * Backing list read by getItemCount and onBindViewHolder. It is public and mutable, so edits
     * reach the screen only after the caller notifies the adapter.
     */
    var items: MutableList<Order> = ArrayList()

    /**
     * Recomputed on each read. It falls back to a new FakeCrewType when CrewTypeManager has no
     * current type, so showUncreatedEstimate can call needToShowEstimate without a null check.
     */
    private val currentCrewType: CrewType
        get() {
            val crewType = CrewTypeManager.getInstance().currentCrewType
            return crewType ?: FakeCrewType()
        }

    /**
     * Looks up the crew type by the order's crewGroupId. A null order, an id of zero or below, or
     * an id the manager cannot find all return a new FakeCrewType, so showEstimate never receives
     * null. Example: crewGroupId 0 skips the lookup and returns FakeCrewType.
     */
    private fun getCrewTypeForOrder(createdOrder: CreatedOrder?): CrewType {
        if (createdOrder != null) {
            val orderCrewGroupId = createdOrder.crewGroupId
            if (orderCrewGroupId > 0) {
                val crewTypeForOrder = CrewTypeManager.getInstance().findCrewTypeById(orderCrewGroupId)
                if (crewTypeForOrder != null) {
                    return crewTypeForOrder
                }
            }
        }
        return FakeCrewType()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        // The position is forwarded to bind, which hands it to the base adapter's bindClick
        // together with the row container.
        holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): OrderViewHolder {
        // Only the first parent's Context is stored; later parents do not replace it.
        if (context == null) {
            context = parent.context
        }
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout params of list_item_orders are resolved against it.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_orders, parent, false)
        return OrderViewHolder(view)
    }

    /**
     * An inner class so the helpers can read the adapter's context field. Each child view is
     * looked up once per holder and reused across binds.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The whole row, which is the view passed to bindClick.
         */
        private val itemContainer: ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val consumerText: TextView = itemView.findViewById(R.id.order_consumer)
        private val orderIdText: TextView = itemView.findViewById(R.id.order_item_id)
        private val headerText: TextView = itemView.findViewById(R.id.order_item_header)
        private val totalAmountText: TextView = itemView.findViewById(R.id.total_amount)
        private val departureIcon: ImageView = itemView.findViewById(R.id.departure_icon)
        private val destinationIcon: ImageView = itemView.findViewById(R.id.destination_icon)
        /**
         * Departure shows either title plus subtitle or the single placeholder line below it. The
         * updaters null out whichever side is not used.
         */
        private val departureTitle: TextView = itemView.findViewById(R.id.departure_title)
        private val departureSubtitle: TextView = itemView.findViewById(R.id.departure_subtitle)
        private val departurePlaceholder: TextView = itemView.findViewById(R.id.departure_placeholder)
        /**
         * Arrival follows the same split between title plus subtitle and a single placeholder
         * line.
         */
        private val arrivalTitle: TextView = itemView.findViewById(R.id.arrival_title)
        private val arrivalSubtitle: TextView = itemView.findViewById(R.id.arrival_subtitle)
        private val arrivalPlaceholder: TextView = itemView.findViewById(R.id.arrival_placeholder)
        /**
         * Container that showStops rebuilds with one inflated child per stop.
         */
        private val stopsBlock: LinearLayout = itemView.findViewById(R.id.stops_block)
        private val statusText: TextView = itemView.findViewById(R.id.order_status)
        private val assignedCrewText: TextView = itemView.findViewById(R.id.assigned_crew)
        private val assignedCrewNumber: TextView = itemView.findViewById(R.id.assigned_crew_number)
        /**
         * These three views are always shown and hidden together by showCombinedOrderBlock and
         * hideCombinedOrderBlock.
         */
        private val combinedOrderBackground: View = itemView.findViewById(R.id.combined_order_background)
        private val combinedOrderIcon: ImageView = itemView.findViewById(R.id.combined_order_icon)
        private val combinedOrderMessage: TextView = itemView.findViewById(R.id.combined_order_msg)

        /**
         * Created and uncreated orders take separate paths that together cover the same views. An
         * order of any other type returns before bindClick, so the holder is left exactly as a
         * previous bind set it.
         */
        fun bind(order: Order, i: Int) {
            if (order is CreatedOrder) {
                updateCombinedBlock(order)
                updateCreateTime(order)
                updateEmployee(order)
                showEstimate(order)
                updateDeparture(order)
                updateStops(order)
                updateDestination(order)
                updateStatus(order)
                updateAssignedCrew(order)
            } else if (order is UncreatedOrder) {
                // Created-only parts are reset here: the combined block, the title and date, and
                // the crew views. Otherwise a recycled holder would still show values from a
                // created order bound before.
                hideCombinedOrderBlock()
                clearCreateTime()
                showUncreatedEstimate(order)
                showUncreatedStatus()
                clearAssignedCrew()
                updateUncreatedDeparture(order)
                // Stops must be set before the destination, because updateUncreatedDestination
                // hides stopsBlock again when departure is not allowed or the crew type is a
                // delivery type. Swapping these two calls would let the stops show in that case.
                updateUncreatedStops(order)
                updateUncreatedDestination(order)
            } else {
                return
            }
            bindClick(itemContainer, i)
        }

        /**
         * Wraps each non-null stop in AddressAfterCreating with the flag true, so showStops can
         * render it like a created order's stop. An empty list, or one holding only nulls, hides
         * stopsBlock. Example: stops [null, A] produce one stop row for A.
         */
        private fun updateUncreatedStops(order: UncreatedOrder) {
            val addresses: List<AddressBeforeCreating> = order.getStopsAddress()
            if (addresses.isNotEmpty()) {
                val afterCreatingAddresses = ArrayList<AddressAfterCreating>()
                for (addressBeforeCreating in addresses) {
                    if (addressBeforeCreating != null) {
                        val address = AddressAfterCreating(addressBeforeCreating, true)
                        afterCreatingAddresses.add(address)
                    }
                }
                if (afterCreatingAddresses.isNotEmpty()) {
                    showStops(afterCreatingAddresses)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        private fun updateUncreatedDestination(order: UncreatedOrder) {
            // The whole destination row, plus the stops block, is hidden when OrderController
            // disallows departure or the current crew type is a delivery type. Text and icon are
            // cleared too, so nothing stale appears if a later bind shows these views again.
            if (!OrderController.getInstance().isDepartureAllowed || isCurrentCrewDelivery()) {
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = null
                destinationIcon.setImageDrawable(null)
                arrivalTitle.visibility = View.GONE
                arrivalSubtitle.visibility = View.GONE
                arrivalPlaceholder.visibility = View.GONE
                destinationIcon.visibility = View.GONE
                stopsBlock.visibility = View.GONE
                return
            }
            // Visibility is restored here because an earlier bind of this holder may have set
            // these views to GONE.
            arrivalTitle.visibility = View.VISIBLE
            arrivalSubtitle.visibility = View.VISIBLE
            arrivalPlaceholder.visibility = View.VISIBLE
            destinationIcon.visibility = View.VISIBLE
            val context = this@OrdersAdapter.context
            destinationIcon.setImageDrawable(
                    BitmapUtils.tintResourceDrawable(
                            context, R.drawable.ic_arrival,
                            R.color.accent
                    )
            )
            val addressBeforeCreating = order.getDestinationAddress()
            if (addressBeforeCreating != null) {
                val destinationBeforeCreating = AddressAfterCreating(addressBeforeCreating, true)
                val subtitle = destinationBeforeCreating.getAddressSubtitle()
                // With a subtitle, the title comes from getAddressTitle joined by a space, falls
                // back to getStrangeAddress when empty, and the placeholder is cleared. Without a
                // subtitle, one placeholder line shows the title joined by ", ", or getTitle when
                // that is empty.
                if (!TextUtils.isEmpty(subtitle)) {
                    val arrivalPoint = RoutePoint2.ARRIVAL
                    var place = destinationBeforeCreating.getAddressTitle(arrivalPoint, " ")
                    val subTitle = destinationBeforeCreating.getAddressSubtitle()
                    if (place.isEmpty()) {
                        place = AddressAfterCreating.getStrangeAddress(destinationBeforeCreating, arrivalPoint, ", ")
                    }
                    arrivalPlaceholder.text = null
                    arrivalTitle.text = place
                    arrivalSubtitle.text = subTitle
                } else {
                    val address = destinationBeforeCreating.getAddressTitle(
                            RoutePoint2.ARRIVAL, ", "
                    )
                    val place = if (address.isEmpty()) destinationBeforeCreating.getTitle() else address
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                    arrivalPlaceholder.text = place
                }
            } else {
                // An uncreated order with no destination shows the empty-address string in the
                // placeholder and blanks title and subtitle.
                arrivalPlaceholder.setText(R.string.orders_activity_empty_address)
                arrivalTitle.text = null
                arrivalSubtitle.text = null
            }
        }

        /**
         * Chooses between title/subtitle and placeholder like the destination does, but the title
         * is joined by ", " in both branches. The departure row is never hidden.
         */
        private fun updateUncreatedDeparture(order: UncreatedOrder) {
            val context = this@OrdersAdapter.context
            departureIcon.setImageDrawable(
                    BitmapUtils.tintDrawableWithColor(
                            context, R.drawable.ic_departure,
                            R.color.accent
                    )
            )
            val addressBeforeCreating = order.getDepartureAddress()
            if (addressBeforeCreating != null) {
                val departureBeforeCreating = AddressAfterCreating(addressBeforeCreating, true)
                val subtitle = departureBeforeCreating.getAddressSubtitle()
                if (!TextUtils.isEmpty(subtitle)) {
                    val departurePoint = RoutePoint2.DEPARTURE
                    var place = departureBeforeCreating.getAddressTitle(departurePoint, ", ")
                    val subTitle = departureBeforeCreating.getAddressSubtitle()
                    if (place.isEmpty()) {
                        place = AddressAfterCreating.getStrangeAddress(departureBeforeCreating, departurePoint, ", ")
                    }
                    departurePlaceholder.text = null
                    departureTitle.text = place
                    departureSubtitle.text = subTitle
                } else {
                    val placeholder = departureBeforeCreating.getAddressTitle(
                            RoutePoint2.DEPARTURE, ", "
                    )
                    val place = if (placeholder.isEmpty()) departureBeforeCreating.getTitle() else placeholder
                    departureTitle.text = null
                    departureSubtitle.text = null
                    departurePlaceholder.text = place
                }
            }
        }

        /**
         * Uncreated orders always show the same fixed status string, visible even when the context
         * lookup gives null.
         */
        private fun showUncreatedStatus() {
            val context = this@OrdersAdapter.context
            statusText.text = context?.getString(R.string.order_list_state_uncreated)
            statusText.visibility = View.VISIBLE
        }

        /**
         * Uncreated orders have no assigned car. GONE removes both crew views from the layout.
         */
        private fun clearAssignedCrew() {
            assignedCrewText.text = null
            assignedCrewText.visibility = View.GONE
            assignedCrewNumber.text = null
            assignedCrewNumber.visibility = View.GONE
        }

        /**
         * INVISIBLE rather than GONE keeps the space of the title and date, so the row layout does
         * not shift for uncreated orders. updateCreateTime, by contrast, uses GONE for a hidden
         * title.
         */
        private fun clearCreateTime() {
            orderIdText.text = null
            orderIdText.visibility = View.INVISIBLE
            headerText.text = null
            headerText.visibility = View.INVISIBLE
        }

        /**
         * A created order's stops are already AddressAfterCreating, so they are copied without
         * wrapping. Nulls are dropped, and an empty result hides stopsBlock.
         */
        private fun updateStops(order: CreatedOrder) {
            val addresses: List<AddressAfterCreating> = order.getStopsAddress()
            if (addresses.isNotEmpty()) {
                val afterCreatingAddresses = ArrayList<AddressAfterCreating>()
                for (addressBeforeCreating in addresses) {
                    if (addressBeforeCreating != null) {
                        afterCreatingAddresses.add(addressBeforeCreating)
                    }
                }
                if (afterCreatingAddresses.isNotEmpty()) {
                    showStops(afterCreatingAddresses)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        /**
         * Rebuilds the stop rows on every call. Children left by a previous bind are removed
         * first. Then one view of layout_order_history_detail_single_address is inflated and
         * filled per address, in list order.
         */
        private fun showStops(addresses: List<AddressAfterCreating>) {
            stopsBlock.visibility = View.VISIBLE
            if (stopsBlock.childCount > 0) {
                stopsBlock.removeAllViews()
            }
            val size = addresses.size
            for (i in 0 until size) {
                val address = addresses[i]
                val view = inflateStopView()
                if (view != null) {
                    val placeholder = view.findViewById<TextView>(R.id.address_placeholder)
                    val title = view.findViewById<TextView>(R.id.address_title)
                    val subtitle = view.findViewById<TextView>(R.id.address_subtitle)
                    val startTime = view.findViewById<TextView>(R.id.stop_time_start)
                    val endTime = view.findViewById<TextView>(R.id.stop_time_end)
                    // Trim the title and drop a trailing comma
                    var titleText = address.getAddressTitle(RoutePoint2.ARRIVAL, " ").trim { it <= ' ' }
                    // The length check leaves a lone "," unchanged. Example: "abc," becomes "abc",
                    // while "," stays ",". The trim predicate drops spaces and control characters
                    // at both ends.
                    if (titleText.length > 1 && titleText.endsWith(",")) {
                        titleText = titleText.substring(0, titleText.length - 1)
                    }
                    // With no subtitle, the stop uses one placeholder line: the same trimmed
                    // title, or getStrangeAddress joined by ", " when that ends up empty. With a
                    // subtitle, title and subtitle fill two lines and the placeholder is cleared.
                    if (TextUtils.isEmpty(address.getAddressSubtitle())) {
                        var placeholderText = address.getAddressTitle(RoutePoint2.ARRIVAL, " ").trim { it <= ' ' }
                        if (placeholderText.length > 1 && placeholderText.endsWith(",")) {
                            placeholderText = placeholderText.substring(0, placeholderText.length - 1)
                        }
                        if (placeholderText.isEmpty()) {
                            placeholderText = AddressAfterCreating.getStrangeAddress(address, RoutePoint2.ARRIVAL, ", ")
                        }
                        title.text = null
                        subtitle.text = null
                        placeholder.text = placeholderText
                    } else {
                        if (titleText.isEmpty()) {
                            titleText = AddressAfterCreating.getStrangeAddress(address, RoutePoint2.ARRIVAL, ", ")
                        }
                        placeholder.text = null
                        title.text = titleText
                        subtitle.text = address.getAddressSubtitle()
                    }
                    stopsBlock.addView(view)
                    // The stop layout has time fields, but list rows show no stop times, so both
                    // are hidden.
                    startTime.visibility = View.GONE
                    endTime.visibility = View.GONE
                    // The cast requires the title's parent in the stop layout to be a
                    // ConstraintLayout. The margin falls back to 0 without a context. Reassigning
                    // layoutParams makes the view take the new margin.
                    val lp = title.layoutParams as ConstraintLayout.LayoutParams
                    val context = this@OrdersAdapter.context
                    val margin = context?.resources?.getDimension(R.dimen.small_margin)?.toInt() ?: 0
                    lp.leftMargin = margin
                    title.layoutParams = lp
                }
            }
        }

        /**
         * Inflates with a null root, so the layout's root layout_ attributes are ignored.
         * stopsBlock.addView then gives the view the LinearLayout's default params.
         */
        private fun inflateStopView(): View? {
            val context = this@OrdersAdapter.context
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(R.layout.layout_order_history_detail_single_address, null)
        }

        /**
         * Both crew views are hidden when no car is assigned, or when isPendingConfirmation holds
         * for an order the user does not own.
         */
        private fun updateAssignedCrew(order: CreatedOrder) {
            val assignedCarInfo = order.getAssignedCrew()
            if (assignedCarInfo == null || isPendingConfirmation(order)) {
                assignedCrewText.text = null
                assignedCrewText.visibility = View.GONE
                assignedCrewNumber.text = null
                assignedCrewNumber.visibility = View.GONE
                return
            }
            // Color and title are joined with one space. Example: color "white" and title "sedan"
            // give "white sedan".
            val carDescription = String.format("%s %s", assignedCarInfo.carColor, assignedCarInfo.titleWithoutColor)
            if (carDescription.isNotEmpty()) {
                assignedCrewText.text = carDescription
                assignedCrewText.visibility = View.VISIBLE
            } else {
                assignedCrewText.text = null
                assignedCrewText.visibility = View.GONE
            }
            val carNumber = assignedCarInfo.carNumber
            if (carNumber != null && carNumber.isNotEmpty()) {
                assignedCrewNumber.text = carNumber
                assignedCrewNumber.visibility = View.VISIBLE
            }
        }

        /**
         * True only for orders the user does not own whose state is waiting_confirm or
         * driver_refused. A null state counts as not pending.
         */
        private fun isPendingConfirmation(order: CreatedOrder): Boolean {
            val orderState = order.state
            val isWaitConfirmation = (
                    !isOwnOrder(order)
                            && orderState != null
                            && (orderState == "waiting_confirm" || orderState == "driver_refused")
                    )
            return isWaitConfirmation
        }

        /**
         * A null order counts as the user's own, which makes isPendingConfirmation false for it.
         */
        private fun isOwnOrder(order: CreatedOrder?): Boolean {
            return if (order == null) {
                true
            } else {
                order.isOrderOwner
            }
        }

        /**
         * Checks run in a fixed order. An owned auction order without a crew shows the auction
         * text and stops. Otherwise, non-prior orders map their state string to a status. Prior
         * orders show the accepted pre-order message, or the aborted text.
         */
        private fun updateStatus(order: CreatedOrder) {
            if (order.isAuction && !order.isCrewAssigned && order.isOrderOwner) {
                setStatusText(R.string.order_list_state_auto_auction)
                return
            }
            if (!order.isPrior) {
                val orderState = order.state
                // A null state returns without touching statusText.
                if (orderState == null) {
                    return
                } else {
                    // Unknown states get the auto-search text. So do waiting_confirm and
                    // driver_refused when the order is not the user's own.
                    when (orderState) {
                        "aborted" -> setStatusText(R.string.special_transport_work_status_client_aborted)
                        "waiting_confirm" -> {
                            setStatusText(
                                    if (isOwnOrder(order)) {
                                        R.string.available_crews_status_checking_availability
                                    } else {
                                        R.string.order_list_state_auto_search
                                    }
                            )
                        }

                        "calc_completed", "pay_type_defined" -> setStatusText(R.string.order_state_pay_type_defined_desc)
                        "crew_assigned" -> updateAssignedStatus(order)
                        "moving_to_source_address" -> setStatusText(R.string.available_crews_time_to_arrive_now_2)
                        "crew_at_place" -> setStatusText(R.string.available_crews_status_crew_arrived_to_departure_address)
                        "client_inside" -> setStatusText(R.string.available_crews_status_on_the_way)
                        "in_queue" -> setStatusText(R.string.order_in_queue)
                        "finished" -> setStatusText(R.string.order_list_state_complete)
                        "new" -> {
                            // For a new order the text depends on OrderController's
                            // isSuggestedCrewOk flag, not on anything in the order.
                            val statusStringRes = if (OrderController.getInstance().isSuggestedCrewOk) {
                                R.string.suggested_crew_msg
                            } else {
                                R.string.order_list_state_auto_search
                            }
                            setStatusText(statusStringRes)
                        }

                        "driver_refused" -> {
                            setStatusText(
                                    if (isOwnOrder(order)) {
                                        R.string.order_state_driver_refused_desc
                                    } else {
                                        R.string.order_list_state_auto_search
                                    }
                            )
                        }

                        else -> setStatusText(R.string.order_list_state_auto_search)
                    }
                }
            } else {
                // For prior orders the accepted message needs both the driver's arrival time and
                // the departure timezone. If either is null, the status is blanked. The time in
                // the message comes from DateUtils2.formatCreatedOrderTime applied to the whole
                // order.
                val orderState = order.state ?: return
                if (orderState != "aborted") {
                    val driverWillArriveTime = order.timeThatDriverSetAsArrival
                    val departureTimezone = order.departureTimezone
                    if (driverWillArriveTime == null || departureTimezone == null) {
                        statusText.text = null
                    } else {
                        statusText.text = this@OrdersAdapter.context?.getString(
                                R.string.pre_order_accepted_message,
                                DateUtils2.formatCreatedOrderTime(order, true)
                        )
                    }
                } else {
                    setStatusText(R.string.special_transport_work_status_client_aborted)
                }
            }
        }

        /**
         * formatTimeLeft yields either the arrive-now text or a minutes string. The arrive-now
         * text is shown alone. A minutes string gets a prefix: the elapsed-time label, or an empty
         * string when the order reports less than a minute left. Prefix and minutes are joined by
         * a space.
         */
        private fun updateAssignedStatus(order: CreatedOrder) {
            statusText.text = if (formatTimeLeft(order).equals(
                            this@OrdersAdapter.context?.getString(R.string.available_crews_time_to_arrive_now_2),
                            ignoreCase = true
                    )
            ) {
                formatTimeLeft(order)
            } else {
                val statusPrefix = if (order.isTimeLeftBeforeArrivalLessThenMinute) {
                    ""
                } else {
                    this@OrdersAdapter.context?.getString(R.string.available_crews_status_elapsed_time)
                }
                String.format("%s %s", statusPrefix, formatTimeLeft(order))
            }
        }

        /**
         * Leaves the status empty while context is still null.
         */
        private fun setStatusText(id: Int) {
            statusText.text = this@OrdersAdapter.context?.getString(id)
        }

        /**
         * Unlike the uncreated path, a created order's destination is always made visible and is
         * never hidden by crew type or departure settings. The title is joined by a space, and the
         * placeholder by ", ".
         */
        private fun updateDestination(order: CreatedOrder) {
            arrivalTitle.visibility = View.VISIBLE
            arrivalSubtitle.visibility = View.VISIBLE
            arrivalPlaceholder.visibility = View.VISIBLE
            destinationIcon.visibility = View.VISIBLE
            val context = this@OrdersAdapter.context
            destinationIcon.setImageDrawable(
                    BitmapUtils.tintResourceDrawable(
                            context, R.drawable.ic_arrival,
                            R.color.accent
                    )
            )
            val address = order.getDestinationAddress()
            if (address != null) {
                var place: String
                val placeholder: String
                val subTitle = address.getAddressSubtitle()
                val arrivalPoint = RoutePoint2.ARRIVAL
                if (!TextUtils.isEmpty(subTitle)) {
                    place = address.getAddressTitle(arrivalPoint, " ")
                    placeholder = address.getAddressSubtitle()
                    if (place.isEmpty()) {
                        place = AddressAfterCreating.getStrangeAddress(address, arrivalPoint, ", ")
                    }
                    arrivalPlaceholder.text = null
                    arrivalTitle.text = place
                    arrivalSubtitle.text = placeholder
                } else {
                    placeholder = address.getAddressTitle(arrivalPoint, ", ")
                    place = if (placeholder.isEmpty()) address.getTitle() else placeholder
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                    arrivalPlaceholder.text = place
                }
            }
        }

        /**
         * A null current crew type counts as not delivery.
         */
        private fun isCurrentCrewDelivery(): Boolean {
            val currentCrew = CrewTypeManager.getInstance().getCurrentCrewType()
            return currentCrew != null && currentCrew.isDeliveryType
        }

        /**
         * Makes the same title/subtitle versus placeholder choice as updateDestination, but the
         * departure title is joined by ", " in both branches.
         */
        private fun updateDeparture(order: CreatedOrder) {
            val context = this@OrdersAdapter.context
            departureIcon.setImageDrawable(
                    BitmapUtils.tintDrawableWithColor(
                            context, R.drawable.ic_departure,
                            R.color.accent
                    )
            )
            val address = order.getDepartureAddress()
            if (address != null) {
                var place: String
                val placeholder: String
                val subTitle = address.getAddressSubtitle()
                val departurePoint = RoutePoint2.DEPARTURE
                if (!TextUtils.isEmpty(subTitle)) {
                    place = address.getAddressTitle(departurePoint, ", ")
                    placeholder = address.getAddressSubtitle()
                    if (place.isEmpty()) {
                        place = AddressAfterCreating.getStrangeAddress(address, departurePoint, ", ")
                    }
                    departurePlaceholder.text = null
                    departureTitle.text = place
                    departureSubtitle.text = placeholder
                } else {
                    placeholder = address.getAddressTitle(departurePoint, ", ")
                    place = if (placeholder.isEmpty()) address.getTitle() else placeholder
                    departureTitle.text = null
                    departureSubtitle.text = null
                    departurePlaceholder.text = place
                }
            }
        }

        /**
         * Clears the icon and message as well as hiding them, so showCombinedOrderBlock always
         * sets both afresh.
         */
        private fun hideCombinedOrderBlock() {
            combinedOrderBackground.visibility = View.GONE
            combinedOrderIcon.visibility = View.GONE
            combinedOrderMessage.visibility = View.GONE
            combinedOrderIcon.setImageDrawable(null)
            combinedOrderMessage.text = null
        }

        /**
         * Parses the order's relative time-left string into an arrival Date and compares it with
         * the current time shifted by DepartureTimeManager's offset hours. More than one minute
         * ahead yields whole minutes through integer division. Anything else, including a time
         * already passed, yields the arrive-now text. Example: 150000 ms gives 2 minutes, while
         * exactly 60000 ms is not above the limit and gives arrive-now. An empty time-left string
         * or a missing context returns null.
         */
        private fun formatTimeLeft(order: CreatedOrder): String? {
            val timeLeftBeforeArrival = order.getTimeLeftBeforeArrival()
            var statusText: String? = null
            if (!TextUtils.isEmpty(timeLeftBeforeArrival)) {
                val driverWillArriveTime = DateUtils2.parseRelativeMinutes(timeLeftBeforeArrival)
                val currentTime = Date()
                val timezonedCurrentTime = DepartureTimeManager.getInstance().addOffsetHours(currentTime)
                val diff = driverWillArriveTime.time - timezonedCurrentTime.time
                if (diff > 60000L) {
                    val diffMinutes = diff / 60000L
                    val context = this@OrdersAdapter.context
                    context?.let {
                        statusText = it.getString(R.string.time_minutes_abbr, diffMinutes)
                    }
                } else {
                    val context = this@OrdersAdapter.context
                    statusText = context?.getString(R.string.available_crews_time_to_arrive_now_2)
                }
            }
            return statusText
        }

        /**
         * The name shows only when it is non-empty and employeeId is positive. Otherwise INVISIBLE
         * keeps its space so the row layout stays stable.
         */
        private fun updateEmployee(order: CreatedOrder?) {
            val employeeName = order?.employeeName
            if (order != null && !TextUtils.isEmpty(employeeName) && order.employeeId > 0) {
                consumerText.text = employeeName
                consumerText.visibility = View.VISIBLE
            } else {
                consumerText.text = null
                consumerText.visibility = View.INVISIBLE
            }
        }

        private fun updateCreateTime(order: CreatedOrder) {
            val historyManager = OrdersHistoryManager.getInstance()
            // The order title is shown only while isOrderIdShown is true. The date
            // header is always shown for created orders.
            if (OrdersHistoryManager.getInstance().isOrderIdShown()) {
                orderIdText.text = historyManager.getCreatedOrderTitle(order)
                orderIdText.setVisibility(View.VISIBLE)
            } else {
                orderIdText.text = null
                orderIdText.setVisibility(View.GONE)
            }
            val createTime = order.getCreateTime()
            // The date header is parsed from getCreateTime and formatted back, both through
            // OrdersHistoryManager.
            val date = historyManager.parseDate(createTime)
            val dateText = historyManager.formatDate(date)
            headerText.text = dateText
            headerText.setVisibility(View.VISIBLE)
        }

        private fun showCombinedOrderBlock() {
            combinedOrderBackground.visibility = View.VISIBLE
            combinedOrderIcon.visibility = View.VISIBLE
            combinedOrderMessage.visibility = View.VISIBLE
            val context = this@OrdersAdapter.context
            // This icon is tinted with the button text color, while the route icons use the accent
            // color.
            val icon = BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_combined, R.color.accent_button_text_color)
            combinedOrderIcon.setImageDrawable(icon)
            combinedOrderMessage.setText(R.string.combined_trip_view_title)
        }

        /**
         * The combined-trip banner depends only on the order's isCanBeCombined flag.
         */
        private fun updateCombinedBlock(order: CreatedOrder) {
            if (order.isCanBeCombined) {
                showCombinedOrderBlock()
            } else {
                hideCombinedOrderBlock()
            }
        }

        /**
         * Shows a price only in online mode and when the order's crew type, or the FakeCrewType
         * fallback, asks for an estimate. With editing allowed, totalSum is formatted by
         * PaymentManager. Otherwise formatEstimate adds "~" for non-final estimates. INVISIBLE
         * keeps the price slot's space when nothing is shown.
         */
        private fun showEstimate(order: CreatedOrder?) {
            val orderController = OrderController.getInstance()
            if (orderController.isOnlineMode && getCrewTypeForOrder(order).needToShowEstimate()) {
                if (order == null) {
                    return
                }
                val formattedCost = if (OrderController.getInstance().isOrderEditAllowed) {
                    PaymentManager.getInstance().formatPrice(order.totalSum)
                } else {
                    formatEstimate(order)
                }
                totalAmountText.text = formattedCost
                totalAmountText.visibility = View.VISIBLE
            } else {
                totalAmountText.text = null
                totalAmountText.visibility = View.INVISIBLE
            }
        }

        /**
         * The current crew type decides whether any price is shown, but the amount uses the
         * order's own crew group. With preliminary info and a known crew type, it shows that
         * group's cost, prefixed by "~" when the estimate is not final and the cost is above zero.
         * Without info, it shows a "from" minimum cost: for any known crew type when editing is
         * allowed, otherwise only when minCost is positive. In every other case the slot is
         * blanked.
         */
        private fun showUncreatedEstimate(order: UncreatedOrder) {
            val orderController = OrderController.getInstance()
            if (!(orderController.isOnlineMode && currentCrewType.needToShowEstimate())) {
                totalAmountText.text = null
                totalAmountText.visibility = View.INVISIBLE
                return
            }
            val paymentManager = PaymentManager.getInstance()
            val estimateText: String
            val orderCrewGroupId = order.getCrewGroupId()
            val crewType = CrewTypeManager.getInstance().findCrewTypeById(orderCrewGroupId)
            val info = OrderController.getInstance().getPreliminaryInfo()
            if (info != null && crewType != null) {
                val cost = info.getCostForCrewGroup(crewType)
                val isCostFinal = crewType.isEstimateIsFinal()
                val prefix = if (!isCostFinal && cost.cost > 0) "~" else ""
                // With editing allowed the cost goes through formatPrice. Otherwise
                // formatPriceWithKey is used, with the same "~" prefix in front.
                estimateText = if (OrderController.getInstance().isOrderEditAllowed) {
                    String.format("%s%s", prefix, paymentManager.formatPrice(cost.cost))
                } else {
                    "$prefix${paymentManager.formatPriceWithKey(cost.cost)}"
                }
                totalAmountText.text = estimateText
                totalAmountText.visibility = View.VISIBLE
            } else {
                // This branch shows the minimum even when minCost is zero, because it only
                // requires a known crew type.
                if (OrderController.getInstance().isOrderEditAllowed && crewType != null) {
                    estimateText = TaxophoneApplication.getApplication().getString(
                            R.string.available_crew_minimal_cost_format_from
                    )
                    totalAmountText.text = String.format(estimateText, paymentManager.formatPrice(crewType.minCost))
                    totalAmountText.visibility = View.VISIBLE
                    return
                } else if (crewType != null && crewType.minCost > 0) {
                    estimateText = TaxophoneApplication.getApplication().getString(
                            R.string.available_crew_minimal_cost_format_from
                    )
                    totalAmountText.text = String.format(
                            estimateText,
                            paymentManager.formatPriceWithKey(crewType.minCost)
                    )
                    totalAmountText.visibility = View.VISIBLE
                    return
                }
                totalAmountText.text = null
                totalAmountText.visibility = View.INVISIBLE
            }
        }

        /**
         * Formats totalSum with PaymentManager's currency format pattern in the system locale from
         * LanguageManager, prefixed by "~" when the crew type's estimate is not final. An unknown
         * crew group gives an empty string, which showEstimate still sets as visible text.
         */
        private fun formatEstimate(order: CreatedOrder): String {
            val orderCrewGroupId = order.crewGroupId
            val crewType = CrewTypeManager.getInstance().findCrewTypeById(orderCrewGroupId)
            val result: String
            if (crewType != null) {
                val prefix = if (!crewType.isEstimateIsFinal) "~" else ""
                val format = LanguageManager.getInstance().getSystemLocale()
                val formatKey = PaymentManager.getInstance().getCurrencyFormat()
                val formatted = String.format(format, formatKey, order.getTotalSum())
                result = prefix + formatted
            } else {
                result = ""
            }
            return result
        }
    }

    companion object
}
