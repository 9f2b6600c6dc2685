/*
 * Builds a feedback screen with nine contact items and shows only the items whose link is present
 * in a ChatsLinks model. The constructor inflates the layout and looks up every item view, so each
 * lateinit field is set before any public method runs. showLinks runs one bind method per item;
 * each sets the item's visibility, its FeedbackType and a click listener that hands that type to
 * the caller's selectAction. The class also fills in the shared top bar and shows short snackbar
 * messages, keeping at most one snackbar in its field.
 */
package ui.feedbacks.screen

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

/**
 * Works as a FeedbackLinksView: the caller supplies the links and the selection callback, and
 * opening a channel is left to that callback.
 */
class FeedbackView : OverScrollContainer, FeedbackLinksView {

    /**
     * Inflation happens here so that findViews assigns every lateinit field before showLinks,
     * setupTopBar or showSnackbar can touch it.
     */
    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    lateinit var feedbackContainerLayout: LinearLayout
    lateinit var callFeedbackItemView: FeedbackItemView
    lateinit var mailFeedbackItemView: FeedbackItemView
    lateinit var whatsappFeedbackItemView: FeedbackItemView
    lateinit var viberFeedbackItemView: FeedbackItemView
    lateinit var vkFeedbackItemView: FeedbackItemView
    lateinit var telegramFeedbackItemView: FeedbackItemView
    lateinit var okFeedbackItemView: FeedbackItemView
    lateinit var instaFeedbackItemView: FeedbackItemView
    lateinit var facebookFeedbackItemView: FeedbackItemView
    lateinit var nestedScrollView: androidx.core.widget.NestedScrollView

    /**
     * Holds the most recent snackbar so that showSnackbar can dismiss it before showing the next
     * message; null until the first message.
     */
    private var snackbar: Snackbar? = null

