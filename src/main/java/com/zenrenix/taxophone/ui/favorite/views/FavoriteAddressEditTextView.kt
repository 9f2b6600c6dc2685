/*
 * Wraps an inflated edit field, subtitle, clear button and spinner into one address input. Every
 * change of the text, whether typed, set through setAddressText or wiped by the clear button, runs
 * the one TextWatcher, which toggles the clear button and pushes the whole text to
 * contentChangeObservable. Touches, the search key and the clear button reach the single listener
 * from setAddressRemoveListener. With no listener set those events go nowhere, though the clear
 * button still empties the field.
 */
package com.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zenrenix.taxophone.R
import io.reactivex.subjects.PublishSubject

/**
 * The address search field of the favourite editor (favorite_address_edit_view): typed text goes
 * to contentChangeObservable; the clear button and the keyboard's search key go to the listener.
 */
class FavoriteAddressEditTextView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface AddressRemoveListener {
        fun onEditTouched()

        fun onCleared()

        fun onSearchSubmitted()
    }

    /**
     * A PublishSubject replays nothing, so a subscriber sees only changes made after it
     * subscribes; each value is the full text, never a diff.
     */
    val contentChangeObservable: PublishSubject<String> = PublishSubject.create()

    private val editText: EditText
    private val subtitleView: TextView
    private val clearButton: ImageView
    private val progress: ProgressBar
    private var listener: AddressRemoveListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.favorite_address_edit_view, this, true)
        editText = findViewById(R.id.favorite_address_edit_text)
        subtitleView = findViewById(R.id.favorite_address_edit_subtitle)
        clearButton = findViewById(R.id.favorite_address_edit_clear)
        progress = findViewById(R.id.favorite_address_edit_progress)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Example: deleting the last letter of "A" leaves an empty Editable, so the button
                // hides; typing any letter shows it again.
                clearButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                contentChangeObservable.onNext(s?.toString() ?: "")
            }
        })
        // Returning false leaves the touch to the EditText, so focus and the cursor still work;
        // checking only ACTION_DOWN calls the listener once per gesture.
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) listener?.onEditTouched()
            false
        }
        editText.setOnEditorActionListener { _, actionId, event ->
            val submitted = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (submitted) listener?.onSearchSubmitted()
            // Returning true marks the action handled; every other action returns false and keeps
            // its default.
            submitted
        }
        clearButton.setOnClickListener {
            // Setting null empties the field and runs the watcher, which hides this button and
            // emits "" before the listener hears onCleared.
            editText.text = null
            setSubtitle(null)
            listener?.onCleared()
        }
    }

    val addressText: String?
        get() = editText.text?.toString()

    val searchEditText: View
        get() = editText

    fun setAddressRemoveListener(listener: AddressRemoveListener?) {
        this.listener = listener
    }

    fun setAddressText(text: String?) {
        editText.setText(text)
        // Puts the cursor at the end: for "Main 5" (6 chars) it goes to 6, for null text to 0.
        editText.setSelection(editText.text?.length ?: 0)
    }

    fun setSubtitle(text: String?) {
        subtitleView.text = text
        subtitleView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun showProgress(visible: Boolean) {
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
