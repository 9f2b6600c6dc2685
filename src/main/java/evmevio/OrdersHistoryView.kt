package evmevio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.widget.OverScrollContainer
import callbacks.BooleanCallback
import callbacks.ClickHandler
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryDetailsView
import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryDetailView
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView
import listeners.Callback
import orderhistory.ChatMapView
import orderhistory.CommentView
import orderhistory.OrderChatView
import orderhistory.OrderFeedbackView
import orderhistory.OrdersHistoryListView
import orderhistory.OrdersHistoryTrackView
import address.model.ButtonStyle

/**
 * Hosts one child screen at a time in evmevio_content; each show method attaches its
 * subview only if it isn't already there, so repeated calls never stack duplicates.
 */
class OrdersHistoryView(context: Context) : OverScrollContainer(context), OrdersHistoryDetailsView {

    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView
    private lateinit var chatView: OrderChatView
    private lateinit var chatMapView: ChatMapView
    private lateinit var feedbackView: OrderFeedbackView
    private lateinit var commentView: CommentView

    private var snackbar: Snackbar? = null
    private lateinit var topBarView: TopBarView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        bindViews()
    }

    /**
     * Layout views come from the inflated XML; the screen subviews are created here but only
     * attached to the container when first shown.
     */
    private fun bindViews() {
        rootView = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.evmevio_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        listView = OrdersHistoryListView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView(context)
        chatView = OrderChatView(context)
        chatMapView = ChatMapView(context)
        feedbackView = OrderFeedbackView(context)
        commentView = CommentView(context)
    }

    override fun isFeedbackEnabled(): Boolean {
        return detailView.isFeedbackEnabled()
    }

    /**
     * Adapts a plain ClickHandler to the list view's refresh listener, so a pull-to-refresh runs
     * the handler.
     */
    internal class ListenerAdapter(
            private val handler: ClickHandler
    ) : OrdersHistoryListView.RefreshListener {

        override fun onRefresh() {
            handler.invoke()
        }

    }

    override fun setupItemActions(
            currentHistoryItem: OrdersHistoryItem,
            addCommentClickHandler: ClickHandler,
            saveFeedbackClickHandler: ClickHandler,
            addPhotoLinkHandler: ClickHandler,
            showImageClickHandler: BooleanCallback) {

        feedbackView.apply {
            setHistoryItem(currentHistoryItem)
            bindAddCommentHandler(addCommentClickHandler)
            bindSaveFeedbackHandler(saveFeedbackClickHandler)
            setAddPhotoLinkHandler(addPhotoLinkHandler)
            setShowImageClickHandler(showImageClickHandler)

            setListener(object : OrderFeedbackView.FeedbackListener {

                // The pending comment is cleared only after a successful send, so a failed send
                // keeps the text for retry.
                override fun onFeedbackSent(wasSent: Boolean) {
                    if (wasSent) {
                        commentView.setComment(null)
                    }
                }

            })
        }
        // The feedback view is configured first and attached afterwards, so repeat calls update
        // handlers on the already attached instance.
        if (!isViewInContainer(R.id.evmevio_content, feedbackView)) {
            showInContainer(R.id.evmevio_content, feedbackView)
        }
    }

    override fun setTopBarTitle(title: String, subTitle: String?) {
        topBarView.setTitles(title, subTitle)
        topBarView.refreshView()
    }

    override fun hideFilters() {
        // The text is cleared before animating, so the message doesn't show again if the view is
        // made visible by other code.
        emptyHistoryTextView.text = null
        AnimationHelper.setVisibilityAnimatedGone(emptyHistoryTextView, false, null)
    }

    override fun showItemDetails(currentHistoryItem: OrdersHistoryItem) {
        chatView.apply {
            setHistoryItem(currentHistoryItem)
        }
        if (!isViewInContainer(R.id.evmevio_content, chatView)) {
            showInContainer(R.id.evmevio_content, chatView)
        }
    }

    override fun setOrdersList(oldListCopy: MutableList<OrdersHistoryItem>) {
        // The send-files list takes the caller's list as given, and the photo list is replaced
        // with an empty one each time.
        feedbackView.setSendFiles(oldListCopy)
        feedbackView.setPhotos(ArrayList())
    }

    override fun setSelectedItem(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.evmevio_content, trackView)) {
            showInContainer(R.id.evmevio_content, trackView)
        }
    }

    override fun setupItemState(
            currentHistoryItem: OrdersHistoryItem,
            mapClickHandler: ClickHandler,
            errorShowHandler: ClickHandler,
            mapVisible: Boolean,
            canRepeatOrder: Boolean,
            mapLoadHandler: ClickHandler?,
            imageClickHandler: BooleanCallback,
            repeatClickHandler: ClickHandler,
            moreOptionsClickHandler: ClickHandler,
            refreshHandler: ClickHandler,
            ratingVisible: Boolean,
            commentVisible: Boolean,
            agreementVisible: Boolean,
            agreementLoadHandler: ClickHandler,
            transporterVisible: Boolean,
            transporterLoadHandler: ClickHandler) {

        // The detail view is attached before the handlers and content are bound; the calls after
        // it run in this order, with refreshView before setRatingVisible, so rating visibility is
        // applied last.
        detailView.apply {
            setHistoryItem(currentHistoryItem)
            if (!isViewInContainer(R.id.evmevio_content, detailView)) {
                showInContainer(R.id.evmevio_content, detailView)
            }

            setMapClickHandler(mapClickHandler)
            setRefreshLayout(refreshHandler)
            setErrorHandler(errorShowHandler)
            setupMap(mapVisible, mapLoadHandler)
            bindContent()
            setImageSelectHandler(imageClickHandler)
            setupButtons(repeatClickHandler, moreOptionsClickHandler)
            bindOrderInfo()
            setCanRepeatOrder(canRepeatOrder)
            setCommentVisible(commentVisible)
            setupAgreement(agreementVisible, agreementLoadHandler)
            setupTransporter(transporterVisible, transporterLoadHandler)
            refreshView()
            setRatingVisible(ratingVisible)
        }
    }

    override fun showFeedbackForm(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.evmevio_content, chatMapView)) {
            showInContainer(R.id.evmevio_content, chatMapView)
        }
    }

    override fun updateView() {}

    override fun clearFeedback() {
        // Sets the empty-history message and animates the text view into view, the reverse of
        // hideFilters.
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        AnimationHelper.setVisibilityAnimatedGone(emptyHistoryTextView, true, null)
    }

    override fun getSendButton(): View {
        return commentView.orderComment
    }

    override fun showSnackbar(message: String, buttonText: String?, clickHandler: ClickHandler?) {
        // Any visible snackbar is dismissed before the shared instance is reused, so a new message
        // replaces the old one instead of queueing behind it.
        snackbar?.let { if (it.M()) it.y() }

        // One Snackbar is created lazily on first use and anchored to rootView; later calls reuse
        // it, so the message passed to make only matters the first time and setText below always
        // applies the current one.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(message)
        var newButtonText = buttonText
        // A null buttonText falls back to the app's error-dialog button label, so the snackbar
        // always shows an action button.
        if (newButtonText == null) {
            newButtonText = context.getString(R.string.app_error_dialog_btn)
        }
        // The action dismisses the snackbar before running clickHandler; a null handler still
        // dismisses it.
        snackbar!!.setAction(newButtonText) {
            snackbar!!.y()
            clickHandler?.invoke()
        }
        snackbar!!.Z()
    }

    override fun setOrderItems(itemsList: ArrayList<*>) {
        if (!isViewInContainer(R.id.evmevio_content, listView)) {
            showInContainer(R.id.evmevio_content, listView)
        }
        // Showing the list also resets the feedback form and clears the comment, so returning to
        // the list drops any unsent feedback.
        listView.setOrdersListContent(itemsList)
        feedbackView.reset()
        commentView.clearComment()
    }

    override fun getCommentValue(): String? {
        return commentView.comment
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem {
        return feedbackView.getHistoryItem()
    }

    override fun getFavoriteKind(): String {
        return feedbackView.getFavoriteKind()
    }

    override fun getRatingValue(): Int {
        return feedbackView.getRatingValue()
    }

    override fun hideKeyboard() {
        // Only a visible snackbar is dismissed here; with no snackbar yet created this does
        // nothing.
        snackbar?.let { if (it.M()) it.y() }
    }

    override fun setRatingValue(rating: Int) {
        listView.selectFilter(rating)
    }

    /**
     * Progress bar and white overlay toggle independently; hidden ones use GONE, so they take no
     * layout space.
     */
    override fun setFeedbackEnabled(showProgress: Boolean, showWhiteFlap: Boolean) {
        waitProgress.visibility = if (showProgress) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (showWhiteFlap) View.VISIBLE else View.GONE
    }

    override fun hideFeedbackForm() {
        detailView.hideFeedbackForm()
    }

    override fun showFeedbackResult(title: String?, message: String?, feedbackView: View?) {
        detailView.showFeedbackResult(title, message, feedbackView)
    }

    override fun setEditedHistoryItem(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.evmevio_content, commentView)) {
            showInContainer(R.id.evmevio_content, commentView)
        }
    }

    override fun setChatListener(listener: ChatView.ChatListener?) {
        chatView.setChatListener(listener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.setFavoriteKind(kind)
    }

    override fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackView.setFeedbackWasSent(wasSent)
    }

    /**
     * Each call installs a new adapter, replacing any refresh listener set before.
     */
    override fun setListView(refreshHandler: ClickHandler) {
        listView.setListener(ListenerAdapter(refreshHandler))
    }

    override fun setupOrdersAdapter(itemClickHandler: BooleanCallback) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: BooleanCallback) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun clearComments() {
        detailView.clearComments()
    }

    override fun showComments() {
        // A null comment becomes an empty title, so setCommentTitle always gets a non-null string.
        val commentTitle = commentView.comment ?: ""
        feedbackView.setCommentTitle(commentTitle)
    }

    override fun setupTopBar(
            topBarView: TopBarView,
            clickCallback: Callback?,
            title: String) {

        // topBarView is lateinit and set only here, so setTopBarTitle throws if it is called
        // before setupTopBar.
        this.topBarView = topBarView
        topBarView.apply {
            setShouldShowTitle(true)
            configureButtons(true, false)
            applyDefaultStyle()
            // The same white style is used for both the bar background and the back button.
            val buttonStyle = ButtonStyle.WHITE
            setBackgroundType(buttonStyle)
            setBackBackgroundType(buttonStyle)
            // A null clickCallback makes the top bar click do nothing instead of throwing.
            setClickListener { clickCallback?.call() }
            setTitle(title)
            refreshView()
        }
    }

    override fun setupFilterTabs(visible: Boolean, handler: BooleanCallback?) {
        listView.showFilterChips(visible, handler)
    }

}