    /**
     * Does nothing here, although each bind method calls it after setting the item's type.
     */
    override fun refreshContent() {}

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        // Passing attachToRoot true adds the inflated views as children of this container, which
        // findViewById then searches.
        inflater.inflate(R.layout.layout_feedbacks_view, this, true)
        findViews()
    }

    private fun findViews() {
        feedbackContainerLayout = findViewById(R.id.feedback_view_container)
        callFeedbackItemView = findViewById(R.id.feedback_view_call_item)
        mailFeedbackItemView = findViewById(R.id.feedback_view_mail_item)
        whatsappFeedbackItemView = findViewById(R.id.feedback_view_whatsapp_item)
        viberFeedbackItemView = findViewById(R.id.feedback_view_viber_item)
        vkFeedbackItemView = findViewById(R.id.feedback_view_vk_item)
        telegramFeedbackItemView = findViewById(R.id.feedback_view_telegram_item)
        okFeedbackItemView = findViewById(R.id.feedback_view_ok_item)
        instaFeedbackItemView = findViewById(R.id.feedback_view_instagram_item)
        facebookFeedbackItemView = findViewById(R.id.feedback_view_facebook_item)
        // The scroll view is looked up under the id payment_options_list_scroller, so that id must
        // exist in layout_feedbacks_view or this assignment fails.
        nestedScrollView = findViewById(R.id.payment_options_list_scroller)

        // Overscroll is enabled only from API 31 on
        feedbackContainerLayout.overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
        // Runs after the container's own overscroll mode is set, passing the scroll view to the
        // inherited overscroll handling.
        applyOverScrollMode(nestedScrollView)

    }

    /**
     * Every item is rebound on each call, so a second call replaces the earlier visibility and
     * listeners. An item is visible only when its field is non-null and non-empty: with a phone of
     * "" the result is false and the call item becomes GONE, and a null linksModel hides all nine
     * items.
     */
    override fun showLinks(selectAction: (FeedbackType) -> Unit, linksModel: ChatsLinks?) {
        // Only a Boolean reaches each item; the link text itself is never handed to the views, and
        // selectAction receives just the FeedbackType.
        bindCallItem(selectAction, linksModel?.phone?.isNotEmpty() ?: false)
        bindMailItem(selectAction, linksModel?.mail?.isNotEmpty() ?: false)
        bindWhatsappItem(selectAction, linksModel?.whatsAppChat?.isNotEmpty() ?: false)
        bindViberItem(selectAction, linksModel?.viberChat?.isNotEmpty() ?: false)
        bindVkItem(selectAction, linksModel?.vkChat?.isNotEmpty() ?: false)
        bindTelegramItem(selectAction, linksModel?.telegramChat?.isNotEmpty() ?: false)
        bindOkItem(selectAction, linksModel?.okChat?.isNotEmpty() ?: false)
        bindInstagramItem(selectAction, linksModel?.instagramChat?.isNotEmpty() ?: false)
        bindFacebookItem(selectAction, linksModel?.facebookChat?.isNotEmpty() ?: false)
    }

    /**
     * Each of the nine bind methods follows this pattern: GONE rather than INVISIBLE, so hidden
     * items take no space in the list, then a fixed type, then a listener.
     */
    private fun bindCallItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        callFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        callFeedbackItemView.feedbackType = FeedbackType.PHONE
        refreshContent()
        // The listener is set even when the item is hidden, so it is ready when a later showLinks
        // call makes the item visible again.
        callFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.PHONE)
            }
        }
    }

    private fun bindMailItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        mailFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        mailFeedbackItemView.feedbackType = FeedbackType.MAIL
        refreshContent()
        mailFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.MAIL)
            }
        }
    }

    private fun bindWhatsappItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        whatsappFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        whatsappFeedbackItemView.feedbackType = FeedbackType.WHATSAPP
        refreshContent()
        whatsappFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.WHATSAPP)
            }
        }
    }

    private fun bindViberItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        viberFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        viberFeedbackItemView.feedbackType = FeedbackType.VIBER
        refreshContent()
        viberFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.VIBER)
            }
        }
    }

    private fun bindVkItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        vkFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        vkFeedbackItemView.feedbackType = FeedbackType.VK
        refreshContent()
        vkFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.VK)
            }
        }
    }

    private fun bindTelegramItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        telegramFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        telegramFeedbackItemView.feedbackType = FeedbackType.TELEGRAM
        refreshContent()
        telegramFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.TELEGRAM)
            }
        }
    }

    /**
     * Its visibility follows the okChat field of the links model.
     */
    private fun bindOkItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        okFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        okFeedbackItemView.feedbackType = FeedbackType.OK
        refreshContent()
        okFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.OK)
            }
        }
    }

    /**
     * The field is named instaFeedbackItemView, but the method and the view id use the longer
     * name.
     */
    private fun bindInstagramItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        instaFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        instaFeedbackItemView.feedbackType = FeedbackType.INSTAGRAM
        refreshContent()
        instaFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.INSTAGRAM)
            }
        }
    }

    /**
     * The last item bound in showLinks; nothing in this class depends on the order of the nine
     * bind calls.
     */
    private fun bindFacebookItem(selectAction: (FeedbackType) -> Unit, isVisible: Boolean) {
        facebookFeedbackItemView.visibility = if (isVisible) View.VISIBLE else View.GONE
        facebookFeedbackItemView.feedbackType = FeedbackType.FACEBOOK
        refreshContent()
        facebookFeedbackItemView.listener = object : FeedbackItemView.ClickListener {
            override fun onItemClick() {
                selectAction.invoke(FeedbackType.FACEBOOK)
            }
        }
    }

    /**
     * Sets the title from the feedback string resource and applies the WHITE button style to both
     * the bar and its back button.
     */
    override fun setupTopBar(topBarView: TopBarView, clickListener: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_feedback))
        topBarView.applyTitleStyle()

        // A null clickListener leaves the click handler installed but doing nothing.
        topBarView.setClickListener {
            if (clickListener != null) {
                clickListener.call()
            }
        }

        topBarView.setBackButtonState(true, false)
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // Called after every setting above is applied.
        topBarView.onAttached()
    }

    /**
     * Only one snackbar is kept: the previous one is dismissed if it is still on screen, and the
     * new one replaces it in the field.
     */
    override fun showSnackbar(message: String) {
        snackbar?.apply {
            // An old snackbar still on screen is dismissed before the new one is shown.
            if (isShown) {
                dismiss()
            }
        }
        // The action reads the snackbar field when it is clicked, so it dismisses whichever
        // snackbar is stored there at that moment. The action's label comes from
        // R.string.app_error_dialog_btn. The container layout serves as the anchor view for the
        // snackbar.
        snackbar = Snackbar.make(feedbackContainerLayout, message, Snackbar.LENGTH_SHORT)
            .setAction(R.string.app_error_dialog_btn
            ) { snackbar!!.dismiss() }
        // Shows the snackbar that was just assigned, for the LENGTH_SHORT duration.
        snackbar?.show()
    }
}
