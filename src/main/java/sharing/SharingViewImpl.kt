/*
 * Shows a share-code screen: a title, a code with a hint, four optional value/label lines, a share
 * button and an optional link, all inflated from layout_sharing_view inside an
 * OverScrollContainer. Construction inflates the layout, binds every view and sets the fixed
 * strings, so all lateinit fields are ready before any SharingView method runs. Callers then fill
 * in values and attach click handlers through the setters, and each line setter hides its label
 * together with its value when given an empty string. Beyond the bound views and the listeners set
 * on them, the view keeps no state of its own.
 */
package sharing

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils

internal class SharingViewImpl(context: Context) : OverScrollContainer(context), SharingView {

    /**
     * All of these are assigned in bindViews during construction; reading any lateinit view before
     * that would throw UninitializedPropertyAccessException.
     */
    lateinit var shareButton: Button
    lateinit var titleTextView: TextView
    lateinit var codeTextView: TextView
    lateinit var codeHintTextView: TextView

    /**
     * Each value view is paired with a label view, and the line setters show or hide both
     * together.
     */
    lateinit var lineFirstValueTextView: TextView
    lateinit var lineFirstLabelTextView: TextView
    lateinit var lineSecondValueTextView: TextView
    lateinit var lineSecondLabelTextView: TextView
    lateinit var lineThirdValueTextView: TextView
    lateinit var lineThirdLabelTextView: TextView
    lateinit var lineFourValueTextView: TextView
    lateinit var lineFourLabelTextView: TextView

    /**
     * Link-style text whose visibility and touch handling are set only by setSharingEnabled.
     */
    lateinit var sharingMoreTextView: TextView

    /**
     * Runs as part of construction, so inflation and binding finish before any caller can reach
     * the views.
     */
    init {
        initView()
    }

    // Views are already bound in init; nothing else to set up here.
    override fun updateView() {}

    /**
     * An empty value hides the whole line: "" clears the text and sets both views GONE, while "42"
     * shows the value and its label. The other three line setters follow the same rule.
     */
    override fun setFirstLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFirstValueTextView.text = value
            lineFirstValueTextView.visibility = View.VISIBLE
            lineFirstLabelTextView.visibility = View.VISIBLE
        } else {
            // The old value is cleared as well as hidden, so no earlier text lingers in the hidden
            // view.
            lineFirstValueTextView.text = null
            lineFirstValueTextView.visibility = View.GONE
            lineFirstLabelTextView.visibility = View.GONE
        }
    }

    override fun setSecondLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineSecondValueTextView.text = value
            lineSecondValueTextView.visibility = View.VISIBLE
            lineSecondLabelTextView.visibility = View.VISIBLE
        } else {
            lineSecondValueTextView.text = null
            lineSecondValueTextView.visibility = View.GONE
            lineSecondLabelTextView.visibility = View.GONE
        }
    }

    override fun setThirdLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineThirdValueTextView.text = value
            lineThirdValueTextView.visibility = View.VISIBLE
            lineThirdLabelTextView.visibility = View.VISIBLE
        } else {
            lineThirdValueTextView.text = null
            lineThirdValueTextView.visibility = View.GONE
            lineThirdLabelTextView.visibility = View.GONE
        }
    }

    override fun setFourLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFourValueTextView.text = value
            lineFourValueTextView.visibility = View.VISIBLE
            lineFourLabelTextView.visibility = View.VISIBLE
        } else {
            lineFourValueTextView.text = null
            lineFourValueTextView.visibility = View.GONE
            lineFourLabelTextView.visibility = View.GONE
        }
    }

    private fun initView() {
        // attachToRoot true adds the inflated layout as children of this container, so
        // findViewById on this view can find them; bindViews must run after this.
        LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true)

        bindViews()
        // bindStrings writes to the bound fields, so it has to follow bindViews.
        bindStrings()
    }

    private fun bindViews() {
        shareButton = findViewById(R.id.code_sharing_share)
        titleTextView = findViewById(R.id.code_sharing_title)
        codeTextView = findViewById(R.id.code_sharing_code)
        codeHintTextView = findViewById(R.id.code_sharing_hint)

        lineFirstValueTextView = findViewById(R.id.line_1_value)
        lineFirstLabelTextView = findViewById(R.id.line_1_label)
        lineSecondValueTextView = findViewById(R.id.line_2_value)
        lineSecondLabelTextView = findViewById(R.id.line_2_label)
        lineThirdValueTextView = findViewById(R.id.line_3_value)
        lineThirdLabelTextView = findViewById(R.id.line_3_label)
        lineFourValueTextView = findViewById(R.id.line_4_value)
        lineFourLabelTextView = findViewById(R.id.line_4_label)

        sharingMoreTextView = findViewById(R.id.code_sharing_link)
    }

    private fun bindStrings() {
        titleTextView.setText(R.string.sharing_screen_title)
        codeHintTextView.setText(R.string.code_sharing_hint)
        lineSecondLabelTextView.setText(R.string.code_sharing_line_1_label)
        lineFirstLabelTextView.setText(R.string.code_sharing_line_2_label)
        lineThirdLabelTextView.setText(R.string.code_sharing_line_3_label)
        lineFourLabelTextView.setText(R.string.code_sharing_line_4_label)
        sharingMoreTextView.setText(R.string.code_sharing_link_text)
        shareButton.setText(R.string.sharing_screen_btn_text)
        // The share icon is tinted with the accent button text colour and placed on the right side
        // of the button at its intrinsic size.
        val imgId = R.drawable.ic_sharing_button_img
        val tint = R.color.accent_button_text_color
        val shareImage = BitmapUtils.tintDrawableWithColor(context, imgId, tint)
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, shareImage, null)
    }

    /**
     * The close image comes from the caller, not from this layout. This method only sets its icon
     * and routes clicks to callback, and with a null callback, clicks do nothing.
     */
    override fun setShareImage(closeImage: ImageView, callback: Callback?) {
        closeImage.setImageResource(R.drawable.ic_sharing_close)
        closeImage.setOnClickListener { callback?.call() }
    }

    /**
     * Shows the code and calls onClickListener on each tap of the code text; a later call replaces
     * both the text and the listener.
     */
    override fun setSharePhone(code: String, onClickListener: () -> Unit) {
        codeTextView.text = code
        codeTextView.setOnClickListener {
            onClickListener.invoke()
        }
    }

    /**
     * Replaces any earlier click listener on the share button.
     */
    override fun setShareClickHandler(onClickListener: () -> Unit) {
        shareButton.setOnClickListener {
            onClickListener.invoke()
        }
    }

    /**
     * When enabled, the link behaves like a pressed hyperlink: ACTION_DOWN underlines it, and
     * ACTION_UP removes the underline and calls onClickListener.
     */
    override fun setSharingEnabled(enabled: Boolean, onClickListener: () -> Unit) {
        if (enabled) {
            sharingMoreTextView.setOnTouchListener { _, event ->
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    // AND with the inverted flag clears only the underline bit, keeping any other
                    // paint flags already set.
                    sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    onClickListener.invoke()
                }
                // Returning true consumes every touch event, moves included, so the view's own
                // click handling never fires and only ACTION_UP reaches the callback.
                true
            }
            sharingMoreTextView.visibility = View.VISIBLE
        } else {
            // Disabling only hides the link; a touch listener set by an earlier enabled call stays
            // attached.
            sharingMoreTextView.visibility = View.GONE
        }
    }
}
