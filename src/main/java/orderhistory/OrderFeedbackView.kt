/*
 * Drives the post-order feedback form: a star rating bar, a comment link, a horizontal list of
 * answer chips, a single button that adds the driver to the black list or favourites, and a strip
 * of selected photos. The rating bar listener installed by refreshState() rounds the rating up and
 * hands it to applyRating(), which switches the form to the rating's band and rebuilds the chips.
 * Chips come either from requirements filtered by rating or from answer lists kept by
 * OrderController, so state is shared with that singleton, SelectedPhotosHolder and SettingsStore.
 * Hosts set historyItem and handlers, call updateView() to build the lists, and call reset() to
 * reuse the view.
 */
package orderhistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.MessageDialog
import app.log.AppLogger
import app.order.OrderController
import app.orderhistory.PhotoAdapter
import app.util3.DisplayUtils
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView
import android.util.Pair
import java.io.File
import app.photos.SelectedPhotosHolder
import crewtypes.CrewTypeManager
import app.crews.SettingsStore
import requirements.RequirementsRepository
import kotlin.math.abs
import kotlin.math.ceil

/**
 * View for leave feedback by user.
 */
class OrderFeedbackView(context: Context) : OverScrollContainer(context), PhotoAdapter.PhotoListener {
    /**
     * Receives onCommentAvailable from updateCommentLinkVisibility(); reset() sets it back to
     * null, so hosts must set it again after a reset.
     */
    var listener: FeedbackListener? = null
    lateinit var orderRating: RatingBar
    lateinit var orderRatingComment: TextView
    lateinit var universalButtonTextView: TextView
    lateinit var choiceRecyclerView: RecyclerView
    lateinit var addPhotoTextView: TextView
    lateinit var selectedPhotosRecycler: RecyclerView
    lateinit var sendCommentView: Button
    lateinit var commentLink: LinkToOtherOptionView
    /**
     * Supplies the assigned crew's favoriteKind and the crew group used to pick requirements; set
     * it before updateView() so both read the right order.
     */
    var historyItem: OrdersHistoryItem? = null
    /**
     * Last rating passed to applyRating(), or -1 before any rating is applied or after reset();
     * the chip click handler uses it to rebuild the non-feedback list.
     */
    var ratingValue = -1
        private set

    /**
     * Called by onLinkClick() with the path of a photo that exists and can be read.
     */
    var showImageClickHandler: ((String) -> Unit)? = null
    /**
     * Replaced by a new instance on each setupPhotosRecycler() call, so settings made on it
     * through setSendFiles() or setPhotos() apply only until the next updateView() or reset().
     */
    private lateinit var selectedPhotosAdapter: PhotoAdapter
    private val choiceAdapter = FinishOrderChoiceAdapter()
    /**
     * Once true, chip clicks and button clicks are ignored and the rating bar consumes every
     * touch; reset() clears it.
     */
    var feedbackWasSent = false
    /**
     * Decides in refreshState() whether the default prompt text is shown; reset() does not clear
     * it.
     */
    private var ratedByUser = false
    /**
     * Whole-star rating taken from the bar after rounding up, 0 meaning not rated; hasRating() and
     * the button setup in refreshState() read it.
     */
    private var rating = 0
    /**
     * While false, a drag on the chip list is claimed by the item touch listener in
     * setupChoiceList(); every applyRating() branch sets it true and reset() sets it false.
     */
    private var ratingModificationLocked = false
    /**
     * Rating band seen by the previous applyRating(); starting at -1 makes the first applyRating()
     * for any rating from 0 to 5 clear the controller's chosen answers.
     */
    private var previousRating = -1
    /**
     * Holds "usual", "black" or "favourite"; the toggle methods move it between these and copy it
     * to the assigned crew.
     */
    var favoriteKind = "usual"

    init {
        // Inflation and view binding must run here, before any setup method touches the lateinit
        // view fields.
        initView()
    }

    /**
     * Hides photo views.
     */
    private fun hidePhotoViews() {
        addPhotoTextView.visibility = View.GONE
        selectedPhotosRecycler.visibility = View.GONE
    }

    /**
     * Initialise view. Inflate layout and initialise fields.
     */
    private fun initView() {
        // Attaches the inflated layout to this container, so findViewById() in bindViews() can
        // find the child views.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        resetCommentLink()
    }

    /**
     * Restore favourite kind from order history item.
     */
    private fun readFavoriteKindFromHistory() {
        val assignedCrew = historyItem?.assignedCrew
        // With no crew, or a crew without a favoriteKind, it falls back to "usual".
        favoriteKind = if (assignedCrew != null) assignedCrew.favoriteKind ?: "usual" else "usual"
    }

