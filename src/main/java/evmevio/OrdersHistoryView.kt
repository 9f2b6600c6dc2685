/*
 * Hosts the order-history screens: it inflates a layout holding a content frame, a progress bar, a
 * white flap and an empty-history label, then builds seven child views once at construction. Each
 * interface call either forwards data to one of those children or attaches a child to the content
 * frame, after first checking that it isn't already there. The feedback and comment screens share
 * state: the feedback listener clears the comment, updateCommentTitle copies the comment into the
 * feedback title, and setOrderItems resets both. setupTopBar must run before setTopBarTitle,
 * because the top bar is only assigned there.
 */
package evmevio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.widget.OverScrollContainer
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryDetailsView
import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryDetailView
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import orderhistory.ChatMapView
import orderhistory.CommentView
import orderhistory.ChatView2 as OrderChatView
import orderhistory.OrderFeedbackView
import orderhistory.OrdersHistoryView as OrdersHistoryListView
import orderhistory.OrdersHistoryTrackView
import address.model.ButtonStyle

/**
 * Hosts one child screen at a time in evmevio_content; each show method attaches its
 * subview only if it isn't already there, so repeated calls never stack duplicates.
 */
class OrdersHistoryView(context: Context) : OverScrollContainer(context), OrdersHistoryDetailsView {

    /**
     * These five are bound from the inflated layout in bindViews during init, so they are set
     * before any interface method can run.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView
    /**
     * Each child screen is created once in bindViews and kept for the life of this view, so values
     * set on it persist between attachments.
     */
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView
    private lateinit var chatView: OrderChatView
    private lateinit var chatMapView: ChatMapView
    private lateinit var feedbackView: OrderFeedbackView
    private lateinit var commentView: CommentView

    /**
     * Created on the first showSnackbar and reused after that; while it is null, dismissSnackbar
     * does nothing.
     */
    private var snackbar: Snackbar? = null
    /**
     * Assigned only in setupTopBar; calling setTopBarTitle before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBarView: TopBarView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the inflated views become children of this container, which
        // lets bindViews find them with findViewById right away.
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.evmevio_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        // These children are only constructed here and stay detached until a show method,
        // setupItemActions, setupItemState or setOrderItems adds one to the content frame.
        listView = OrdersHistoryListView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView(context)
        chatView = OrderChatView(context)
        chatMapView = ChatMapView(context)
        feedbackView = OrderFeedbackView(context)
        commentView = CommentView(context)
    }

    /**
     * Answers from the detail view whether or not that view is currently attached.
     */
    override fun isTransporterInfoVisible(): Boolean {
        return detailView.isTransporterInfoVisible()
    }

    /**
     * Wraps a plain Kotlin lambda as the list view's RefreshListener, so setRefreshHandler can
     * accept a function; onRefresh only runs it.
     */
    internal class ListenerAdapter(
            private val handler: () -> Unit
    ) : OrdersHistoryListView.RefreshListener {

        override fun onRefresh() {
            handler.invoke()
        }

    }

    override fun setupItemActions(
            currentHistoryItem: OrdersHistoryItem,
            addCommentClickHandler: () -> Unit,
            saveFeedbackClickHandler: () -> Unit,
            addPhotoLinkHandler: () -> Unit,
            showImageClickHandler: (String) -> Unit) {

        // The item and all handlers are rebound on every call, and a fresh listener object
        // replaces the previous one.
        feedbackView.apply {
            historyItem = currentHistoryItem
            setCommentClickHandler(addCommentClickHandler)
            setSendClickHandler(saveFeedbackClickHandler)
            setAddPhotoLinkHandler(addPhotoLinkHandler)
            this.showImageClickHandler = showImageClickHandler

            listener = object : OrderFeedbackView.FeedbackListener {

                // The pending comment is dropped once the comment link comes back with the rating
                // cleared.
                override fun onCommentAvailable(wasSent: Boolean) {
                    if (wasSent) {
                        commentView.comment = null
                    }
                }

            }
        }
        // When the feedback view is already attached, only the bindings above change and nothing
        // is added a second time.
        if (!isViewInContainer(R.id.evmevio_content, feedbackView)) {
            showInContainer(R.id.evmevio_content, feedbackView)
        }
    }

