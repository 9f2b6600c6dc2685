/*
 * A clickable row for one feedback channel: construction inflates feedback_item_view into the view
 * itself and binds its icon, title and root, and a click on the root goes to the optional
 * listener. The caller sets feedbackType before onAttached, which picks a tinted icon and a title
 * string for that type; NONE clears both. Setting feedbackType later has no visible effect until
 * onAttached runs again.
 */
package com.zenrenix.taxophone.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import ui.feedbacks.screen.FeedbackType
import app.widget.OverScrollContainer

class FeedbackItemView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    interface ClickListener {
        /**
         * Carries no argument, so a listener shared between rows cannot tell which one was
         * clicked.
         */
        fun onItemClick()
    }

    lateinit var iconImageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var rootLayout: ConstraintLayout

    /**
     * Stays NONE unless set, so a row attached without a type shows no icon and no title.
     */
    var feedbackType = FeedbackType.NONE

    var listener: ClickListener? = null

    init {
        // The property initializers above run first, so feedbackType and listener already hold
        // their defaults when the layout is inflated.
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.feedback_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.feedback_item_icon)
        titleTextView = findViewById(R.id.feedback_item_title)
        rootLayout = findViewById(R.id.feedback_root)
        // The lambda reads listener at click time, so it may be assigned after construction; while
        // it is null, clicks do nothing.
        rootLayout.setOnClickListener { listener?.onItemClick() }
    }

    public override fun onAttached() {
        // Every branch tints its drawable with feedback_icon_color and yields the string from
        // getText, which keeps any styling in the resource.
        val title = when (feedbackType) {
            FeedbackType.PHONE -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_phone, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_call)
            }
            FeedbackType.MAIL -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_mail, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_mail)
            }
            FeedbackType.WHATSAPP -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_whatsapp, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_whatsapp)
            }
            FeedbackType.VIBER -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_viber, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_viber)
            }
            FeedbackType.VK -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_vk, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_vk)
            }
            FeedbackType.TELEGRAM -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_telegram, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_telegram)
            }
            FeedbackType.OK -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_ok, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_ok)
            }
            FeedbackType.INSTAGRAM -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_instagram, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_instagram)
            }
            FeedbackType.FACEBOOK -> {
                iconImageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_feedback_facebook, R.color.feedback_icon_color))
                context.getText(R.string.feedback_view_facebook)
            }
            FeedbackType.NONE -> {
                iconImageView.setImageDrawable(null)
                // A null title makes the TextView show empty text.
                null
            }
            else -> return
        }
        titleTextView.text = title
    }
}