    /**
     * Fills the chip list for the current rating and installs its click and touch handling;
     * reset() and updateView() call it.
     */
    private fun setupChoiceList() {
        val orderController = OrderController.getInstance()
        val choiceListIsEmpty: Boolean
        // With feedback enabled, chips are requirements cached in OrderController; otherwise they
        // are answers picked by getChoiceList().
        val allAnswers = if (orderController.isFeedbackEnabled) {
            var answersFinished: List<Requirement>? = orderController.getFinishOrderAnswersAttrs(true)
            val ratingDiffers = orderController.currentRating != rating
            // The cached requirements are reused only if they were built for this rating; for
            // example, a cache made at rating 5 while rating is now 0 is rebuilt from
            // getRequirementsForRating(0).
            if (ratingDiffers || answersFinished == null) {
                answersFinished = getRequirementsForRating(rating)
            }

            choiceListIsEmpty = answersFinished!!.isEmpty()
            // Writing the list back keeps the controller's cache matching what the chips show, so
            // the click handler below can index into it.
            orderController.setFinishOrderAnswersAttrs(answersFinished, true)
            answersFinished.toRequirementItems()
        } else {
            val answers = getChoiceList(rating)

            // In this mode rating 0 hides the list even when answers exist.
            choiceListIsEmpty = answers.isEmpty() || rating == 0
            answers.toChoiceItems()
        }

        choiceAdapter.setItems(allAnswers)
        // The universal button reads this tag to choose between the black-list and favourite
        // actions.
        universalButtonTextView.tag = rating
        choiceRecyclerView.adapter = choiceAdapter
        choiceRecyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false)

