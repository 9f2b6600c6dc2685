/*
 * Shows a history of bundles as either a list or a detail screen, swapping the two views in and
 * out of one content container in the inflated layout. The list and detail views are built in code
 * during init, alongside the layout lookups, so every member below relies on init having run
 * first. Switching to the list expands the top bar and pins the content under a guideline;
 * switching to detail fades the top bar out and pins the content to the root's top. One Snackbar
 * is reused for messages, and the progress bar and a white overlay are toggled independently.
 */
package app.renvilor.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem
import com.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView
import com.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

import java.util.concurrent.ConcurrentHashMap

class RenviLorView2(context: Context) : OverScrollContainer(context), RenviLorView {

    /**
     * Bound from the inflated layout by findViews during init; reading any of these before that
     * throws.
     */
    lateinit var whiteFlapView: View
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var topBarView: TopBarView
    lateinit var rootView: ConstraintLayout
    lateinit var emptyHistoryTextView: TextView

    private var snackbar: Snackbar? = null

    /**
     * Created in code rather than found in the layout; only one of them at a time is placed in the
     * content container.
     */
    private lateinit var listView: RenviLorListView
    private lateinit var detailView: RenviLorDetailView

    init {
        inflateLayout()
    }

    override fun getAnimationState(): RenviLorDetailView.DisplayMode = detailView.currentAnimationState

    /**
     * The state is assigned after onBackgroundTapped, so it is what the property holds when this
     * returns, whatever that call set.
     */
    override fun setAnimationState(state: RenviLorDetailView.DisplayMode) {
        detailView.onBackgroundTapped()
        detailView.currentAnimationState = state
    }

    override fun onAttached() = let { }

    /**
     * Exactly one of the empty message and the list is visible; GONE rather than INVISIBLE also
     * frees the hidden view's layout space.
     */
    override fun setEmptyStateVisible(show: Boolean) {
        when (show) {
            true -> {
                emptyHistoryTextView.visibility = VISIBLE
                listView.visibility = GONE
            }
            else -> {
                emptyHistoryTextView.visibility = GONE
                listView.visibility = VISIBLE
            }
        }
    }

    override fun showBundles(bundles: List<RenviLorItem>?, listener: ((Boolean) -> Unit)?, listUpdateHandler: () -> Unit) {
        // The detail screen sets the top bar to GONE, so coming back to the list expands it only
        // when it is still gone.
        if (topBarView.visibility == GONE) {
            ViewTransitions.expandHeaderView(topBarView) { doNothing() }
        }

        constrainContentToGuideline()
        // A completed load ends any refresh still shown on the list's swipe layout.
        listView.swipeRefreshLayout.isRefreshing = false
        // bundles may be null and is passed to the adapter unchanged; notifyDataSetChanged below
        // redraws the whole list.
        listView.adapter.setItems(bundles)
        // The plain handler is wrapped so the list view can call it through its Listener interface
        // on refresh.
        listView.listener = ListUpdateListener(listUpdateHandler)
        listView.itemSelectionListener = listener
        listView.adapter.notifyDataSetChanged()

        val contentViewId = R.id.bundles_history_view_content
        // Re-adding is skipped when the list is already shown, so repeated loads keep the same
        // view in place.
        if (!isViewInContainer(contentViewId, listView)) {
            showInContainer(contentViewId, listView)
        }
    }

    override fun setProgressVisible(shouldShowProgress: Boolean, shouldShowWhiteFlap: Boolean) {
        waitProgress.visibility = if (shouldShowProgress) VISIBLE else GONE
        whiteFlapView.visibility = if (shouldShowWhiteFlap) VISIBLE else GONE
    }

