/*
 * Builds a card-entry form with four text fields (number, holder, expiry, CVV), each with a clear
 * button, and passes edits to an optional Listener. Number and expiry go through decoro mask
 * watchers, which insert separators and report the formatted text. Holder and CVV report their raw
 * text through plain TextWatchers. Construction inflates the layout, looks up the views, sets up
 * each field and then wires the clear buttons. setFieldsEnabled switches every field and button
 * together.
 */
package card

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import ru.tinkoff.decoro.FormattedTextChangeListener
import ru.tinkoff.decoro.MaskImpl
import app.widget.OverScrollContainer
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.Slot
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.tinkoff.decoro.watchers.FormatWatcher

class CardInputView(context: Context) : OverScrollContainer(context) {

    /**
     * Every callback is guarded with ?., so edits made while this is null are dropped and never
     * replayed later.
     */
    var listener: Listener? = null

    // region Views
    private lateinit var cardNumberLayout: TextInputLayout
    /**
     * All view fields are assigned in bindViews during construction. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cardNumberEdit: TextInputEditText
    private lateinit var cardNumberRemove: ImageView
    private lateinit var cardHolderLayout: TextInputLayout
    private lateinit var cardHolderEdit: TextInputEditText
    private lateinit var cardHolderRemove: ImageView
    private lateinit var cardDateLayout: TextInputLayout
    private lateinit var cardDateEdit: TextInputEditText
    private lateinit var cardDateRemove: ImageView
    private lateinit var cardCvvLayout: TextInputLayout
    private lateinit var cardCvvEdit: TextInputEditText
    private lateinit var cardCvvRemove: ImageView
    // endregion

    init {
        // This runs during construction, before any caller can set listener.
        initView()
    }

    private fun initView() {
        // Passing true attaches the inflated views as children of this container, which is why the
        // plain findViewById calls in bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.add_card_app_type_view, this, true)
        // This must come before the setup calls, because each setup method reads lateinit view
        // fields.
        bindViews()
        setupCardNumberInput()
        setupHolderInput()
        setupDateInput()
        setupCvvInput()
        bindRemoveButtons()
    }

    private fun bindViews() {
        cardNumberEdit = findViewById(R.id.card_number_edit)
        cardNumberLayout = findViewById(R.id.card_number_layout)
        cardNumberRemove = findViewById(R.id.card_number_remove)

        cardHolderEdit = findViewById(R.id.card_holder_edit)
        cardHolderLayout = findViewById(R.id.card_holder_layout)
        cardHolderRemove = findViewById(R.id.card_holder_remove)

        cardDateEdit = findViewById(R.id.card_date_edit)
        cardDateLayout = findViewById(R.id.card_date_layout)
        cardDateRemove = findViewById(R.id.card_date_remove)

        cardCvvEdit = findViewById(R.id.card_cvv_edit)
        cardCvvLayout = findViewById(R.id.card_cvv_layout)
        cardCvvRemove = findViewById(R.id.card_cvv_remove)
    }

    private fun bindRemoveButtons() {
        cardNumberRemove.setOnClickListener { clearCardNumber() }
        cardHolderRemove.setOnClickListener { clearCardHolder() }
        cardDateRemove.setOnClickListener { clearCardDate() }
        cardCvvRemove.setOnClickListener { clearCardCvv() }
    }

    /**
     * Clearing, focusing and showing the keyboard in that order lets the user retype the field
     * straight away.
     */
    private fun clearCardNumber() {
        cardNumberEdit.setText(null)
        cardNumberEdit.requestFocus()
        showKeyboard(cardNumberEdit)
    }

    private fun clearCardHolder() {
        // setText(null) sets empty text, which fires the field's text watcher, so the listener
        // receives the cleared value.
        cardHolderEdit.setText(null)
        cardHolderEdit.requestFocus()
        showKeyboard(cardHolderEdit)
    }

    private fun clearCardDate() {
        cardDateEdit.setText(null)
        cardDateEdit.requestFocus()
        showKeyboard(cardDateEdit)
    }