        // INVISIBLE rather than GONE keeps the list's space in the layout, so the form does not
        // jump when chips appear.
        choiceRecyclerView.visibility = if (choiceListIsEmpty) View.INVISIBLE else View.VISIBLE
        // Only the middle rating mixes good and bad answers (eight items), spaced by the
        // adapter's margin.
        choiceAdapter.setMarginEnabled(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        // Toggles the clicked chip and rebuilds every item, so the adapter's selected flags always
        // come from the controller's state.
        choiceAdapter.setItemClickListener(ChoiceListener@{ index ->

            if (feedbackWasSent) {
                return@ChoiceListener
            }
            var updatedItems: List<FinishOrderChoiceAdapter.ChoiceItem>? = null
            val orderController = OrderController.getInstance()
            if (orderController.isFeedbackEnabled) {
                val answers = orderController.getFinishOrderAnswersAttrs(true)
                // Clicks past the end of the cached list are dropped.
                if (answers == null || answers.size <= index) {
                    return@ChoiceListener
                }

                val requirement = answers[index] ?: return@ChoiceListener
                // The flag is flipped on the cached requirement and then pushed back to the
                // controller.
                requirement.isSelectedFeedback = !requirement.isSelectedFeedback
                orderController.updateFeedbackRequirement(requirement, true)
                updatedItems = answers.toRequirementItems()
            } else {
                // Without feedback, the adapter's own items give the title used to build the
                // answer.
                val items = choiceAdapter.getItems()
                if (items == null || items.size < index) {
                    return@ChoiceListener
                }

                val choiceItem = items[index]
                val answer = FinishOrderAnswer(choiceItem.title)

                // Selection is held as membership in the controller's answer list: present means
                // selected, so a click removes or adds it.
                if (orderController.hasFinishOrderAnswer(answer, true)) {
                    answer.setSelected(false)
                    orderController.removeFinishOrderAnswer(answer, true)
                } else {
                    answer.setSelected(true)
                    orderController.addFinishOrderAnswer(answer, true)
                }

                // Rebuilt from ratingValue, the last value given to applyRating(), so
                // toChoiceItems() can mark the new selection.
                updatedItems = getChoiceList(ratingValue).toChoiceItems()
            }

            choiceAdapter.setItems(updatedItems)
            choiceAdapter.notifyDataSetChanged()
        })

        // Returning true from onInterceptTouchEvent routes the rest of the gesture to the empty
        // onTouchEvent below instead of the list itself.
        choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Claims the gesture only while a drag is in progress and no rating has been
                // applied since the last reset().
                return rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && !ratingModificationLocked
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    /**
     * Reads favoriteKind from the assigned crew, using "usual" when there is no history item, no
     * crew or no kind.
     */
    private fun restoreFavoriteKind() {
        favoriteKind = historyItem?.let {
            it.assignedCrew?.favoriteKind ?: "usual"
        } ?: "usual"
    }

    /**
     * Collapses the universal button and installs its click action, which depends on the rating in
     * its tag and on favoriteKind.
     */
    private fun setupUniversalButton() {
        universalButtonTextView.apply {
            // Zero scale lets animateButtonVisibility() grow the button from nothing when it is
            // first shown.
            scaleX = 0f
            scaleY = 0f
            visibility = View.GONE
            setOnClickListener { v ->
                if (feedbackWasSent) {
                    return@setOnClickListener
                }
                // The tag is set as an Int elsewhere; parsing its string form guards against other
                // values, whose failure is logged.
                v.tag?.let {
                    try {
                        // Ratings 1 and 2 act on the black list and 4 and 5 on favourites; 0, 3
                        // and any other value do nothing. A confirmation dialog is shown only when
                        // adding, and removal toggles straight away.
                        when (it.toString().toInt()) {
                            1, 2 ->
                                if (favoriteKind != "black") {
                                    showBlackListDialog()
                                } else {
                                    toggleBlackList()
                                }
                            4, 5 ->
                                if (favoriteKind != "favourite") {
                                    showWhiteListDialog()
                                } else {
                                    toggleFavourite()
                                }
                        }
                    } catch (e: NumberFormatException) {
                        AppLogger.getInstance().logException(e)
                    }
                }
            }
        }
    }

    /**
     * Bind views by identifier and cache them.
     */
    private fun bindViews() {
        // Created here so the lateinit field exists before reset() writes to it;
        // setupPhotosRecycler() replaces it later.
        selectedPhotosAdapter = PhotoAdapter(context)

        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButtonTextView = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
    }

    /**
     * Called on attach; marks the form as rated and sets the comment for the stored rating.
     */
    private fun updateRatingComment() {
        ratedByUser = true
        // Posted so the bar's rating is set after the current layout pass instead of during
        // attach.
        orderRating.post { orderRating.rating = rating.toFloat() }

        // Rating 0 shows the prompt, 5 and 4 the positive text, and 1 to 3 (or any negative value)
        // the negative text; 5 adds the favourite text only when favourites are enabled and the
        // driver is already a favourite.
        if (rating == 0) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        } else if (rating == 5) {
            var comment = resources.getText(R.string.drivers_rating_positive_text)

            if (SettingsStore.getInstance().isFavouriteEnabled &&
                    favoriteKind == "favourite") {
                val favouriteButtonText = resources.getString(R.string.add_driver_to_favorites_text)
                comment = "$comment + $favouriteButtonText"
            }

            orderRatingComment.text = comment

        } else if (rating == 4) {
            orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        } else if (rating >= 4) {
            return
        } else {
            orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
    }

    /**
     * Installs the rating bar listener and sets photo and button visibility for the stored rating;
     * called from onAttachedToWindow().
     */
    private fun refreshState() {
        if (!ratedByUser) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }

        // With both black list and favourites disabled, the simpler listener below always shows
        // the positive text, whatever the rating.
        orderRating.onRatingBarChangeListener = if (!SettingsStore.getInstance().isBlackListEnabled
                && !SettingsStore.getInstance().isFavouriteEnabled) {
            RatingBar.OnRatingBarChangeListener { ratingBar, newRating, _ ->
                ratingBar.rating = ceil(newRating.toDouble()).toFloat()
                rating = ratingBar.rating.toInt()
                orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)

                applyRating(newRating.toInt())
                updateCommentLinkVisibility()
            }
        } else {
            // Full listener: picks the comment from the whole-star value and then applies the
            // rating as the simpler one does.
            RatingBar.OnRatingBarChangeListener { ratingBar, newRating, _ ->
                ratedByUser = true
                ratingBar.rating = ceil(newRating.toDouble()).toFloat()
                rating = ratingBar.rating.toInt()
                // Uses the truncated value, so 4.5 selects the rating-4 text even though the bar
                // shows 5.
                when (newRating.toInt()) {
                    5 -> {
                        var newComment = resources.getText(R.string.drivers_rating_positive_text)

                        if (SettingsStore.getInstance().isFavouriteEnabled &&
                                favoriteKind == "favourite") {
                            val favouriteButtonText = resources.getString(R.string.add_driver_to_favorites_text)
                            newComment = "$newComment $favouriteButtonText"
                        }

                        orderRatingComment.text = newComment
                    }
                    4 -> orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
                    else -> if (newRating < 4) {
                        orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
                    }
                }

                applyRating(newRating.toInt())
                updateCommentLinkVisibility()
            }
        }

        // Photos already chosen keep the photo views visible at any rating; with none chosen, an
        // unrated form hides them.
        val photosHolder = SelectedPhotosHolder.getInstance()
        val filePaths = photosHolder.selectedImages
        if (filePaths != null && filePaths.isNotEmpty()) {
            showPhotosIfAllowed()
        } else if (rating <= 0) {
            hidePhotoViews()
        } else {
            showPhotosIfAllowed()
        }

