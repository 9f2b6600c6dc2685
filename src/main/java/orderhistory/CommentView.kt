/*
 * Edits an order comment in an inflated layout that has a Done button. While the view is attached,
 * a text watcher keeps comment equal to the trimmed text, or null when the text is blank. On
 * attach, the stored comment is written back into the field with the cursor at its end. Done calls
 * onBackPressed on the host activity.
 */
package orderhistory

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import app.widget.OverScrollContainer
import app.widget.PunctuationTextFilter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity

class CommentView(context: Context) : OverScrollContainer(context) {
    lateinit var orderComment: EditText

    lateinit var orderCommentDone: Button
    /**
     * Stored once because the watcher getter builds a new object on each call, and add and remove
     * must use the same instance. It is assigned before the init block at the end runs.
     */
    private val commentWatcher = watcher

    var historyItem: OrdersHistoryItem? = null
    var comment: String? = null
    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_comment_view, this, true)
        bindViews()
        installFilters()
        setupDoneButton()
    }

    private fun bindViews() {
        orderComment = findViewById(R.id.order_comment)
        orderCommentDone = findViewById(R.id.order_comment_done)
    }

    private fun installFilters() {
        val filters = orderComment!!.filters
        // Keeps the filters the EditText already has and appends PunctuationTextFilter to them.
        val list = ArrayList(listOf(*filters))
        list.add(PunctuationTextFilter())
        orderComment!!.filters = list.toTypedArray()
    }

    private fun setupDoneButton() {
        orderCommentDone!!.text = resources.getText(R.string.fragment_referral_code_checked_button)
        // The context must be an OrdersHistoryActivity; any other context throws
        // ClassCastException on click.
        orderCommentDone!!.setOnClickListener { (context as OrdersHistoryActivity).onBackPressed() }
    }

    private val watcher: TextWatcher
        private get() = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val finalValue = s.toString()
                // Strips leading and trailing characters up to ' ', so "  hi \n" becomes "hi" and
                // whitespace-only text becomes null.
                val value = finalValue.trim { it <= ' ' }
                comment = if (value.length == 0) null else value
            }

            override fun afterTextChanged(s: Editable) {}
        }

    fun clearComment() {
        comment = null
        orderComment!!.text = null
    }

    override fun updateView() {}
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The text is restored before the watcher is added, so this setText does not rewrite
        // comment.
        orderComment!!.setText(comment)
        if (!TextUtils.isEmpty(comment)) {
            orderComment!!.setSelection(comment!!.length)
        }
        orderComment!!.addTextChangedListener(commentWatcher)
        orderComment!!.requestFocus()
    }

    override fun onDetachedFromWindow() {
        orderComment!!.removeTextChangedListener(commentWatcher)
        super.onDetachedFromWindow()
    }

    init {
        initViews()
    }
}
