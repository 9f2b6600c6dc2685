/*
 * Hosts one screen that switches between a favorites list (or an empty-list message), an address
 * edit form with a suggestion panel, and a map with a pin, by toggling the visibility of children
 * inflated from one layout. A caller working through the FavoriteView interface first installs
 * click handlers, text callbacks and touch handlers, then picks a mode with showFavorites,
 * showEmptyList, fillAddressFields or showMap. Touches on the suggestion panel are split between
 * the suggestion list and the draggable anchor, based on scroll direction, whether the list can
 * still scroll up, and an external drag flag. Global layout listeners record the root height once
 * and then lift the map-open button above the soft keyboard. The map exists only between
 * attachMapCallbacks and destroyMap, and every map call is skipped while it is null.
 */
package app.favorite

import app.favorite.FavoriteAddressAdapter
import app.chat.SuggestedAddressAdapter
import address.model.ButtonStyle
import addressmap.FavoriteAddressMapSetup
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util3.DisplayUtils
import app.map.MapSettings
import app.util.Capitalizer
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.PinView
import com.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import io.reactivex.subjects.PublishSubject
import kotlin.math.abs

/**
 * The init block inflates and binds all views inside the constructor, so every lateinit view field
 * is set before any interface method can be called.
 */
class FavoriteAddressView(context: Context) : OverScrollContainer(context),
    FavoriteView {
    companion object {}

    /**
     * Set by comparing each suggestion-panel touch with the previous raw Y; UNKNOWN means the
     * finger did not move vertically or there was no earlier sample.
     */
    enum class ScrollDirection {
        UP,
        DOWN,
        UNKNOWN
    }

    /**
     * Adapts a Kotlin lambda to the adapter's DeleteListener interface and passes the position
     * through unchanged.
     */
    private class DeleteListenerAdapter(
        private val deleteHandler: (Int) -> Unit,
    ) : FavoriteAddressAdapter.DeleteListener {
        override fun onDelete(position: Int) {
            deleteHandler.invoke(position)
        }
    }

    lateinit var rootLayout: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var nameInputLayout: TextInputLayout
    lateinit var nameEditText: TextInputEditText
    lateinit var addressTextView: FavoriteAddressTextView
    lateinit var entranceInputLayout: TextInputLayout
    lateinit var entranceEditText: TextInputEditText
    lateinit var apartmentInputLayout: TextInputLayout
    lateinit var apartmentEditText: TextInputEditText
    lateinit var commentInputLayout: TextInputLayout
    lateinit var commentEditText: TextInputEditText
    lateinit var mapTouchableLayer: MapViewTouchableLayer
    lateinit var mapContainer: FrameLayout
    lateinit var pinView: PinView
    lateinit var favoritesRecyclerView: RecyclerView
    lateinit var emptyListTextView: TextView
    lateinit var actionButton: Button
    lateinit var loadProgressBar: ProgressBar
    lateinit var addressInputEditTextView: FavoriteAddressEditTextView
    lateinit var suggestedRecyclerView: RecyclerView
    lateinit var mapOpenLayout: FrameLayout
    lateinit var mapOpenTextView: TextView
    lateinit var searchBackgroundLayout: View
    lateinit var suggestedLayout: InterceptableConstraintLayoutLayout
    lateinit var draggableAnchorView: View
    lateinit var suggestedContainer: ConstraintLayout
    /**
     * Stays 0 until setPinInitial receives a positive margin; attachMapCallbacks passes it to the
     * map.
     */
    private var pinTopMargin = 0
    /**
     * Cached from suggestedRecyclerView by updateScrollability; touch routing reads these flags
     * instead of querying the list on every check.
     */
    private var canScrollDown = false
    private var canScrollUp = false
    var mapView: BaseMapView? = null
    /**
     * Set from outside through setDragInAction; while true, shouldInterceptDrag sends every move
     * to the anchor instead of the list.
     */
    private var dragInAction = false
    private var scrollHandler: (() -> Unit)? = null
    /**
     * A copy of the last ACTION_DOWN, made with MotionEvent.obtain because the framework reuses
     * the original. It is held back until the gesture turns out to be a list scroll, which replays
     * it on the first non-intercepted move, or until the finger lifts.
     */
    private var lastTouchEvent: MotionEvent? = null
    /**
     * -1 until the first global layout of rootLayout. After that it keeps the height from that
     * first pass and is the baseline for the keyboard height.
     */
    private var rootHeight = -1
    /**
     * The last keyboard height written to the map button margin; the -1 start makes the first
     * computed height count as a change.
     */
    private var keyboardOffset = -1
    /**
     * Declared above the init block on purpose: property initializers run in declaration order,
     * and setupRecyclers inside init reads this adapter.
     */
    private val favoritesAdapter = FavoriteAddressAdapter(context)
    private val suggestedAdapter = SuggestedAddressAdapter()
    /**
     * -1 means no previous touch sample. Stored truncated to an int, while new samples are
     * compared as floats.
     */
    private var lastRawY = -1
    /**
     * Holds one listener instance because the mapOpenLayoutListener getter builds a new object on
     * every read; add and remove in setMapOpenLayoutListenerEnabled must receive the same object
     * for removal to work.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Created on the first showConfirmDialog and reused after that.
     */
    private var snackbar: Snackbar? = null
    private var scrollDirection: ScrollDirection? = ScrollDirection.UNKNOWN

    init {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated views become children of this container and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.layout_favorite2_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.favorite_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        favoritesRecyclerView = findViewById(R.id.favorite_recycler)
        nameInputLayout = findViewById(R.id.favorite_input_name_layout)
        nameEditText = findViewById(R.id.favorite_input_name)
        addressTextView = findViewById(R.id.favorite_input_address_layout)
        entranceInputLayout = findViewById(R.id.favorite_input_entrance_layout)
        entranceEditText = findViewById(R.id.favorite_input_entrance)
        apartmentInputLayout = findViewById(R.id.favorite_input_apartment_layout)
        apartmentEditText = findViewById(R.id.favorite_input_apartment)
        commentInputLayout = findViewById(R.id.favorite_input_comment_layout)
        commentEditText = findViewById(R.id.favorite_input_comment)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        pinView = findViewById(R.id.favorite_position_pin)
        emptyListTextView = findViewById(R.id.favorite_empty)
        actionButton = findViewById(R.id.favorite_action_button)
        loadProgressBar = findViewById(R.id.favorite_load_progress)
        addressInputEditTextView = findViewById(R.id.favorite_input)
        suggestedRecyclerView = findViewById(R.id.suggested_recycler)
        mapOpenLayout = findViewById(R.id.favorite_open_map)
        mapOpenTextView = findViewById(R.id.favorite_open_map_button)
        searchBackgroundLayout = findViewById(R.id.favorite_search_back)
        suggestedLayout = findViewById(R.id.favorite_search_fields)
        draggableAnchorView = findViewById(R.id.favorite_draggable_element)
        suggestedContainer = findViewById(R.id.favorite_search_fields_container)

        // Each setup step below needs the view references assigned above, so these calls must stay
        // after the lookups.
        applyHints()
        setupMapOpenButton()
        setupSuggestedMargin()
        observeRootLayout()
        // Only stored here; it is registered later, when setMapOpenLayoutListenerEnabled(true) is
        // called.
        layoutListener = mapOpenLayoutListener
        setupRecyclers()
        setupEmptyList()
        configureSuggestedLayout()
        setFocusChangeHandler(nameEditText)
        setFocusChangeHandler(entranceEditText)
        setFocusChangeHandler(apartmentEditText)
        setFocusChangeHandler(commentEditText)
        setCommentEditorListener()
    }

    private fun setCommentEditorListener() {
        // Clears focus when the keyboard reports Done. It returns false so the default editor
        // action handling still runs.
        commentEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commentEditText.clearFocus()
            }
            false
        }
    }

    private fun applyHints() {
        // Every hint comes from a string resource run through Capitalizer; the address hint is set
        // through the custom text view's setHint.
        entranceInputLayout.hint = Capitalizer.capitalize(
            context.getText(R.string.address_editable_entrance).toString(),
        )
        apartmentInputLayout.hint = Capitalizer.capitalize(
            context.getText(R.string.apartment_label).toString(),
        )
        commentInputLayout.hint = Capitalizer.capitalize(
            context.getText(R.string.address_editable_entrance_comment).toString(),
        )
        nameInputLayout.hint = Capitalizer.capitalize(
            context.getText(R.string.favorite_addr_activity_new_addr_title).toString(),
        )
        addressTextView.setHint(
            Capitalizer.capitalize(
                context.getText(R.string.favorite_addr_activity_new_addr_hint).toString(),
            )
        )
    }

    private fun setupEmptyList() {
        emptyListTextView.text = context.getText(R.string.favorite_addr_activity_empty_list_msg)
        emptyListTextView.visibility = GONE
    }

    private fun setupMapOpenButton() {
        // The accent-tinted icon is sized to a square of medium_margin on each side. If the
        // drawable cannot be made, the label is still set, only without an icon.
        val drawable = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_address_from_map)
        if (drawable != null) {
            val length = context.resources.getDimension(R.dimen.medium_margin).toInt()
            drawable.setBounds(0, 0, length, length)
            mapOpenTextView.setCompoundDrawables(drawable, null, null, null)
        }
        mapOpenTextView.text = context.getText(R.string.open_map_button_text)
    }

    private fun setupRecyclers() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(context)
        favoritesRecyclerView.adapter = favoritesAdapter
        // Over-scroll effects are enabled only on API levels above R; older versions get none.
        favoritesRecyclerView.overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) OVER_SCROLL_ALWAYS else OVER_SCROLL_NEVER
        val rv = suggestedRecyclerView
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = suggestedAdapter
        rv.overScrollMode = View.OVER_SCROLL_NEVER
    }

    private fun setupSuggestedMargin() {
        val margin = suggestedLayout.layoutParams as ViewGroup.MarginLayoutParams
        // A top margin equal to the screen height places the suggestion panel below the bottom
        // edge at start-up.
        margin.topMargin = DisplayUtils.getScreenHeight()
        suggestedLayout.layoutParams = margin
        suggestedLayout.requestLayout()
    }

    private fun configureSuggestedLayout() {
        suggestedLayout.setInterceptable(true)
    }

    private fun observeRootLayout() {
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first callback, so rootHeight keeps the
                // height from that first layout and later resizes do not change it.
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rootHeight = rootLayout.height
            }
        })
    }

    private fun setFocusChangeHandler(editTextView: TextInputEditText) {
        editTextView.setOnFocusChangeListener { view, hasFocus ->
            onEditTextFocusChanged(editTextView, view, hasFocus)
        }
    }

    private fun onEditTextFocusChanged(editTextView: TextInputEditText, view: View, hasFocus: Boolean) {
        // The cursor move is posted so that it runs after the current focus and touch handling has
        // placed the cursor; the post then puts the caret after the last character.
        if (hasFocus) editTextView.post {
            moveCursorToEnd(editTextView)
        }
    }

    private fun moveCursorToEnd(editTextView: TextInputEditText) {
        val text = editTextView.text
        if (text != null) editTextView.setSelection(text.length)
    }

    private fun addTextWatcher(editText: TextInputEditText, callback: (String) -> Unit) {
        // Each call adds a new watcher, so installing callbacks twice on the same field makes both
        // fire on every edit.
        editText.addTextChangedListener(AddressTextWatcher(editText, this, callback))
    }

    private fun setMargin(margin: Int) {
        // Only the pin's top margin changes; assigning layoutParams back makes the view lay out
        // again.
        val params = pinView.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = margin
        pinView.layoutParams = params
    }

    // Keeps the map button above the soft keyboard.
    private fun updateMapOpenMargin() {
        // Skipped while this view is not shown. The cast below requires the view to be built with
        // an AppCompatActivity context, or it throws.
        if (!isShown) return
        val rect = Rect()
        val window = (context as AppCompatActivity).getWindow()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        // The keyboard height is the first root height minus the visible window height. Example:
        // root 2000, visible frame 0..1200 gives 800 as the bottom margin; once the keyboard
        // closes and the frame is back to 2000, it gives 0.
        val keyboardHeight = rootHeight - (rect.bottom - rect.top)
        // Layout params change only when the height differs, so the requestLayout here does not
        // set off another global layout with the same value over and over.
        if (keyboardHeight != keyboardOffset) {
            val params = mapOpenLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = keyboardHeight
            mapOpenLayout.layoutParams = params
            mapOpenLayout.requestLayout()
        }
        keyboardOffset = keyboardHeight
    }

    private fun updateScrollability() {
        // Direction 1 asks whether more content lies below; -1 asks whether the list is scrolled
        // away from its top.
        canScrollDown = suggestedRecyclerView.canScrollVertically(1)
        canScrollUp = suggestedRecyclerView.canScrollVertically(-1)
    }

    private fun updateScrollDirection(event: MotionEvent) {
        // The first sample after start only records its position, so scrollDirection keeps its
        // last value for that event.
        if (lastRawY > -1) {
            scrollDirection = if (event.rawY > lastRawY) ScrollDirection.DOWN
            else if (event.rawY < lastRawY) ScrollDirection.UP
            else ScrollDirection.UNKNOWN
        }
        lastRawY = event.rawY.toInt()
    }

    /** DRAG TOUCH */
    private fun onDragTouch(handler: (MotionEvent) -> Unit, view: View, event: MotionEvent?): Boolean {
        handler.invoke(event!!)
        return true
    }

    /** SUGGESTED TOUCH */
    private fun onSuggestedTouch(view: View, event: MotionEvent?): Boolean {
        // Touches are handled only while the panel is shown, but this listener consumes them in
        // every case.
        if (suggestedLayout.isShown && event != null) {
            updateScrollDirection(event)
            updateScrollability()
            handleSuggestedTouch(event)
        }
        return true
    }

    /**
     * Routes one panel touch. A down is parked as a copy and also goes to the anchor. A move the
     * list should take replays the parked down to the list, then the move, and skips the anchor.
     * An intercepted move goes only to the anchor. An up goes to both. Other actions, such as
     * cancel, go nowhere.
     */
    private fun handleSuggestedTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchEvent = MotionEvent.obtain(event)
            }

            MotionEvent.ACTION_MOVE -> {
                if (!shouldInterceptDrag()) {
                    lastTouchEvent?.let {
                        forwardToSuggested(it)
                        lastTouchEvent = null
                    }
                    // Called on every move that scrolls the list, not only once per gesture.
                    scrollHandler?.invoke()
                    forwardToSuggested(event)
                    return
                }
                // Once the finger has moved past the touch slop, the parked press is dropped, so
                // a press that starts a drag is not replayed on the next up.
                if (isDragBeyondSlop(event)) lastTouchEvent = null
            }

            MotionEvent.ACTION_UP -> {
                lastTouchEvent?.let { forwardToSuggested(it) }
                lastTouchEvent = null
                forwardToSuggested(event)
            }

            else -> return
        }
        forwardToAnchor(event)
    }

    /**
     * && binds tighter than ||. Example: with the list at its top (canScrollUp false), a downward
     * finger is intercepted for dragging, while an upward finger scrolls the list.
     */
    private fun shouldInterceptDrag(): Boolean =
        dragInAction || scrollDirection == ScrollDirection.DOWN && !canScrollUp

    // Reports whether the finger has moved further from the press than the platform touch slop.
    private fun isDragBeyondSlop(event: MotionEvent): Boolean {
        if (lastTouchEvent != null) {
            // Example: with a touch slop of 24 px, a press at raw Y 500 and a move to 530 differ
            // by 30, so the parked press is dropped.
            return abs(event.rawY - lastTouchEvent!!.rawY) > ViewConfiguration.get(context).scaledTouchSlop
        }
        return false
    }

    private fun onPinReady(handler: () -> Unit) {
        handler.invoke()
    }

    /**
     * Passes the listener straight to the search input view.
     */
    override fun setAddressChangeListener(listener: FavoriteAddressEditTextView.AddressRemoveListener) {
        addressInputEditTextView.setAddressRemoveListener(listener)
    }

    /**
     * Returns a new anonymous listener on every read; use layoutListener to keep one instance.
     */
    private val mapOpenLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateMapOpenMargin()
            }
        }

    override fun getNameEditView(): View = nameEditText

    override fun getAddressChangeObservable(): PublishSubject<String> =
        addressInputEditTextView.contentChangeObservable

    override fun getAddressText(): String? = addressInputEditTextView.addressText

    override fun getSearchEditView(): View = addressInputEditTextView.searchEditText

    /**
     * The name watcher is always installed; each of the other three is installed only when its
     * callback is non-null.
     */
    override fun setSearchCallbacks(
        nameHandler: (String) -> Unit,
        entranceCallback: ((String) -> Unit)?,
        apartmentCallback: ((String) -> Unit)?,
        commentCallback: ((String) -> Unit)?,
    ) {
        addTextWatcher(nameEditText, nameHandler)
        entranceCallback?.let { addTextWatcher(entranceEditText, it) }
        apartmentCallback?.let { addTextWatcher(apartmentEditText, it) }
        commentCallback?.let { addTextWatcher(commentEditText, it) }
    }

    override fun getSearchFields(): View = suggestedLayout

    override fun refreshPinAddress() {
        pinView.onAttached()
    }

    override fun onAttached() {
    }

    override fun getTopBar(): TopBarView = topBarView

    override fun setNameAndAddress(name: String?, address: String?) {
        // The name goes into the search input's address text and the address into its subtitle.
        addressInputEditTextView.setAddressText(name)
        addressInputEditTextView.setSubtitle(address)
    }

    override fun attachMapCallbacks(
        mapListener: BaseMapView.MapListener,
        changeListener: AddressSelectionListener,
    ) {
        // attachMap may return null. mapView then stays null, and every method that uses mapView?
        // quietly does nothing.
        val map = FavoriteAddressMapSetup().attachMap(context, mapListener)
        mapView = map
        map?.let {
            mapContainer.addView(it)
            // Uses the margin stored by setPinInitial, so that call must come first for the pin to
            // be placed.
            it.setPinTopMargin(if (pinTopMargin > 0) pinTopMargin else 0)
            // Starts the camera at the position kept in MapSettings, without animation.
            it.moveCamera(MapSettings.getInstance().getPosition(), false)
            it.setFavoriteEditListener(changeListener)
        }
    }

    override fun showMap() {
        // The form, search panel and list are hidden. The pin's visibility is left as it is;
        // showPinDetails makes it visible.
        with(
            listOf(
                suggestedLayout, suggestedContainer, searchBackgroundLayout,
                nameInputLayout, addressTextView, entranceInputLayout,
                apartmentInputLayout, commentInputLayout, favoritesRecyclerView
            )
        ) { forEach { it.setVisibility(GONE) } }
        mapContainer.setVisibility(VISIBLE)
        mapTouchableLayer.setVisibility(VISIBLE)
        actionButton.setVisibility(VISIBLE)
    }

    override fun fillAddressFields(
        name: String?,
        address: String?,
        label: String?,
        entrance: String?,
        apartment: String?,
        comment: String?,
        showEntrance: Boolean,
        showApartment: Boolean,
        showComment: Boolean,
    ) {
        // Everything that belongs to the list, map and loading states is hidden before the form is
        // shown.
        favoritesRecyclerView.setVisibility(GONE)
        mapTouchableLayer.setVisibility(GONE)
        mapContainer.setVisibility(GONE)
        pinView.setVisibility(GONE)
        emptyListTextView.setVisibility(GONE)
        loadProgressBar.setVisibility(GONE)

        with(listOf(nameInputLayout, addressTextView)) { forEach { it.setVisibility(VISIBLE) } }
        entranceInputLayout.setVisibility(if (showEntrance) VISIBLE else GONE)
        apartmentInputLayout.setVisibility(if (showApartment) VISIBLE else GONE)
        commentInputLayout.setVisibility(if (showComment) VISIBLE else GONE)
        // A field that is hidden gets its text cleared rather than kept. If a watcher is
        // installed, this still fires its callback, with an empty string.
        entranceEditText.setText(if (showEntrance) entrance else null)
        apartmentEditText.setText(if (showApartment) apartment else null)
        commentEditText.setText(if (showComment) comment else null)
        // The suggestion panel becomes visible but keeps the top margin set at start-up, so it
        // stays below the visible area until it is moved.
        with(
            listOf(
                suggestedLayout, suggestedContainer, suggestedRecyclerView, mapOpenLayout
            )
        ) { forEach { it.setVisibility(VISIBLE) } }
        searchBackgroundLayout.setVisibility(GONE)
        // The label fills the editable name field. The name and address go to the read-only
        // address view, and refresh applies them.
        nameEditText.setText(label)
        addressTextView.setTitle(name)
        addressTextView.setSubtitle(address)
        addressTextView.refresh()
    }

    override fun showFavorites(addresses: List<*>?) {
        // A null list is shown as an empty adapter. Choosing the empty-list message is left to the
        // caller, through showEmptyList.
        favoritesAdapter.setItems(if (addresses != null) addresses else emptyList<Any>())
        with(listOf(favoritesRecyclerView)) { forEach { it.setVisibility(VISIBLE) } }
        // The adapter is told to redraw fully only after its items are replaced.
        favoritesAdapter.notifyDataSetChanged()
        with(
            listOf(
                emptyListTextView, loadProgressBar, nameInputLayout, addressTextView,
                entranceInputLayout, apartmentInputLayout, commentInputLayout,
                mapTouchableLayer, mapContainer, pinView, suggestedLayout,
                addressInputEditTextView, suggestedRecyclerView, mapOpenLayout,
                searchBackgroundLayout
            )
        ) { forEach { it.setVisibility(GONE) } }
    }

    override fun showEmptyList() {
        // Shows only the empty message; the list, the form, the map and the search views are all
        // hidden.
        with(listOf(emptyListTextView)) { forEach { it.setVisibility(VISIBLE) } }
        with(
            listOf(
                loadProgressBar, favoritesRecyclerView, nameInputLayout, addressTextView,
                entranceInputLayout, apartmentInputLayout, commentInputLayout,
                mapTouchableLayer, mapContainer, pinView, suggestedLayout,
                addressInputEditTextView, suggestedRecyclerView, mapOpenLayout,
                searchBackgroundLayout
            )
        ) { forEach { it.setVisibility(GONE) } }
    }

    override fun setMapOpenLayoutListenerEnabled(isVisible: Boolean) {
        // Adds or removes the stored listener on this view's observer. Calls should alternate so
        // the listener is not added again while already active.
        val observer = layoutListener
        if (isVisible) viewTreeObserver.addOnGlobalLayoutListener(observer)
        else viewTreeObserver.removeOnGlobalLayoutListener(observer)
    }

    override fun setAddressProgressVisible(isEnabled: Boolean) {
        addressInputEditTextView.showProgress(isEnabled)
    }

    override fun setLoadProgressVisible(isVisible: Boolean) {
        loadProgressBar.setVisibility(if (isVisible) VISIBLE else GONE)
    }

    override fun destroyMap() {
        // The map's listener is cleared after onDestroy and the reference dropped, so later map
        // calls do nothing until attachMapCallbacks runs again.
        mapView?.let {
            it.onDestroy()
            it.setListener(null)
        }
        mapView = null
    }

    /**
     * The handler may be null. It runs after the animated hide when details are showing, and at
     * once otherwise.
     */
    override fun hidePinDetails(handler: (() -> Unit)?) {
        if (pinView.getVisibility() != VISIBLE) ViewAnimations2.setVisibilityAnimatedGone(pinView, true, null)
        if (pinView.isDetailsShown()) {
            val callback = { invokeSafely(handler) }
            pinView.hideDetailsWithCallback(true) { callback?.invoke() }
        } else handler?.invoke()
    }

    /**
     * The pin is made visible first. The handler runs after the details animate in if they were
     * hidden, and at once otherwise.
     */
    override fun showPinDetails(handler: () -> Unit) {
        if (pinView.getVisibility() != VISIBLE) pinView.setVisibility(VISIBLE)
        if (pinView.isDetailsHidden()) {
            val callback = { onPinReady(handler) }
            pinView.showDetails { callback?.invoke() }
        } else handler.invoke()
    }

    override fun subscribeToAddressUpdates() {
        mapView?.subscribeToAddressUpdates()
    }

    override fun clearSearch() {
        mapView?.clearSearch()
    }

    override fun dismissSnackbar() {
        // Dismisses only when the snackbar exists and is on screen.
        snackbar?.let {
            if (it.isShown) it.dismiss()
        }
    }

    override fun setPinProgressVisible(isVisible: Boolean) {
        // true shows request progress on the pin; false brings back the edit pencil after a delay.
        if (isVisible) {
            pinView.showRequestProgress()
        } else {
            pinView.showEditPencilDelayed()
        }
    }

    override fun enableSuggestedIntercept() {
        suggestedLayout.setInterceptable(true)
    }

    override fun clearInputFocus() {
        // Clears focus on each of the four form fields; the search field is left alone.
        nameEditText.clearFocus()
        entranceEditText.clearFocus()
        apartmentEditText.clearFocus()
        commentEditText.clearFocus()
    }

    override fun setActionButtonText(text: String) {
        actionButton.setText(text)
    }

    override fun setActionButtonVisible(isVisible: Boolean) {
        actionButton.setVisibility(if (isVisible) VISIBLE else GONE)
    }

    override fun setShowMapClickHandler(handler: () -> Unit) {
        mapOpenLayout.setOnClickListener { onShowMapClick(handler, it) }
    }

    override fun setHideSearchClickHandler(handler: () -> Unit) {
        searchBackgroundLayout.setOnClickListener { onSearchBackgroundClick(handler, it) }
    }

    override fun setOpenSearchClickHandler(handler: () -> Unit) {
        addressTextView.getClickableView().setOnClickListener { onOpenSearchClick(handler, it) }
    }

    override fun setActionButtonClickHandler(handler: () -> Unit) {
        actionButton.setOnClickListener { onActionButtonClick(handler, it) }
    }

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        topBarView.onAttached()
    }

    override fun getBackgroundView(): View = searchBackgroundLayout

    override fun setSearchViewsVisible(isVisible: Boolean) {
        // One visibility value is applied to the search input, the suggestion list and both
        // map-open views.
        val visible = if (isVisible) VISIBLE else GONE
        with(
            listOf(
                addressInputEditTextView, suggestedRecyclerView,
                mapOpenLayout, mapOpenTextView
            )
        ) { forEach { it.setVisibility(visible) } }
    }

    override fun moveMapTo(position: MapGeoPosition, animate: Boolean) {
        mapView?.moveCamera(position, animate)
    }

    override fun setMapTouchListener(listener: MapViewTouchableLayer.TouchListener) {
        // Installing the listener also turns on map interaction in the touchable layer.
        mapTouchableLayer.setListener(listener)
        mapTouchableLayer.setMapUserInteractionEnabled(true)
    }

    override fun onMapTouch(event: MotionEvent) {
        // Events coming from the touchable layer are handed back to the map container, so the map
        // still receives the gestures.
        mapContainer.dispatchTouchEvent(event)
    }

    override fun setPinInitial(margin: Int) {
        // Non-positive margins are ignored, and in that case no pin state changes. A positive
        // margin is stored for attachMapCallbacks and applied at once. The pin is then hidden with
        // its details collapsed, without animation, until showPinDetails runs.
        if (margin > 0) {
            pinTopMargin = margin
            setMargin(margin)
            pinView.setVisibility(GONE)
            pinView.setPoint(3)
            pinView.requestLayout()
            pinView.hideDetails(false)
        }
    }

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocode)
    }

    override fun setSuggestionHandlers(clickHandler: (Int) -> Unit, deleteHandler: (Int) -> Unit) {
        // The row click and the delete action each pass the adapter position straight to the given
        // handler.
        favoritesAdapter.setItemClickListener { onFavoriteItemClick(clickHandler, it) }
        favoritesAdapter.setDeleteListener(DeleteListenerAdapter(deleteHandler))
    }

    override fun showSearchResults(results: List<*>?) {
        // A null list becomes an empty one. After the data is replaced, the list scrolls smoothly
        // back to its first row.
        suggestedAdapter.setItems(if (results != null) results else emptyList<Any>())
        with(listOf(suggestedRecyclerView)) { forEach { it.setVisibility(VISIBLE) } }
        suggestedAdapter.notifyDataSetChanged()
        suggestedRecyclerView.smoothScrollToPosition(0)
    }

    override fun setRecentItemListener(clickHandler: (Int) -> Unit) {
        suggestedAdapter.setItemClickListener { onRecentItemClick(clickHandler, it) }
    }

    override fun setupTopBar(backClickHandler: Callback?) {
        // The title is set from the favorites string resource and both buttons are styled white.
        // The handler runs on back clicks and may be null.
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.getContext().getString(R.string.menu_item_favorite_addresses))
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.getBackButton().setOnClickListener { onBackButtonClick(backClickHandler, it) }
        topBarView.setBackButtonState(true, false)
        topBarView.onAttached()
    }

    override fun setDragInAction(dragInAction: Boolean) {
        this.dragInAction = dragInAction
    }

    override fun setSelectionHandler(dragHandler: (MotionEvent) -> Unit) {
        // The anchor sends raw events to the drag handler. The panel's own touches go through
        // onSuggestedTouch, which forwards events to the list and to the anchor.
        draggableAnchorView.setOnTouchListener { view, event ->
            onDragTouch(dragHandler, view, event)
        }
        suggestedLayout.setOnTouchListener { view, event ->
            onSuggestedTouch(view, event)
        }
    }

    override fun focusNameField() {
        nameEditText.requestFocus()
    }

    override fun setScrollEventHandler(handler: (() -> Unit)?) {
        scrollHandler = handler
    }

    override fun showConfirmDialog(
        text: String,
        actionText: String?,
        callback: (() -> Unit)?,
    ) {
        // The single snackbar is attached to rootLayout when first created. Later calls dismiss it
        // if it is on screen, then update its text and action and show it again.
        snackbar?.let {
            if (it.isShown) it.dismiss()
        }
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }
        snackbar?.setText(text)
        // With no action text given, the button uses the error dialog's string resource.
        val btnText = actionText ?: context.getString(R.string.app_error_dialog_btn)
        snackbar?.setAction(btnText) { onSnackbarAction(callback, it) }
        snackbar?.show()
    }

    override fun resetState() {
        // This, like showMapPin, only refreshes the cached list scroll flags.
        updateScrollability()
    }

    override fun showMapPin() {
        updateScrollability()
    }

    override fun markGeocodeStartTime() {
        mapView?.markGeocodeStartTime()
    }

    private fun onBackButtonClick(handler: Callback?, v: View) {
        handler?.call()
    }

    private fun onShowMapClick(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    private fun onSearchBackgroundClick(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    private fun onOpenSearchClick(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    private fun onActionButtonClick(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    private fun onFavoriteItemClick(clickHandler: (Int) -> Unit, position: Int) {
        clickHandler.invoke(position)
    }

    private fun onRecentItemClick(clickHandler: (Int) -> Unit, position: Int) {
        clickHandler.invoke(position)
    }

    private fun onSnackbarAction(callback: (() -> Unit)?, v: View) {
        // Dismisses first, then runs the optional callback. snackbar is non-null here because the
        // action is attached only after it is created.
        snackbar!!.dismiss()
        callback?.invoke()
    }

    /** HELPERS */
    private fun forwardToSuggested(event: MotionEvent) {
        // Dispatches to the container holding the list, so the container routes the event to its
        // children.
        suggestedContainer.dispatchTouchEvent(event)
    }

    private fun forwardToAnchor(event: MotionEvent) {
        draggableAnchorView.dispatchTouchEvent(event)
    }

    /**
     * Runs the handler only when it is non-null.
     */
    private fun invokeSafely(handler: (() -> Unit)?) {
        handler?.invoke()
    }

    /**
     * Reports the field's full text to the callback on each change. After each change it also sets
     * the text color, active or inactive, based on whether the field is empty. The view is held
     * only to get a Context for colors.
     */
    private class AddressTextWatcher(
        private val text: TextInputEditText,
        private val favoriteView: FavoriteAddressView,
        private val callback: (String) -> Unit,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            callback.invoke(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {
            val color = if (s.toString().isNotEmpty()) {
                ContextCompat.getColor(favoriteView.context, R.color.toolbar_title_text_color)
            } else {
                ContextCompat.getColor(favoriteView.context, R.color.favorite_inactive_text_color)
            }
            text.setTextColor(color)
        }
    }
}