        // Shows the black-list button for 1 or 2 and the favourite button for 4 or 5, each only
        // when its setting is on; 0 and 3 hide it at once without animation.
        when (rating) {
            1, 2 ->
                if (SettingsStore.getInstance().isBlackListEnabled) {
                    updateBlackButton()
                    animateButtonVisibility(universalButtonTextView, true)
                }
            0, 3 ->
                universalButtonTextView.visibility = View.GONE
            4, 5 ->
                if (SettingsStore.getInstance().isFavouriteEnabled) {
                    updateFavoriteButton()
                    animateButtonVisibility(universalButtonTextView, true)
                }
        }
    }

    /**
     * Animate given button visibility.
     *
     * @param buttonView Button view to animate.
     * @param visible    Set true to show button.
     */
    private fun animateButtonVisibility(buttonView: View, visible: Boolean) {
        // Showing sets VISIBLE first so the scale animation is seen; hiding waits for the shrink
        // to finish before setting GONE.
        if (visible) {
            buttonView.visibility = View.VISIBLE
            buttonView.animate().scaleX(1f).scaleY(1f).setDuration(250)
        } else {
            buttonView.animate().scaleX(0f).scaleY(0f).setDuration(250).withEndAction { buttonView.visibility = View.GONE }
        }
    }

    /**
     * Scrolls the choice list horizontally by up to half an item width.
     */
    private fun scrollChoiceListIntoView() {
        // Nudges the chip list so a partly hidden chip shows there is more to scroll; used for
        // rating 3.
        val iconWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val iconDoubleMargin = resources.getDimension(R.dimen.small_margin).toInt() * 2
        val screenWidth = DisplayUtils.getScreenWidth()
        var freeSpace = 0
        // Finds the first chip count, up to 8, at which the chips overrun the screen by more than
        // half a chip; if none does, freeSpace keeps the value for 8 chips.
        for (i in 1..8) {
            freeSpace = screenWidth - (iconWidth * i + iconDoubleMargin)
            if (freeSpace < 0 && abs(freeSpace) > iconWidth * 0.5) {
                break
            }
        }

        var deltaX = 0
        // Scrolls by the overrun, capped at half a chip. For example, screen 1080, chip 300 and
        // double margin 32 give 748, 448, 148, then -152 at four chips; 152 exceeds 150, so the
        // list scrolls 150.
        if (freeSpace < 0) {
            var abs = abs(freeSpace)
            val iconHalfWidth = iconWidth * 0.5
            if (abs > iconHalfWidth) {
                abs = iconHalfWidth.toInt()
            }
            deltaX = abs
            // Needs a Looper on the calling thread; the 100 ms delay lets the just-reset list
            // settle before scrolling.
            val handler = Handler(Looper.myLooper()!!)
            handler.postDelayed({ choiceRecyclerView.smoothScrollBy(deltaX, 0) }, 100L)
        }
    }

    /**
     * Update favourite icon and status.
     */
    private fun updateFavoriteButton() {
        // Favourite shows the done text, accent color and tinted heart; otherwise the add text,
        // toolbar color and plain icon.
        if (favoriteKind == "favourite") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat
                        .getColor(context, R.color.accent))
            }
            // setCompoundDrawables() draws with the bounds already on the drawable, which is why
            // scaleDrawable() sets them first.
            BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)?.let { drawable ->
                universalButtonTextView.setCompoundDrawables(null, scaleDrawable(drawable), null, null)
            }
        } else {
            BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_favorite_list)?.let { drawable ->
                universalButtonTextView.setCompoundDrawables(null, scaleDrawable(drawable), null, null)
            }
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat
                        .getColor(context, R.color.toolbar_title_text_color))
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Update black list icon and status.
     */
    private fun updateBlackButton() {
        // Same pattern as updateFavoriteButton(), for the black list.
        if (favoriteKind == "black") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat
                        .getColor(context, R.color.accent))
            }
            BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_black_list_done)?.let { drawable ->
                universalButtonTextView.setCompoundDrawables(null, scaleDrawable(drawable), null, null)
            }
        } else {
            BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_black_list)?.let { drawable ->
                universalButtonTextView.setCompoundDrawables(null, scaleDrawable(drawable), null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat
                        .getColor(context, R.color.toolbar_title_text_color))
            }
        }
    }

    /**
     * Rebuilds the photo strip from SelectedPhotosHolder with a new adapter and scrolls to the
     * last photo.
     */
    private fun setupPhotosRecycler() {
        val photos = getFilesAdapterData()
        selectedPhotosAdapter = PhotoAdapter(context)
        selectedPhotosAdapter.pairs = photos
        selectedPhotosRecycler.adapter = selectedPhotosAdapter
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Reversed layout puts index 0 at the end, so scrolling to the last index brings the start
        // of the list into view.
        linearLayoutManager.reverseLayout = true
        selectedPhotosRecycler.also {
            it.layoutManager = linearLayoutManager
            selectedPhotosAdapter.listener = this
            selectedPhotosAdapter.notifyDataSetChanged()
            // No target to scroll to while no photo is selected (-1 throws in the scroller).
            if (photos.isNotEmpty()) it.smoothScrollToPosition(photos.size - 1)
        }
    }

    /**
     * Scale given drawable and return it.
     *
     * @param drawable Given drawable to scale.
     * @return Scaled drawable.
     */
    private fun scaleDrawable(drawable: Drawable?): Drawable? {
        // Sets bounds on the given drawable itself and returns that same object, or null for null.
        if (drawable != null) {
            val width = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            val height = resources.getDimension(R.dimen.small_margin).toInt()
            // For example, a width of 24 and height of 8 give bounds (0, 8, 24, 31), because 24 ×
            // 1.3 = 31.2 is truncated.
            drawable.setBounds(0, height, width, (width.toDouble() * 1.3f).toInt())

            return drawable
        }
        return null
    }

    /**
     * Setup touch listener that set proper drawable depending on touch state.
     */
    private fun setupRatingTouchListener() {
        // Swaps the bar between the selected and unselected star drawables as it is touched.
        orderRating.setOnTouchListener(View.OnTouchListener { _, event ->
            if (feedbackWasSent) {
                return@OnTouchListener true
            }

            // Reads as ACTION_DOWN, or ACTION_UP with a nonzero rating; the ACTION_UP check runs
            // before the bar applies the new touch.
            if (event.action == MotionEvent.ACTION_DOWN
                    || event.action == MotionEvent.ACTION_UP && orderRating.rating != 0f) {
                setSelectedRatingDrawable()
            } else if (event.action == MotionEvent.ACTION_UP && orderRating.rating == 0f) {
                setUnselectedRatingDrawable()
            }
            // Returning false leaves the touch to the RatingBar, so it still updates its rating.
            false
        })
    }

    /**
     * Set selected rating drawable.
     */
    private fun setSelectedRatingDrawable() {
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.selected_rating_bar))
        }
    }

    /**
     * Sets the comment link, add-photo and send texts to their defaults; called on creation and by
     * reset().
     */
    private fun resetCommentLink() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_user_comment))
        commentLink.visibility = View.VISIBLE
        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * Set unselected rating drawable.
     */
    private fun setUnselectedRatingDrawable() {
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * Shows photo views if the order controller allows it.
     */
    private fun showPhotosIfAllowed() {
        // Only shows the views and never hides them; hiding is left to hidePhotoViews().
        if (OrderController.getInstance().isFeedbackPhotosEnabled) {
            addPhotoTextView.visibility = View.VISIBLE
            selectedPhotosRecycler.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a confirmation only when the context is an AppCompatActivity; otherwise nothing
     * happens. Yes adds the driver through toggleBlackList().
     */
    private fun showBlackListDialog() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            MessageDialog.DialogBuilder(activity)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setButton1(R.string.app_yes) {
                        toggleBlackList()
                    }
                    .setButton4(R.string.app_no, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag())
        }
    }

    /**
     * Moves between "black" and "usual", and from "favourite" straight to "black", then copies the
     * kind to the assigned crew and redraws the button.
     */
    private fun toggleBlackList() {
        if (favoriteKind == "black") {
            favoriteKind = "usual"
        } else {
            favoriteKind = "black"
        }
        // Store the new kind on the assigned crew of the history item
        historyItem?.assignedCrew?.let {
            it.favoriteKind = favoriteKind
        }

        updateBlackButton()
    }

    /**
     * Pairs each stub with its path by index, skipping pairs where either is empty.
     */
    private fun getFilesAdapterData(): MutableList<Pair<String, String>> {
        val photosHolder = SelectedPhotosHolder.getInstance()
        val filesStubs = photosHolder.selectedImagesStubs
        val filesPaths = photosHolder.selectedImages
        val photos = mutableListOf<Pair<String, String>>()

        filesStubs?.let { stubs ->
            filesPaths?.let { paths ->
                if (stubs.size == paths.size) {
                    for (i in paths.indices) {
                        val stub = stubs[i]
                        val path = paths[i]
                        if (stub.isNotEmpty() && path.isNotEmpty()) {
                            photos.add(Pair(stub, path))
                        }
                    }
                }
            }
        }
        return photos
    }

    /**
     * Same flow as showBlackListDialog(), for favourites.
     */
    private fun showWhiteListDialog() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            MessageDialog.DialogBuilder(activity)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setButton1(R.string.app_yes) {
                        toggleFavourite()
                    }
                    .setButton4(R.string.app_no, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag())
        }
    }

    /**
     * Moves between "favourite" and "usual", and from "black" straight to "favourite", then stores
     * and redraws as toggleBlackList() does.
     */
    private fun toggleFavourite() {
        if (favoriteKind == "favourite") {
            favoriteKind = "usual"
        } else {
            favoriteKind = "favourite"
        }
        // Store the new kind on the assigned crew of the history item
        historyItem?.assignedCrew?.let {
            it.favoriteKind = favoriteKind
        }

        updateFavoriteButton()
    }

    /**
     * Depending on rating count show appropriate choice list and butto.
     *
     * @param rating current rating.
     */
    private fun applyRating(rating: Int) {
        // Records the rating, switches the form to one of four bands (0, 1–2, 3, 4–5) and rebuilds
        // the chips for it.
        ratingValue = rating
        val orderController = OrderController.getInstance()

        // The tag feeds the universal button's click action, which only matters when one of these
        // features is on.
        if (SettingsStore.getInstance().isFavouriteEnabled ||
                SettingsStore.getInstance().isBlackListEnabled) {
            universalButtonTextView.tag = rating
        }

        when (rating) {
            0 -> {
                setUnselectedRatingDrawable()
                // Answers are cleared only when entering a band from another one; for example,
                // moving from 1 to 2 keeps chosen answers, while moving from 2 to 3 clears them.
                if (previousRating != 0) {
                    orderController.clearFinishOrderAnswers(true)
                }
                // From here on, drags on the chip list reach the list instead of the item touch
                // listener.
                ratingModificationLocked = true

                choiceRecyclerView.scrollToPosition(0)
                // At rating 0 the list fades in only if requirements exist for 0 and feedback is
                // enabled; otherwise it fades out.
                if (getRequirementsForRating(0).isNotEmpty() && orderController.isFeedbackEnabled) {
                    if (choiceRecyclerView.visibility != View.VISIBLE) {
                        choiceRecyclerView.alpha = 0f
                        choiceRecyclerView.visibility = View.VISIBLE
                        val anim = choiceRecyclerView.animate().alpha(1f).setDuration(200)
                        anim.start()
                    }
                } else if (choiceRecyclerView.visibility != View.INVISIBLE) {
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction { choiceRecyclerView.visibility = View.INVISIBLE }
                            .start()
                }
                if (SettingsStore.getInstance().isFavouriteEnabled ||
                        SettingsStore.getInstance().isBlackListEnabled) {
                    animateButtonVisibility(universalButtonTextView, false)
                }

                // With no requirements for rating 0, selected photos are dropped, so the check
                // below then hides the photo views.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoViews()
                    SelectedPhotosHolder.getInstance().clearSelectedImages()
                }
                val photosHolder = SelectedPhotosHolder.getInstance()
                val filePaths = photosHolder.selectedImages
                if (filePaths != null && filePaths.isNotEmpty()) {
                    showPhotosIfAllowed()
                } else {
                    hidePhotoViews()
                }
            }
            1, 2 -> {
                setSelectedRatingDrawable()
                // Both 1 and 2 belong to one band, so moving between them keeps chosen answers.
                if (previousRating !in 1..2) {
                    orderController.clearFinishOrderAnswers(true)
                }
                ratingModificationLocked = true

                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
                if (SettingsStore.getInstance().isBlackListEnabled) {
                    updateBlackButton()
                    animateButtonVisibility(universalButtonTextView, true)
                } else {
                    animateButtonVisibility(universalButtonTextView, false)
                }
                showPhotosIfAllowed()
            }
            3 -> {
                setSelectedRatingDrawable()
                if (previousRating != 3) {
                    orderController.clearFinishOrderAnswers(true)
                }
                ratingModificationLocked = true

                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
                if (SettingsStore.getInstance().isFavouriteEnabled ||
                        SettingsStore.getInstance().isBlackListEnabled) {
                    animateButtonVisibility(universalButtonTextView, false)
                }
                showPhotosIfAllowed()
                scrollChoiceListIntoView()
            }
            4, 5 -> {
                setSelectedRatingDrawable()
                // Any earlier band, including the -1 start, clears answers; moving between 4 and 5
                // keeps them.
                if (previousRating < 4) {
                    orderController.clearFinishOrderAnswers(true)
                }
                ratingModificationLocked = true

                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                // When favourites are off, the button is left in its current state rather than
                // hidden.
                if (SettingsStore.getInstance().isFavouriteEnabled) {
                    updateFavoriteButton()
                    animateButtonVisibility(universalButtonTextView, true)
                }
                showPhotosIfAllowed()
            }
        }

        // Same two sources as in setupChoiceList(); here the requirements are always rebuilt and
        // cached in the controller.
        if (orderController.isFeedbackEnabled) {
            val requirements = getRequirementsForRating(rating)
            choiceAdapter.setItems(requirements.toRequirementItems())
            orderController.setFinishOrderAnswersAttrs(requirements, true)
        } else {
            choiceAdapter.setItems(getChoiceList(rating).toChoiceItems())
        }
        // Stored after the band checks above, so the next call compares against this rating.
        previousRating = ratingValue

        choiceAdapter.setMarginEnabled(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        // Stores the field, not the parameter; setupChoiceList() compares it with the field to
        // decide whether its cached requirements still fit.
        orderController.currentRating = this.rating
    }

    /**
     * Update comment link visibility base on rating count.
     */
    private fun updateCommentLinkVisibility() {
        // The listener's callback gets the opposite of hasRating(), so it reports true while the
        // rating is 0.
        ViewAnimations2.setVisibilityAnimatedGone(commentLink, hasRating()) {
            listener?.onCommentAvailable(!hasRating())
        }
    }

    /**
     * Is user set rated rate.
     *
     * @return True - user was rated order, False - otherwise.
     */
    private fun hasRating(): Boolean {
        // Reads the field set by the bar listener, not ratingValue.
        return rating != 0
    }

    /**
     * Null gives null; each chip is selected when the controller's chosen answers contain its
     * answer.
     */
    private fun List<FinishOrderAnswer>?.toChoiceItems(): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (this == null) return null

        val orderController = OrderController.getInstance()
        val answersSelected = orderController.getFinishOrderAnswers(true)
        return this
                .map { finishAnswer ->
                    FinishOrderChoiceAdapter.ChoiceItem(
                            icon = getChoiceIcon(finishAnswer.title),
                            title = finishAnswer.title
                    ).apply {
                        selected = answersSelected?.contains(finishAnswer) == true
                    }
                }
    }

    /**
     * Null gives null; selection comes from each requirement's own flag.
     */
    private fun List<Requirement>?.toRequirementItems(): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (this == null) return null

        return this
                .map { requirement ->
                    FinishOrderChoiceAdapter.ChoiceItem(
                            icon = Requirement.getImageForFeedback(requirement),
                            titleStr = requirement.name
                    ).apply {
                        selected = requirement.isSelectedFeedback
                    }
                }
    }

    /**
     * Get icon resource id depending on title string resource id.
     *
     * @param titleId String resource id.
     * @return Icon resource id.
     */
    private fun getChoiceIcon(titleId: Int): Int {
        // Titles without a mapping get icon id 0.
        return when (titleId) {
            R.string.finish_order_choice_0_good_msg -> R.drawable.ic_good_driving
            R.string.finish_order_choice_1_good_msg -> R.drawable.ic_good_driver
            R.string.finish_order_choice_2_good_msg -> R.drawable.ic_good_salon
            R.string.finish_order_choice_3_good_msg -> R.drawable.ic_good_music
            R.string.finish_order_choice_0_bad_msg -> R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_bad_msg -> R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_bad_msg -> R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_bad_msg -> R.drawable.ic_bad_music
            else -> 0
        }
    }

    /**
     * Ratings 0 to 2, 3, and 4 to 5 each use their own controller list; other ratings get an empty
     * list.
     */
    private fun getChoiceList(rating: Int): List<FinishOrderAnswer> {
        return when (rating) {
            0, 1, 2 -> OrderController.getInstance().getActiveOrderStates()
            3 -> OrderController.getInstance().getOrderStates()
            4, 5 -> OrderController.getInstance().getFinishedOrderStates()
            else -> emptyList()
        }
    }

    /**
     * Uses the crew type of the order's crew group, or the default type when there are no details.
     */
    private fun getRequirementsForRating(rating: Int): List<Requirement> {
        val details = historyItem?.historyItemDetails
        val crewType: CrewType? = if (details != null) {
            CrewTypeManager.getInstance().getCrewTypeByGroupId(details.crewGroupId)
        } else {
            CrewTypeManager.getInstance().defaultCrewType
        }

        // A null result gives an empty list, so callers can check isEmpty() instead of handling
        // null.
        val answers = RequirementsRepository.getInstance().getSortedRequirements(crewType)
        if (answers == null) {
            return mutableListOf()
        }

        val itemsForRating = mutableListOf<Requirement>()
        // Keeps only non-null requirements that apply to this rating.
        val ratingValue = Requirement.Rating.fromInteger(rating)
        for (attribute in answers) {
            if (attribute != null && attribute.isUseAttrForRating(ratingValue)) {
                itemsForRating.add(attribute)
            }
        }

        return itemsForRating
    }

    /**
     * Set given comment text to the comment link. If user didn't write any comment,
     * set comment link default text.
     *
     * @param text comment text. Can be empty.
     */
    fun setCommentTitle(text: String) {
        // An empty string restores the default title.
        if (text.isNotEmpty()) {
            commentLink.setTitle(text)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * Reset view to origin state.
     */
    fun reset() {
        // Clears rating state, flags and the listener so the view can be reused; favoriteKind and
        // ratedByUser are kept.
        previousRating = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        ratingModificationLocked = false

        orderRating.rating = 0f
        orderRatingComment.text = null
        // Uses the adapter created in bindViews() the first time, which is why that method creates
        // one.
        selectedPhotosAdapter.pairs = null
        listener = null

        resetCommentLink()
        setupUniversalButton()
        setupChoiceList()
        // The holder is cleared before the photo list is rebuilt, so that list starts empty.
        SelectedPhotosHolder.getInstance().clear()
        setupPhotosRecycler()
    }

    /**
     * Rebuilds the button, chips and photo strip from historyItem and the shared holders.
     */
    override fun updateView() {
        // Runs before readFavoriteKindFromHistory(), which sets the same field again.
        restoreFavoriteKind()
        setupUniversalButton()
        setupChoiceList()
        readFavoriteKindFromHistory()
        setupRatingTouchListener()
        setupPhotosRecycler()
        updateCommentLinkVisibility()
    }

    /**
     * Removes the photo from the holder, then rebuilds the adapter's pairs so positions after the
     * removed one shift down.
     */
    override fun onRemoveClick(item: Int) {
        val files = SelectedPhotosHolder.getInstance().selectedImages
        if (item < files.size) {
            SelectedPhotosHolder.getInstance().removeSelectedImage(item)
            val stubsList = SelectedPhotosHolder.getInstance().selectedImagesStubs
            selectedPhotosAdapter.pairs = getFilesAdapterData()
            // Removal is followed by a range update so later items rebind with their new
            // positions.
            selectedPhotosAdapter.notifyItemRemoved(item)
            selectedPhotosAdapter.notifyItemRangeChanged(item, stubsList.size)
        }
    }

    /**
     * Opens the photo only when the index is in range, the path is non-empty and the file exists
     * and is readable.
     */
    override fun onLinkClick(position: Int) {
        val photosList = SelectedPhotosHolder.getInstance().selectedImages
        if (position < photosList.size) {
            val photoPath = photosList[position]
            if (photoPath.isNotEmpty()) {
                val file = File(photoPath)
                if (file.exists() && file.canRead()) {
                    showImageClickHandler?.invoke(photoPath)
                }
            }
        }
    }

    /**
     * Returns selected paths missing from the new list; empty when either list is null or empty,
     * so nothing is excluded.
     */
    private fun filterNewPhotos(newPhotosList: List<String>?): MutableList<String> {
        val suggestsList = mutableListOf<String>()
        // new photos
        val photosHolder = SelectedPhotosHolder.getInstance()
        val selectedFiles = photosHolder.selectedImages

        if (newPhotosList != null && newPhotosList.isNotEmpty() && selectedFiles != null && selectedFiles.isNotEmpty()) {
            for (photoPath in selectedFiles) {
                if (photoPath.isNotEmpty() && !newPhotosList.contains(photoPath)) {
                    suggestsList.add(photoPath)
                }
            }
        }
        return suggestsList
    }

    /**
     * Refreshes the strip, marks photos absent from newPhotosList as excluded, and scrolls to the
     * last one after 500 ms.
     */
    fun setPhotos(newPhotosList: List<String>?) {
        val photos = getFilesAdapterData()
        selectedPhotosAdapter.pairs = photos

        selectedPhotosAdapter.setExcludedLinks(filterNewPhotos(newPhotosList))
        selectedPhotosAdapter.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (photos.isNotEmpty()){
                selectedPhotosRecycler.scrollToPosition(photos.size - 1)
            }
        }, 500)
    }

    /**
     * refreshState() checks ratedByUser before updateRatingComment() sets it, so the prompt text
     * it may set is then replaced.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshState()
        updateRatingComment()
    }

    fun setCommentClickHandler(handler: (() -> Unit)?) {
        // The listener goes on the link's clickable child view, not on the link itself.
        commentLink.clickable.setOnClickListener { handler?.invoke() }
    }

    fun setSendClickHandler(handler: (() -> Unit)?) {
        sendCommentView.setOnClickListener { handler?.invoke() }
    }

    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        addPhotoTextView.setOnClickListener { handler?.invoke() }
    }

    /**
     * Stored on the current adapter only; see selectedPhotosAdapter for when it is replaced.
     */
    fun setSendFiles(files: List<String>?) {
        selectedPhotosAdapter.favorites = files
    }

    /**
     *  Feedback listener.
     */
    interface FeedbackListener {
        /**
         * Receives true while no rating is set, false once a rating is chosen.
         */
        fun onCommentAvailable(comment: Boolean)
    }

    companion object
}