    override fun setTopBarTitle(title: String, subTitle: String?) {
        // Uses the top bar stored by setupTopBar and calls onAttached again after the titles
        // change.
        topBarView.setTitles(title, subTitle)
        topBarView.onAttached()
    }

    override fun hideEmptyHistory() {
        // Clears the text, then animates the label toward gone; showEmptyHistory sets the text
        // again.
        emptyHistoryTextView.text = null
        ViewAnimations2.setVisibilityAnimatedGone(emptyHistoryTextView, false, null)
    }

    override fun showOrderChat(currentHistoryItem: OrdersHistoryItem) {
        chatView.apply {
            // The chat item is set before the attach check, so an already-attached chat view still
            // gets the new item.
            historyItem = currentHistoryItem
        }
        if (!isViewInContainer(R.id.evmevio_content, chatView)) {
            showInContainer(R.id.evmevio_content, chatView)
        }
    }

    override fun setSendFiles(oldListCopy: List<String>) {
        // The file list goes to the feedback view first, then its photos are replaced with a new
        // empty list, so photos picked earlier are dropped.
        feedbackView.setSendFiles(oldListCopy)
        feedbackView.setPhotos(ArrayList())
    }

    override fun showOrderTrack(currentHistoryItem: OrdersHistoryItem) {
        // Only attaches the track view; nothing else is set on it here.
        if (!isViewInContainer(R.id.evmevio_content, trackView)) {
            showInContainer(R.id.evmevio_content, trackView)
        }
    }

    override fun setupItemState(
            currentHistoryItem: OrdersHistoryItem,
            mapClickHandler: () -> Unit,
            errorShowHandler: () -> Unit,
            mapVisible: Boolean,
            canRepeatOrder: Boolean,
            mapLoadHandler: (() -> Unit)?,
            imageClickHandler: (Int) -> Unit,
            repeatClickHandler: () -> Unit,
            moreOptionsClickHandler: () -> Unit,
            refreshHandler: () -> Unit,
            ratingVisible: Boolean,
            commentVisible: Boolean,
            agreementVisible: Boolean,
            agreementLoadHandler: () -> Unit,
            transporterVisible: Boolean,
            transporterLoadHandler: () -> Unit) {

        // The detail view is attached before the handlers and content are bound; the calls after
        // it run in this order, with onAttached before setOptionsVisible, so the buttons' visibility
        // is applied last.
        detailView.apply {
            historyItem = currentHistoryItem
            if (!isViewInContainer(R.id.evmevio_content, detailView)) {
                showInContainer(R.id.evmevio_content, detailView)
            }

            setMapClickHandler(mapClickHandler)
            setRefreshLayout(refreshHandler)
            errorHandler = errorShowHandler
            // Note that setRatingVisible receives mapVisible and mapLoadHandler, while
            // ratingVisible is applied separately through setOptionsVisible at the end.
            setRatingVisible(mapVisible, mapLoadHandler)
            updateRating()
            setImageSelectHandler(imageClickHandler)
            setButtonClickHandlers(repeatClickHandler, moreOptionsClickHandler)
            stopRefreshing()
            setCanRepeatOrder(canRepeatOrder)
            // The statistics section's visibility comes from commentVisible.
            setStatisticsVisible(commentVisible)
            setAgreementVisible(agreementVisible, agreementLoadHandler)
            setTransporterLinkVisible(transporterVisible, transporterLoadHandler)
            onAttached()
            setOptionsVisible(ratingVisible)
        }
    }

