/*
 * Shows the feedback left for a past order: its star rating, comment text, chosen answers and
 * photos. The host sets historyItem, and onAttached then runs showRating, showComment and
 * showPhotos in that order. Each one checks that the item's details are loaded and that it has
 * feedback, then shows or hides its own views. showRating and showComment can also hide or show
 * the whole view. Answers come either from the part of the comment before "(" or from attribute
 * ids looked up by crew group in RequirementsRepository. The photo icon's margin is computed after
 * a short delay, from the width of the photo list.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.utils.BitmapUtils

import app.orderhistory.PhotosAdapter

import requirements.RequirementsRepository

import app.widget.OverScrollContainer

class OrderHistoryRatingView(context: Context, attrs: AttributeSet?) :
    OverScrollContainer(context, attrs) {
    private lateinit var orderRatingBar: RatingBar
    private lateinit var ratingCommentTextView: TextView
    private lateinit var answersTextView: TextView
    private lateinit var commentImageView: ImageView
    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var photosIconImageView: ImageView
    private lateinit var photosAdapter: PhotosAdapter

    var historyItem: OrdersHistoryItem? = null

    init {
        initView()
    }

    /**
     * Does a linear scan of the crew group's sorted requirements and compares requirementId (a
     * Long) with the widened id, so id 7 matches 7L. Returns null for a null crew group, for a
     * null or empty list, or when nothing matches.
     */
    private fun findRequirement(crewGroup: CrewType?, id: Int): Requirement? {
        return if (crewGroup != null) {
            val requirements = RequirementsRepository.getInstance()
                .getSortedRequirements(crewGroup)
            if (requirements.isNullOrEmpty()) {
                null
            } else {
                for (requirement in requirements) {
                    if (requirement != null && requirement.requirementId == id.toLong()) {
                        return requirement
                    }
                }
                null
            }
        } else null
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_rating_view, this, true)
        findViews()
        initPhotosList()
        applyOverScrollMode(photosRecyclerView)
    }

    private fun initPhotosList() {
        photosAdapter = PhotosAdapter()

        // With reverseLayout, item 0 sits at the end edge and the list grows toward the start.
        // showPhotos later scrolls to position 0 so the first photo is in view.
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
            reverseLayout = true
        }
        photosRecyclerView.layoutManager = layoutManager
        photosRecyclerView.adapter = photosAdapter

        commentImageView.setImageDrawable(
            BitmapUtils.createAccentTintedDrawable(
                context,
                R.drawable.ic_history_comment
            )
        )
    }

    private fun findViews() {
        orderRatingBar = findViewById(R.id.finish_order_rating)
        ratingCommentTextView = findViewById(R.id.order_history_comment)
        answersTextView = findViewById(R.id.order_history_answers)
        commentImageView = findViewById(R.id.order_history_comment_icon)
        photosRecyclerView = findViewById(R.id.order_history_photos)
        photosIconImageView = findViewById(R.id.order_history_photos_icon)
    }

    /**
     * Writes one line per attribute whose id resolves to a requirement name, each ending with
     * "\n". For example, ids 3 and 9 where only 3 resolves give "Name3\n". The !! relies on
     * showComment calling this only after it has checked historyItem for null.
     */
    private fun showAttributes(feedback: Feedback?) {
        val attributes = feedback?.attributes
        if (attributes?.isNotEmpty() == true) {
            val answersBuilder = StringBuilder()
            historyItem!!.crewGroup?.let { crewGroup ->
                for (attribute in attributes) {
                    if (attribute != null) {
                        findRequirement(crewGroup, attribute.id)?.let { requirement ->
                            answersBuilder.append(requirement.name).append("\n")
                        }
                    }
                }
            }

            // When nothing resolves, because there is no crew group or no id matched, control
            // falls through to hide the answers. The comment icon is left for the caller to set.
            if (answersBuilder.isNotEmpty()) {
                answersTextView.text = answersBuilder
                answersTextView.visibility = View.VISIBLE
                commentImageView.visibility = View.VISIBLE
                return
            }
        }

        answersTextView.visibility = View.GONE
        answersTextView.text = null
    }

    private fun showComment() {
        // Details not loaded yet: the text views are cleared and hidden, but the whole view's
        // visibility is not changed.
        if (historyItem == null || !historyItem!!.isDetailsLoaded) {
            ratingCommentTextView.text = null
            answersTextView.text = null

            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE

            return
        }

        val feedback = historyItem!!.feedback
        // A loaded item without feedback hides the whole view, the same result showRating gives
        // for this case.
        if (feedback == null) {
            ratingCommentTextView.text = null
            answersTextView.text = null

            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE

            visibility = View.GONE

            return
        }

        if (!TextUtils.isEmpty(feedback.comment)) {
            val comment = feedback.comment
            // до первой скобки идут ответы через ";", а после неё, в скобках, текст комментария
            var replyStartIndex = comment.indexOf("(")
            if (replyStartIndex != -1) {
                val replyStr = comment.substring(replyStartIndex)
                val recurString = replyStr.replace("[()]".toRegex(), "")
                val plainStr = recurString.trim { it <= ' ' }
                if (!TextUtils.isEmpty(plainStr)) {
                    ratingCommentTextView.text = plainStr
                    ratingCommentTextView.visibility = View.VISIBLE
                } else {
                    ratingCommentTextView.visibility = View.GONE
                }

                val answerStr = comment.substring(0, replyStartIndex)
                // If the comment starts with "(", the prefix is empty and the answers view keeps
                // its previous text and visibility.
                if (!TextUtils.isEmpty(answerStr)) {
                    val answerList = answerStr.split(";")
                    val answer = TextUtils.join("\n", answerList.toTypedArray())
                    answersTextView.text = answer
                    answersTextView.visibility = View.VISIBLE
                }

                commentImageView.visibility = View.VISIBLE
            } else {
                ratingCommentTextView.text = feedback.comment
                ratingCommentTextView.visibility = View.VISIBLE
                commentImageView.visibility = View.VISIBLE
                showAttributes(feedback)
            }
            setAnswersTopMargin(context.resources.getDimension(R.dimen.small_margin).toInt())
        } else {
            ratingCommentTextView.visibility = View.GONE
            setAnswersTopMargin(0)
            showAttributes(feedback)
            // The icon is shown whenever attributes exist, even if none of them resolved to a
            // requirement name.
            if (feedback.attributes?.isNotEmpty() == true) {
                commentImageView.visibility = View.VISIBLE
                visibility = View.VISIBLE
            } else {
                commentImageView.visibility = View.GONE
            }
        }

        // Every loaded item with feedback reaches this line, so the view ends up visible whichever
        // branch ran.
        visibility = View.VISIBLE
    }

    private fun showPhotos() {
        if (historyItem == null || !historyItem!!.isDetailsLoaded) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }

        // Null and empty photo lists both become an empty list, which hides the list and its icon.
        val photosUrls =
            historyItem!!.feedback?.photos?.takeIf { it.isNotEmpty() } ?: listOf()

        val isPhotosFound = photosUrls.isNotEmpty()
        photosRecyclerView.visibility = if (isPhotosFound) View.VISIBLE else View.GONE
        photosIconImageView.visibility = if (isPhotosFound) View.VISIBLE else View.GONE

        if (isPhotosFound) {
            photosAdapter.photos = photosUrls
            photosAdapter.notifyDataSetChanged()
            photosRecyclerView.scrollToPosition(0)

            // The margin reads photosRecyclerView.width, which holds a measured value only after
            // layout has run, so the work is posted rather than done now. myLooper()!! requires
            // the caller's thread to have a Looper. The callback captures the current photo count.
            Handler(Looper.myLooper()!!).postDelayed({
                setImagesIconMargin(photosUrls.size)
            }, 250)
        }
    }

    /**
     * A rating of zero or below hides the bar. Missing feedback hides both the bar and the whole
     * view. An unloaded or null item hides only the bar.
     */
    private fun showRating() {
        historyItem?.let {
            if (it.isDetailsLoaded) {
                it.feedback?.let { feedback ->
                    val rating = feedback.rating
                    if (rating <= 0) {
                        orderRatingBar.rating = 0F
                        orderRatingBar.visibility = View.GONE
                    } else {
                        orderRatingBar.rating = feedback.rating.toFloat()
                        orderRatingBar.visibility = VISIBLE
                    }

                    visibility = View.VISIBLE
                } ?: run {
                    orderRatingBar.rating = 0F
                    orderRatingBar.visibility = View.GONE

                    visibility = View.GONE
                }
                return
            }
        }
        orderRatingBar.visibility = View.GONE
    }

    public override fun onAttached() {
        showRating()
        showComment()
        showPhotos()
    }

    fun setImageSelectionListener(imageClickHandler: (Int) -> Unit) {
        // The adapter reports the tapped photo's index, which is passed on unchanged.
        photosAdapter.setItemClickListener { index -> imageClickHandler(index) }
    }

    /**
     * The layout params are assigned back and a layout is requested so the new top margin takes
     * effect.
     */
    private fun setAnswersTopMargin(topMargin: Int) {
        val answersLayoutParams = answersTextView.layoutParams as ViewGroup.MarginLayoutParams
        answersLayoutParams.topMargin = topMargin
        answersTextView.layoutParams = answersLayoutParams
        answersTextView.requestLayout()
    }

    private fun setImagesIconMargin(imagesCount: Int) {
        if (imagesCount == 0) return

        val imageWidth = context.resources.getDimension(R.dimen.images_list_item_width).toInt()
        // Here `resources` holds the list's width in pixels. Example: 3 images of 80px give 240,
        // which is less than 600, so the offset is 240 plus normal_margin. With 10 images the
        // width is 800, so the offset is capped at 600 plus smallest_margin.
        val imagesListWidth = imagesCount * imageWidth
        val resources = photosRecyclerView.width
        val margin = if (imagesListWidth < resources) R.dimen.normal_margin
        else R.dimen.smallest_margin

        val photosListOffset = Math.min(imagesListWidth, resources)
        val marginValue = context.resources.getDimension(margin).toInt()
        setPhotosIconMargin(photosListOffset + marginValue)
    }

    /**
     * Sets the icon's end margin to the given offset plus small_margin, never below 0, and
     * requests a layout so it applies.
     */
    private fun setPhotosIconMargin(margin: Int) {
        val imagesListLeftMargin =
            context.resources.getDimension(R.dimen.small_margin).toInt()
        val photosIconLayoutParams =
            photosIconImageView.layoutParams as ViewGroup.MarginLayoutParams
        photosIconLayoutParams.marginEnd =
            0.coerceAtLeast(margin + imagesListLeftMargin)
        photosIconImageView.layoutParams = photosIconLayoutParams
        photosIconImageView.requestLayout()
    }
}