    override fun showBundleDetail(bundle: RenviLorItem, orders: List<JaldaToOrder>, backClickHandler: (() -> Unit)?,
        workType: WorkType?, workTypes: List<WorkType>?, bundleTypeIndex: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>?,
        orderSelectListener: ((Long) -> Unit)?) {

        // The fade-out ends by setting GONE, which is the state showBundles checks before
        // expanding the bar again.
        if (topBarView.visibility != GONE) {
            ViewTransitions.fadeOutView(topBarView) { topBarView.visibility = GONE }
        }

        // With the top bar hidden, the content is pinned to the root's top so the detail view
        // takes the freed space.
        constrainContentToRoot()

        detailView.orderSelectListener = orderSelectListener
        detailView.currentBundle = OrderBundle(bundle)
        detailView.setOrders(orders)
        detailView.showCrewInfo()
        detailView.backClickHandler = backClickHandler
        detailView.workType = workType
        detailView.workTypes = workTypes
        detailView.orderBundles = bundleTypeIndex

        val contentViewId = R.id.bundles_history_view_content
        if (!isViewInContainer(contentViewId, detailView)) {
            showInContainer(contentViewId, detailView)
        }

        // refreshMap runs 500 ms after the detail view is attached, which lets it get into the
        // container first.
        detailView.postDelayed({ detailView.refreshMap() }, 500L)
    }

    /**
     * Both delegate to the detail view whether or not it is currently in the container.
     */
    override fun refreshMap() = detailView.refreshMap()

    override fun releaseMap() = detailView.releaseMap()

    /**
     * Makes the top bar a white, titled bar whose back button calls response; with a null response
     * the button does nothing.
     */
    override fun setupTopBar(response: Callback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.bundles_history_menu_title))
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            backButton.setOnClickListener { v -> onBackClick(response, v) }
            setBackButtonState(true, false)
            onAttached()
        }
    }

    override fun showDialog(text: String, buttonText: String?, handler: (() -> Unit)?) {
        // A visible message is dismissed before its text and action are replaced, so only the
        // latest one is shown.
        if (snackbar?.isShown == true) {
            snackbar!!.dismiss()
        }

        if (snackbar == null) {
            // Created once and anchored to rootView; -1 is Snackbar.LENGTH_SHORT. Later calls
            // reuse this instance and only replace its text and action.
            snackbar = Snackbar.make(rootView, text, -1)
        }
        snackbar!!.setText(text)
        var buttonLabel = buttonText
        // A null button text falls back to the app's error-dialog button label.
        if (buttonLabel == null) {
            buttonLabel = context.getString(R.string.app_error_dialog_btn)
        }
        snackbar!!.setAction(buttonLabel) { v -> onSnackbarAction(handler, v) }
        snackbar!!.show()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the layout's views become children of this container and
        // findViews can look them up on it.
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_view, this, true)
        findViews()
        setEmptyHistoryMessage()
    }

    private fun onBackClick(response: Callback?, v: View) {
        response?.call()
    }

    private fun setEmptyHistoryMessage() {
        emptyHistoryTextView.setText(R.string.bundles_history_empty)
    }

    /**
     * Dismisses first, then runs handler, which may be null; snackbar is non-null here because the
     * action is set only after it is created.
     */
    private fun onSnackbarAction(handler: (() -> Unit)?, v: View) {
        snackbar!!.dismiss()
        handler?.invoke()
    }

    private fun findViews() {
        rootView = findViewById(R.id.bundles_history_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        containerFrameLayout = findViewById(R.id.bundles_history_view_content)
        waitProgress = findViewById(R.id.bundles_history_wait_progress)
        whiteFlapView = findViewById(R.id.bundles_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.bundles_history_history_empty)
        listView = RenviLorListView(context)
        detailView = RenviLorDetailView(context)
    }

    private fun constrainContentToRoot() {
        val constraintSet = ConstraintSet()
        // clone copies the root's current constraints, so applying the set changes only the
        // content's top edge.
        constraintSet.clone(rootView)
        constraintSet.connect(R.id.bundles_history_view_content, ConstraintSet.TOP, R.id.bundles_history_root_view, ConstraintSet.TOP)
        constraintSet.applyTo(rootView)
        rootView.requestLayout()
    }

    /**
     * Pins the content's top below the guideline for the list screen; otherwise the same steps as
     * constrainContentToRoot.
     */
    private fun constrainContentToGuideline() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootView)
        constraintSet.connect(R.id.bundles_history_view_content, ConstraintSet.TOP, R.id.guideline, ConstraintSet.BOTTOM)
        constraintSet.applyTo(rootView)
        rootView.requestLayout()
    }

    private class ListUpdateListener(private val listUpdate: () -> Unit) : RenviLorListView.Listener {
        override fun onRefresh() = listUpdate()

    }

    /**
     * No-op completion callback for the top bar expansion in showBundles.
     */
    private fun doNothing() = let { }

}
