/*
 * Shows a bottom-anchored dialog of actions for one order-history entry and reports the chosen
 * action back to a listener. The caller supplies the entry and the listener through the two
 * setters before the view is built, because onCreateView reads them when it binds the rows. Each
 * bind step decides whether its row and delimiter are hidden, shown, or shown but disabled, based
 * on the entry and on settings read from OrderController, OrdersHistoryManager and OrderConfig. A
 * click on an active row dismisses the dialog and routes by view id to one callback, while onStart
 * and onResume set the window animation and width.
 */
package app.orderhistory2

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.departure.DepartureTimeManager
import app.dialog2.AppDialogFragment
import app.log.AppLogger
import app.order.OrderController
import app.order2.OrderConfig
import app.orders.OrdersHistoryManager
import app.util3.DateUtils2
import app.util3.DisplayUtils
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import java.util.Calendar
import java.util.Date

class OrderHistoryOptionsDialog : AppDialogFragment() {
    /**
     * Optional receiver of the chosen action; when null, a click only closes the dialog.
     */
    private var listener: OrderOptionsListener? = null
    /**
     * Entry whose actions are listed; when null, most binders return before touching their rows,
     * so those rows keep the visibility set in the layout.
     */
    private var historyItem: OrdersHistoryItem? = null

    /* ---------- Справочники контролов ---------- */

    private fun bindAllOptions(root: View) {
        // Each binder handles only its own row and delimiter pair, looked up by id in the inflated
        // root.
        bindFiscalOperations(root)
        bindRepeatReverse(root)
        bindInsertDeparture(root)
        bindInsertArrival(root)
        bindViewChat(root)
        bindDeleteOrder(root)
        bindDriverCall(root)
    }

    private fun bindDeleteOrder(root: View?) {
        val item = historyItem ?: return
        if (root == null) return
        val delete = root.findViewById<TextView>(R.id.order_history_delete_order)
        val deleteDelim = root.findViewById<View>(R.id.order_history_delete_order_delimiter)

        // для "обычного" и "общего" заказа — показываем, иначе прячем
        val show = item.isNormalOrder || item.isFamilyOwnerOrder
        // Only normal orders and family-owner orders get a delete row, and the delimiter follows
        // the same visibility so no stray separator remains.
        val v = if (show) View.VISIBLE else View.GONE
        delete.visibility = v
        deleteDelim.visibility = v

        if (show) {
            delete.setText(R.string.order_history_delete_order)
            delete.setOnClickListener { dispatchOption(it) }
        }
    }

    private fun bindViewChat(root: View?) {
        if (historyItem == null) return
        if (root == null) return
        val chat = root.findViewById<TextView>(R.id.order_history_view_chat)
        val chatDelim = root.findViewById<View>(R.id.order_history_view_chat_delimiter)

        // When chat is enabled, the row's visibility is left as the layout defines it; only the
        // text and click handler are set.
        if (!OrderController.getInstance().isChatEnabled) {
            chat.visibility = View.GONE
            chatDelim.visibility = View.GONE
        } else {
            chat.setText(R.string.order_history_view_chat)
            chat.setOnClickListener { dispatchOption(it) }
        }
    }

    private fun bindDriverCall(root: View) {
        val callView = root.findViewById<TextView>(R.id.order_history_driver_call)
        val delimiter = root.findViewById<View>(R.id.order_history_driver_call_delimiter)
        // Requires both the time window and a stored phone; a null item or null details makes the
        // comparison false, so the row is hidden.
        val canCall = isWithinTimeLimit() && historyItem?.historyItemDetails?.phoneExists() == true
        if (!canCall) {
            callView.visibility = View.GONE
            delimiter.visibility = View.GONE
            return
        }

        callView.visibility = View.VISIBLE
        delimiter.visibility = View.VISIBLE
        callView.setText(R.string.order_history_driver_call)
        callView.setOnClickListener { dispatchOption(it) }
    }

    private fun bindRepeatReverse(root: View?) {
        val item = historyItem ?: return
        if (root == null) return
        val from = item.arrivalAddress
        val to = item.departureAddress
        val repeat = root.findViewById<TextView>(R.id.order_history_repeat_reverse)
        val delimiter = root.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)
        // Both addresses must be non-empty, by the isAddressEmpty rule, for the row to appear at
        // all.
        val canRepeat = !isAddressEmpty(from) && !isAddressEmpty(to)