    private fun clearCardCvv() {
        cardCvvEdit.setText(null)
        cardCvvEdit.requestFocus()
        showKeyboard(cardCvvEdit)
    }

    private fun setupCardNumberInput() {
        cardNumberLayout.setHint(context.getText(R.string.add_card_number_hint))
        // Each underscore is a digit slot and each hyphen is fixed. The terminated mask refuses
        // input past 16 digits, so typing 1234567 displays "1234-567".
        val slots: Array<Slot> = UnderscoreDigitSlotsParser().parseSlots("____-____-____-____")
        val formatState: FormatWatcher = MaskFormatWatcher(MaskImpl.createTerminated(slots))
        formatState.installOn(cardNumberEdit)
        // The callback reports the masked text, hyphens included, not the bare digits.
        formatState.setCallback(object : FormattedTextChangeListener {
            override fun onTextFormatted(formatter: FormatWatcher, newFormattedText: String) {
                listener?.onNumberChanged(newFormattedText)
            }

            // Returning false for every change lets the mask format each edit without intercepting
            // it.
            override fun beforeFormatting(oldValue: String, newValue: String) = false
        })
    }

    private fun setupCvvInput() {
        cardCvvLayout.setHint(context.getText(R.string.add_card_cvv_hint))
        cardCvvEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The whole current text is sent unformatted on every change. Nothing in this code
                // limits its length or characters.
                listener?.onCvvChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable) = Unit
        })
        // Only the IME done action is handled here. It is the single source of onDone.
        cardCvvEdit.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener?.onDone()
                // Clearing focus before hiding the keyboard leaves no field active once input is
                // finished.
                cardCvvEdit.clearFocus()
                hideKeyboard(cardCvvEdit)
                true
            } else {
                // Returning false lets the system apply its default handling to other actions.
                false
            }
        }
    }

    private fun setupDateInput() {
        cardDateLayout.setHint(context.getText(R.string.add_card_date_hint))
        // Four digit slots around a fixed slash, so typing 1225 displays "12/25". No month or year
        // range is checked here.
        val slots: Array<Slot> = UnderscoreDigitSlotsParser().parseSlots("__/__")
        val formatState: FormatWatcher = MaskFormatWatcher(MaskImpl.createTerminated(slots))
        formatState.installOn(cardDateEdit)
        formatState.setCallback(object : FormattedTextChangeListener {
            override fun onTextFormatted(formatter: FormatWatcher, newFormattedText: String) {
                listener?.onDateChanged(newFormattedText)
            }

            override fun beforeFormatting(oldValue: String, newValue: String) = false
        })
    }

    private fun setupHolderInput() {
        cardHolderLayout.setHint(context.getText(R.string.fragment_add_card_owner_hint))
        cardHolderEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onHolderChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable) = Unit
        })
    }

    /**
     * The override is empty, so calls to updateView leave this view unchanged.
     */
    override fun updateView() {

    }

    /**
     * Both isClickable and isEnabled are set on each clear button, so a disabled button neither
     * takes clicks nor shows as active.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        cardNumberEdit.isEnabled = enabled
        cardHolderEdit.isEnabled = enabled
        cardDateEdit.isEnabled = enabled
        cardCvvEdit.isEnabled = enabled

        cardNumberRemove.isClickable = enabled
        cardNumberRemove.isEnabled = enabled

        cardHolderRemove.isClickable = enabled
        cardHolderRemove.isEnabled = enabled

        cardDateRemove.isClickable = enabled
        cardDateRemove.isEnabled = enabled

        cardCvvRemove.isClickable = enabled
        cardCvvRemove.isEnabled = enabled
    }

    /**
     * Number and date arrive with their mask separators. Holder and CVV arrive as typed.
     */
    interface Listener {
        fun onNumberChanged(formattedNumber: String)
        fun onCvvChanged(cvv: String)
        fun onDateChanged(date: String)
        fun onHolderChanged(holder: String)
        fun onDone()
    }

    companion object
}