    override fun showOrderChatMap(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.evmevio_content, chatMapView)) {
            showInContainer(R.id.evmevio_content, chatMapView)
        }
    }

    /**
     * Does nothing here; a caller that relies on it gets no effect.
     */
    override fun updateView() {}

    override fun showEmptyHistory() {
        // Sets the empty-history message and animates the text view into view, the reverse of
        // hideEmptyHistory.
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        ViewAnimations2.setVisibilityAnimatedGone(emptyHistoryTextView, true, null)
    }

    override fun getCommentInput(): View {
        return commentView.orderComment
    }

    override fun showSnackbar(message: String, buttonText: String?, clickHandler: (() -> Unit)?) {
        // A snackbar that is still on screen is dismissed first, so at most one is shown by this
        // view at a time.
        snackbar?.let { if (it.isShown) it.dismiss() }

        if (snackbar == null) {
            // Built only once, anchored to rootView with LENGTH_SHORT; later calls reuse it and
            // only replace the text and action below.
            snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(message)
        var newButtonText = buttonText
        // A null buttonText falls back to the app_error_dialog_btn string; for example,
        // showSnackbar("x", null, null) shows "x" with that button, which only dismisses.
        if (newButtonText == null) {
            newButtonText = context.getString(R.string.app_error_dialog_btn)
        }
        // The action dismisses the snackbar before it runs clickHandler, and a null handler makes
        // the button only dismiss.
        snackbar!!.setAction(newButtonText) {
            snackbar!!.dismiss()
            clickHandler?.invoke()
        }
        snackbar!!.show()
    }

    /**
     * Attaches the list, loads the items, then resets the feedback view and clears the comment, so
     * any pending feedback or comment input is discarded when the list is refilled.
     */
    override fun setOrderItems(itemsList: ArrayList<OrdersHistoryItem>) {
        if (!isViewInContainer(R.id.evmevio_content, listView)) {
            showInContainer(R.id.evmevio_content, listView)
        }
        listView.setOrdersListContent(itemsList)
        feedbackView.reset()
        commentView.clearComment()
    }

    override fun getCommentValue(): String? {
        // Null when no comment is set, for example after the feedback listener cleared it because
        // feedback was sent.
        return commentView.comment
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem? {
        return feedbackView.historyItem
    }

    override fun getFavoriteKind(): String {
        return feedbackView.favoriteKind
    }

    override fun getRatingValue(): Int {
        return feedbackView.ratingValue
    }

    override fun dismissSnackbar() {
        // Safe to call at any time; it only dismisses a snackbar that exists and is shown.
        snackbar?.let { if (it.isShown) it.dismiss() }
    }

    override fun selectFilter(rating: Int) {
        listView.selectFilter(rating)
    }

    override fun setProgressVisible(showProgress: Boolean, showWhiteFlap: Boolean) {
        // The two flags are independent, and GONE rather than INVISIBLE means a hidden view takes
        // up no layout space.
        waitProgress.visibility = if (showProgress) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (showWhiteFlap) View.VISIBLE else View.GONE
    }

    override fun hideTransporterInfo() {
        detailView.hideTransporterInfo()
    }

    /**
     * The feedbackView parameter shadows the field, so the View passed in goes to the detail view
     * and the feedback screen isn't involved.
     */
    override fun setTransporterInfo(title: String?, message: String?, feedbackView: View?) {
        detailView.setTransporterInfo(title, message, feedbackView)
    }

    override fun showOrderComment(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.evmevio_content, commentView)) {
            showInContainer(R.id.evmevio_content, commentView)
        }
    }

    override fun setChatListener(listener: ChatView.ChatListener?) {
        chatView.setChatListener(listener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackView.feedbackWasSent = wasSent
    }

    override fun setRefreshHandler(refreshHandler: () -> Unit) {
        // Each call hands the list view a new adapter wrapping the given handler.
        listView.setListener(ListenerAdapter(refreshHandler))
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun stopAgreementDownload() {
        detailView.stopAgreementDownload()
    }

    override fun updateCommentTitle() {
        // A null comment becomes an empty string, so the feedback title is still set when there is
        // no comment.
        val commentTitle = commentView.comment ?: ""
        feedbackView.setCommentTitle(commentTitle)
    }

    override fun setupTopBar(
            topBarView: TopBarView,
            clickCallback: Callback?,
            title: String) {

        // Stored so that setTopBarTitle can reach the same bar later.
        this.topBarView = topBarView
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            applyTitleStyle()
            // The same WHITE style is used for both the bar background and the back button
            // background.
            val buttonStyle = ButtonStyle.WHITE
            setBackgroundType(buttonStyle)
            setBackBackgroundType(buttonStyle)
            // The callback is optional; when it is null, clicks do nothing.
            setClickListener { clickCallback?.call() }
            setTitle(title)
            onAttached()
        }
    }

    override fun setupFilterTabs(visible: Boolean, handler: (Int) -> Unit) {
        // Forwards both the visibility flag and the tab handler to the list view's filter chips.
        listView.showFilterChips(visible, handler)
    }

}