        if (!canRepeat) {
            repeat.visibility = View.GONE
            delimiter.visibility = View.GONE
            return
        }

        repeat.setText(R.string.order_history_repeat_reverse)
        repeat.setOnClickListener { dispatchOption(it) }

        // The row stays visible but is dimmed and made non-clickable unless the crew type is
        // unset, so its listener cannot fire.
        if (!OrdersHistoryManager.getInstance().isCrewTypeUnset()) {
            disableView(repeat)
        }
    }

    private fun bindInsertDeparture(root: View?) {
        val item = historyItem ?: return
        if (root == null) return
        // A null departure returns before the row is looked up, leaving it in its layout state,
        // whereas a non-null but empty address hides it below.
        val departure = item.departureAddress ?: return

        try {
            val insertDeparture = root.findViewById<TextView>(R.id.order_history_insert_departure)
            val delimiter = root.findViewById<View>(R.id.order_history_insert_departure_delimiter)

            if (isAddressEmpty(departure)) {
                insertDeparture.visibility = View.GONE
                delimiter.visibility = View.GONE
                return
            }

            insertDeparture.setText(R.string.order_history_insert_departure)
            insertDeparture.setOnClickListener { dispatchOption(it) }

            // Inserting the departure is gated on isAddressWithoutCoordinatesAllowed, not
            // isCrewTypeUnset as the other entries are.
            if (!OrdersHistoryManager.getInstance().isAddressWithoutCoordinatesAllowed()) {
                disableView(insertDeparture)
            }
        } catch (e: Exception) {
            // Any failure while binding this row is logged and the rest of the dialog still binds.
            AppLogger.getInstance().logException(e)
        }
    }

    private fun bindInsertArrival(root: View?) {
        val item = historyItem ?: return
        if (root == null) return
        val arrival = item.arrivalAddress
        val arrivalView = root.findViewById<TextView>(R.id.order_history_insert_arrival)
        val delimiter = root.findViewById<View>(R.id.order_history_insert_arrival_delimiter)

        // Hidden either when the arrival address is empty or when OrderController reports
        // departure as not allowed.
        val shouldHide = isAddressEmpty(arrival) || !OrderController.getInstance().isDepartureAllowed
        if (shouldHide) {
            arrivalView.visibility = View.GONE
            delimiter.visibility = View.GONE
            return
        }

        arrivalView.setText(R.string.order_history_insert_arrival)
        arrivalView.setOnClickListener { dispatchOption(it) }

        if (!OrdersHistoryManager.getInstance().isCrewTypeUnset()) {
            disableView(arrivalView)
        }
    }

    /* ---------- Фискальные операции ---------- */

    private fun bindFiscalOperations(root: View?) {
        val item = historyItem ?: return
        if (root == null) return
        val fiscalView = root.findViewById<TextView>(R.id.order_history_fiscal_operations)
        val delimiter = root.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)

        // Unlike most other rows, this one sets VISIBLE explicitly when shown.
        if (!item.isFiscalOperationsExists) {
            fiscalView.visibility = View.GONE
            delimiter.visibility = View.GONE
            return
        }

        fiscalView.setText(R.string.order_history_detail_dialog_fiscal_option)
        fiscalView.visibility = View.VISIBLE
        delimiter.visibility = View.VISIBLE
        fiscalView.setOnClickListener { dispatchOption(it) }
    }

    /* ---------- Диспатч/коллбеки ---------- */

    private fun dispatchOption(clicked: View) {
        // The dialog closes first on every path, even when no listener is set or the id matches no
        // branch.
        dismiss()
        listener?.let { cb ->
            val id = clicked.id
            when (id) {
                R.id.order_history_repeat_reverse -> cb.onRepeatReverse(historyItem)
                R.id.order_history_insert_departure -> cb.onInsertDeparture(historyItem)
                R.id.order_history_insert_arrival -> cb.onInsertArrival(historyItem)
                R.id.order_history_delete_order -> cb.onDeleteOrder(historyItem)
                R.id.order_history_driver_call -> cb.onDriverCall(historyItem)
                R.id.order_history_fiscal_operations -> cb.onFiscalOperations(historyItem)
                // Chat availability is checked again at click time, so if it was disabled
                // meanwhile the click only closes the dialog.
                R.id.order_history_view_chat -> if (OrderController.getInstance().isChatEnabled) {
                    cb.onViewChat(historyItem)
                }
            }
        }
    }

    // Звонок водителю доступен, пока не истекло заданное число часов после завершения заказа
    private fun isWithinTimeLimit(): Boolean {
        // Number of hours after finish during which the driver may be called; zero turns the
        // option off entirely.
        val maxStops = OrderConfig.getClientConnectHoursAfterFinish()
        if (maxStops == 0) return false
        // Without a finish time the window is treated as still open.
        val finishIso = historyItem?.finishTimeIso ?: return true
        val finish = DateUtils2.parseIsoDateTime(finishIso)
        // Example: a finish at 10:00 with a value of 3 gives a deadline of 13:00 before the offset
        // is applied.
        finish.add(Calendar.HOUR_OF_DAY, maxStops)

        // The offset is subtracted from the deadline only, so it counts once against the window.
        // Changing it shifts when the option disappears.
        val finishAdj = DepartureTimeManager.getInstance().subtractOffsetHours(finish.time)
        val nowAdj = Date()
        // True only while the adjusted deadline is strictly later than the current time.
        return finishAdj.after(nowAdj)
    }

    /* ---------- Вспомогалки ---------- */

    private fun disableView(v: TextView?) {
        v?.let {
            it.isEnabled = false
            it.isClickable = false
            it.isFocusable = false
            // Dimmed to show the row exists but cannot be used; the three flags stop touch and
            // focus from reaching it.
            it.alpha = 0.45f
        }
    }

    fun setHistoryItem(item: OrdersHistoryItem?) {
        historyItem = item
    }

    fun setListener(cb: OrderOptionsListener?) {
        listener = cb
    }

    private fun isAddressEmpty(address: AddressAfterCreating?): Boolean {
        // An address counts as empty only if it is null, or it has no title and no coordinates;
        // one with coordinates but no title still counts as present.
        return address == null || (TextUtils.isEmpty(address.getTitle()) && !address.withCoordinates())
    }

    private fun getBottomMargin(): Int {
        val ctx = context ?: return 0
        val top = ctx.resources.getDimension(R.dimen.extra_large_margin).toInt()
        // Example: resource dimensions of 24 px and 8 px give 24 + 8 × 2 = 40 px; getDimension
        // returns pixels as a float, which is truncated here.
        val bottom = ctx.resources.getDimension(R.dimen.small_margin).toInt() * 2
        return top + bottom
    }

    private fun placeAtBottom(window: Window) {
        val p = window.attributes
        window.setGravity(Gravity.BOTTOM)
        // With bottom gravity, the y value lifts the dialog that many pixels above the screen's
        // bottom edge.
        p.y = getBottomMargin()
        window.attributes = p
    }

    companion object {}

    /* ---------- Жизненный цикл фрагмента ---------- */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a dialog or its window no content view is returned.
        val dlg = dialog ?: return null
        val win = dlg.window ?: return null

        // Android requires window features to be requested before content is added, so this runs
        // before the fragment installs the returned view.
        win.requestFeature(Window.FEATURE_NO_TITLE)
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)

        bindAllOptions(root)
        // Positioning runs after binding and only needs the window, not the rows.
        placeAtBottom(win)
        return root
    }

    override fun onResume() {
        super.onResume()
        val dlg = dialog ?: return
        val win = dlg.window ?: return
        val p = win.attributes
        // Example: a 1080 px wide screen gives an 810 px dialog, with height following its
        // content.
        p.width = (DisplayUtils.getScreenWidth() * 0.75).toInt()
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT
        win.attributes = p
        dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onStart() {
        super.onStart()
        val dlg = dialog ?: return
        val win = dlg.window ?: return
        // Set on each start so the dialog slides in from the bottom.
        win.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    /* ---------- Коллбеки ---------- */

    interface OrderOptionsListener {
        fun onRepeatReverse(item: OrdersHistoryItem?)
        fun onInsertDeparture(item: OrdersHistoryItem?)
        fun onInsertArrival(item: OrdersHistoryItem?)
        fun onDeleteOrder(item: OrdersHistoryItem?)
        fun onDriverCall(item: OrdersHistoryItem?)
        fun onViewChat(item: OrdersHistoryItem?)
        fun onFiscalOperations(item: OrdersHistoryItem?)
    }
}
