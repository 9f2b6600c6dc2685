/*
 * A scrollable container that shows one order bundle: an id header, a date and time header, the
 * work type name, the departure address, the duration and an optional requirements row. Callers
 * set currentBundle, workType, workTypes, orderBundles and, if wanted, the JaldaToOrder;
 * onAttached then fills the views from them. Inflation, view lookup and injection already happen
 * during construction. The header and the duration both use the order's source time instead of the
 * bundle start when hasTimeChanged is true, converted into the bundle's departure timezone by the
 * injected time manager. updateAttrsVisibility changes constraints and records the heights that
 * getAttrViewHeight and getViewInitialHeight return, so those getters only give measured values
 * after onAttached.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import app.departure.DepartureTimeManager
import app.language.LanguageManager
import app.util3.DateUtils2
import app.util3.NumberUtils
import app.util3.SystemUtils
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.math.max

class BundleInfoView constructor(context: Context) : OverScrollContainer(context) {

    companion object

    /**
     * Receives taps on the requirements row; it is optional and may be cleared by passing null to
     * setListener.
     */
    interface Listener {
        fun onWorkAttrsClicked()
    }

    /**
     * Optional order whose source time and individual duration, when usable, are shown in place of
     * the bundle's own.
     */
    private var jaldaToOrder: JaldaToOrder? = null
    private var listener: Listener? = null

    lateinit var headerIdTextView: TextView
    lateinit var headerTextView: TextView
    lateinit var workNameTextView: TextView
    lateinit var workDurationTextView: TextView
    lateinit var workAttrTextView: TextView
    lateinit var attrGroup: Group
    lateinit var workAddressTextView: TextView

    /**
     * initialHeight is the whole view's height measured at the end of updateAttrsVisibility;
     * attrHeight is the requirements row height, or 0 when that row is hidden.
     */
    private var initialHeight: Int = 0
    private var attrHeight: Int = 0

    /**
     * Runs during construction, so the layout exists and dependencies are injected before any
     * setter is called; the lateinit injected fields declared below have no initializers, so the
     * values set here are kept.
     */
    init {
        initViews()
    }

    @Inject
    lateinit var timeProvider: DepartureTimeManager

    @Inject
    lateinit var localeProvider: LanguageManager

    var currentBundle: OrderBundle? = null

    var workType: WorkType? = null

    /**
     * Must be set before onAttached whenever currentBundle is set, because hasNoOrders reads it
     * with a non-null assertion.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null

    var workTypes: List<WorkType>? = null

    fun setJaldaToOrder(order: JaldaToOrder?) {
        jaldaToOrder = order
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Inflation must come first so findViews can resolve the children, and setupWorkAttrs uses
     * workAttrTextView, so it must follow findViews.
     */
    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_info_view, this, true)

        findViews()
        injectDependencies()
        setupWorkAttrs()
    }

    private fun setupWorkAttrs() {
        workAttrTextView.setText(R.string.special_transport_request_attrs_hint)
        val attrsIconView: ImageView = findViewById(R.id.work_type_attr_icon)
        attrsIconView.setImageDrawable(
            BitmapUtils.createAccentDrawable(
                context,
                R.drawable.ic_arrow_default_v
            )
        )
        // In right-to-left layouts the arrow is turned around to point the other way.
        if(SystemUtils.isLayoutRtl()) {
            attrsIconView.rotation = 180F
        }

        // The listener is read when the click happens, so a listener set after construction still
        // receives it.
        findViewById<View>(R.id.work_type_attrs_clickable)!!
            .setOnClickListener { view ->
                handleAttrsClick(this, view)
            }
    }

    private fun handleAttrsClick(infoView: BundleInfoView, view: View) {
        infoView.listener?.onWorkAttrsClicked()
    }

    /**
     * Does nothing without a bundle, so both stored heights keep their previous values.
     */
    private fun updateAttrsVisibility() {
        currentBundle?.let { bundle ->
            val hasAttrs = bundle.requirements?.isNotEmpty() == true
            attrGroup.visibility = if (hasAttrs) View.VISIBLE else View.INVISIBLE

            if (hasAttrs) {
                // The shown attribute row's height is kept, at least one icon tall.
                attrHeight = max(
                    ViewAnimationUtils.measureHeight(workAttrTextView),
                    resources.getDimension(R.dimen.icon_size).toInt()
                )
                showAttrs()
            } else {
                // With attributes hidden, no extra height is reported.
                attrHeight = 0
                alignDurationToTop()
            }
            // Measured after the constraints are applied so the height matches the current
            // layout.
            initialHeight = ViewAnimationUtils.measureHeight(this)
        }
    }

    /**
     * Pins the duration's bottom to the root's bottom with a medium margin, so the layout ends
     * below the duration while the requirements row is hidden; showAttrs removes this constraint
     * again.
     */
    private fun alignDurationToTop() {
        attrGroup.visibility = View.INVISIBLE
        ConstraintSet().run {
            val rootView: ConstraintLayout = findViewById(R.id.root_view)
            clone(rootView)
            connect(
                R.id.work_duration,
                ConstraintSet.BOTTOM,
                R.id.root_view,
                ConstraintSet.BOTTOM,
                resources.getDimension(R.dimen.medium_margin).toInt()
            )
            applyTo(rootView)
        }
    }

    private fun findViews() {
        headerIdTextView = findViewById(R.id.id_header)
        headerTextView = findViewById(R.id.date_time_header)
        workNameTextView = findViewById(R.id.work_name)
        workDurationTextView = findViewById(R.id.work_duration)
        workAttrTextView = findViewById(R.id.work_type_attr)
        attrGroup = findViewById(R.id.attrs_group)
        workAddressTextView = findViewById(R.id.work_address)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getApplication().injector
            .apiService
            .inject(this)
    }

    /**
     * Parses the ISO start time, moves it into the departure timezone and compares it with the
     * device's current time; without a bundle the answer is false.
     */
    private fun isStartTimePassed(): Boolean {
        currentBundle?.let { bundle ->
            val currentTime = Calendar.getInstance()
            val bundleTime: Calendar = DateUtils2.parseIsoDateTime(bundle.startTime)
            val localBundleTime = timeProvider.toCalendar(bundleTime.time, bundle.departureTimezone)

            return currentTime > localBundleTime
        }

        return false
    }

    /**
     * Needs both the order and the bundle; a missing or empty time on either side counts as
     * unchanged.
     */
    private fun hasTimeChanged(): Boolean {
        jaldaToOrder?.let { order ->
            currentBundle?.let { bundle ->
                if (bundle.startTime.isNullOrEmpty() || order.sourceTime.isNullOrEmpty()) return false

                // Counts as changed when either the start string differs or the bundle hours,
                // times 60, differ from the order's minutes; e.g. a 2 h bundle against a 120 min
                // order with another start time is changed.
                val timeChanged = !bundle.startTime.equals(order.sourceTime, ignoreCase = true)
                        || bundle.duration * 60 != order.duration
                if (timeChanged) return true
            }
        }

        return false
    }

    /**
     * True only when the bundle maps to an empty list and its start has passed; a bundle with no
     * entry in the map gives null, which makes the result false.
     */
    private fun hasNoOrders(): Boolean =
        currentBundle?.let { bundle ->
            orderBundles!![bundle]?.isEmpty() == true && isStartTimePassed()
        } ?: false

    /**
     * False when either the work type or the bundle is missing. Otherwise it is true only for a
     * work type that cannot change duration paired with a bundle in state NEW; for example, the
     * same work type on a bundle in any other state gives false.
     */
    private fun isDurationFixed(): Boolean {
        val workTypeCanChangeDuration = workType?.isCanChangeDuration ?: return false

        val bundle = currentBundle ?: return false
        val statusIsNew = bundle.state == OrderBundle.State.NEW

        return !workTypeCanChangeDuration && statusIsNew
    }

    /**
     * Only the first address is shown: its DEPARTURE title joined with ", ", then its subtitle. An
     * empty or null list leaves the text unchanged.
     */
    private fun updateWorkAddress() {
        currentBundle?.let { orderBundle ->
            orderBundle.addresses
                ?.takeIf { it.isNotEmpty() }
                ?.get(0)
                ?.let { address ->
                    val addressTitle = address.getAddressTitle(AddressAfterCreating.RoutePoint2.DEPARTURE, ", ")
                    val addressSubtitle = address.addressSubtitle
                    val workAddress = String.format("%1\$s, %2\$s", addressTitle, addressSubtitle)

                    workAddressTextView.text = workAddress
                }
        }
    }

    /**
     * In right-to-left layouts the id digits pass through NumberUtils.westernToArabic before the
     * id is put into the format.
     */
    private fun updateHeaderId() {
        val headerIdFormat = resources.getString(R.string.special_transport_state_view_header_id)

        currentBundle?.let { bundle ->
            val id = when (SystemUtils.isLayoutLtr()) {
                true -> bundle.id.toString()
                false -> NumberUtils.westernToArabic(bundle.id.toString())
            }

            headerIdTextView.text = String.format(headerIdFormat, id)
        }
    }

    /**
     * A fixed duration hides the text and skips the calculation entirely.
     */
    private fun updateWorkDuration() {
        if (isDurationFixed()) {
            workDurationTextView.visibility = View.GONE
            return
        } else {
            workDurationTextView.visibility = View.VISIBLE
        }

        // Uses the same time choice as updateHeader, so the header and the duration always start
        // from the same moment.
        val sourceTime = if (hasTimeChanged()) {
            jaldaToOrder.let { order -> if (order != null) order.sourceTime else "" }
        } else {
            currentBundle.let { bundle -> if (bundle != null) bundle.startTime else "" }
        }

        val realTime = DateUtils2.parseIsoDateTime(sourceTime)!!.time.let { utcTime ->
            timeProvider.toCalendar(
                utcTime,
                currentBundle.let { bundle -> if (bundle != null) bundle.departureTimezone else TaxophoneTimeZone.CURRENT }
            )
        }

        // For example, a 2 hour bundle starting at 10:00 ends at 12:00, while an individual order
        // duration of 90 is added as minutes and ends at 11:30.
        val endTime = Calendar.getInstance().also {
            it.timeInMillis = realTime.timeInMillis
            val hasCustomDuration = jaldaToOrder?.hasIndividualDuration() == true
            val duration = if (hasCustomDuration) jaldaToOrder!!.duration else currentBundle!!.duration

            // An individual order duration is in minutes, a bundle duration in hours
            val durationUnit = if (hasCustomDuration) Calendar.MINUTE else Calendar.HOUR

            it.add(durationUnit, duration)
        }

        // The millisecond gap is cut down to whole minutes; max keeps both parts from going
        // negative. For example, 90 minutes gives 1 h and 30 min.
        val durationInMinutes: Long = (endTime.timeInMillis - realTime.timeInMillis) / 1000 / 60
        val durationHours = max(durationInMinutes / 60, 0L)
        val durationMinutes = max(durationInMinutes % 60, 0L)

        val durationFormat = resources.getString(R.string.special_transport_state_duration)
        val durationLongFormat = resources.getString(R.string.special_transport_state_duration_long)
        val durationShortFormat = resources.getString(R.string.special_transport_state_duration_short)

        // When both parts are 0, no branch matches and the previous text stays in place.
        when {
            durationHours > 0 && durationMinutes > 0 -> workDurationTextView.text =
                String.format(durationLongFormat, durationHours, durationMinutes)
            durationHours > 0 && durationMinutes == 0L -> workDurationTextView.text =
                String.format(durationFormat, durationHours)
            durationHours == 0L && durationMinutes > 0 -> workDurationTextView.text =
                String.format(durationShortFormat, durationMinutes)
        }

    }

    /**
     * Once hasNoOrders is true, the header is cleared and hidden, but its space is kept.
     */
    private fun updateHeader() {
        if (hasNoOrders()) {
            headerTextView.text = null
            headerTextView.visibility = View.INVISIBLE
            return
        }

        val sourceTime = if (hasTimeChanged()) {
            jaldaToOrder.let { order -> if (order != null) order.sourceTime else "" }
        } else {
            currentBundle.let { bundle -> if (bundle != null) bundle.startTime else "" }
        }

        val realTime = DateUtils2.parseIsoDateTime(sourceTime)!!.time.let { utcTime ->
            timeProvider.toCalendar(
                utcTime,
                currentBundle.let { bundle -> if (bundle != null) bundle.departureTimezone else TaxophoneTimeZone.CURRENT }
            )
        }

        // The date and the time are formatted separately with the app's current locale and passed
        // as the two arguments of the header format.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", localeProvider.getCurrentLocale())
        val timeFormat = SimpleDateFormat("HH:mm", localeProvider.getCurrentLocale())
        val headerFormat = resources.getString(R.string.special_transport_state_view_header)

        headerTextView.text =
            String.format(headerFormat, dateFormat.format(realTime.time), timeFormat.format(realTime.time))
        headerTextView.visibility = View.VISIBLE
    }

    /**
     * Looks up the bundle's typeId in workTypes; a missing list or no match leaves the name
     * unchanged.
     */
    private fun updateWorkName() {
        val findType: WorkType = currentBundle
            ?.run { workTypes?.firstOrNull { type -> type.id == typeId } }
            ?: return

        workNameTextView.text = findType.name
    }

    /**
     * The height of the duration text plus a small margin; getViewInitialHeight subtracts it when
     * the duration is fixed.
     */
    private fun getDurationTextCorrection(): Int {
        return ViewAnimationUtils.measureHeight(workDurationTextView) + resources.getDimension(R.dimen.small_margin).toInt()
    }

    /**
     * Puts a bottom margin on the requirements text and clears the duration's bottom constraint,
     * so the requirements row, not the duration, ends the layout.
     */
    private fun showAttrs() {
        attrGroup.visibility = View.VISIBLE
        val params = workAttrTextView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = resources.getDimension(R.dimen.medium_margin).toInt()
        workAttrTextView.layoutParams = params
        workAttrTextView.requestLayout()

        ConstraintSet().run {
            val rootView: ConstraintLayout = findViewById(R.id.root_view)
            clone(rootView)
            clear(R.id.work_duration, ConstraintSet.BOTTOM)
            applyTo(rootView)
        }
    }

    /**
     * Returns 0 without a bundle, the measured row height when requirements exist, and otherwise
     * 1.
     */
    fun getAttrViewHeight(): Int {
        val bundle = currentBundle ?: return 0
        val attrsViewVisible = bundle.requirements?.isNotEmpty() == true

        return if (attrsViewVisible)
            attrHeight
        else
            1
    }

    /**
     * updateAttrsVisibility runs last because it measures the whole view, which must happen after
     * the texts and the duration visibility are set.
     */
    public override fun onAttached() {
        currentBundle?.let {
            updateHeaderId()
            updateHeader()
            updateWorkName()
            updateWorkAddress()
            updateWorkDuration()
            updateAttrsVisibility()
        }
    }

    /**
     * Returns the views in a fixed order; the id header is not among them.
     */
    fun getInnerViews(): Array<View> =
        arrayOf(
            headerTextView,
            workNameTextView,
            workAddressTextView,
            workDurationTextView,
            workAttrTextView
        )

    /**
     * For example, an initialHeight of 300 with a 40 pixel duration text and an 8 pixel small
     * margin gives 252 when the duration is fixed.
     */
    fun getViewInitialHeight(): Int =
        if (isDurationFixed()) {
            initialHeight - getDurationTextCorrection()
        } else {
            initialHeight
        }
}
