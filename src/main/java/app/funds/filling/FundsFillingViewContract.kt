/*
 * Declares the form operations the top-up presenter calls: styling, visibility of the input, wait
 * and client-info views, the payment option list and its selection, the action button, the dialogs
 * and the keyboard, plus access to the amount field itself.
 */
package app.funds.filling

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * What the funds filling presenter asks of the top-up form.
 */
interface FundsFillingViewContract {
    fun applyStyle()
    fun addCardsUpdatingItem()
    fun hideInputViews()
    fun updateAddSberOption(enabled: Boolean)
    fun setActionButtonVisible(visible: Boolean)
    fun updateAddCardOption(enabled: Boolean)
    fun setupPaymentViews(shadow: View, bar: ProgressBar, message: TextView)
    /**
     * backClickHandler is the only nullable callback in this contract.
     */
    fun setupTopBar(topBarView: TopBarView, backClickHandler: Callback?)
    fun setClientInfoVisible(visible: Boolean)
    fun setWaitViewsVisible(visible: Boolean)
    /**
     * Returns the field itself rather than its text, so the caller can read or change the amount
     * directly.
     */
    fun getCurrentValueEditText(): EditText
    /**
     * Pairs with setSelectedPaymentItem; the returned PaymentItem carries only the selected id.
     */
    fun getSelectedPaymentItem(): PaymentItem
    fun setUserInfoProgressVisible(visible: Boolean)
    fun showRetryDialog(listener: () -> Unit)
    fun setActionButtonClickListener(listener: (View) -> Unit)
    fun scrollCardsToBottom()
    fun setActionButtonEnabled(enabled: Boolean)
    fun setActionButtonText(text: String)
    /**
     * amount is nullable, unlike the text given to setActionButtonText.
     */
    fun setAmount(amount: String?)
    fun setClientInfo(info: ClientInfo)
    fun setEditTextEnabled(enabled: Boolean)
    fun setListElementClickable(clickable: Boolean)
    fun setSelectedPaymentItem(paymentItem: PaymentItem)
    /**
     * Named as the presenter passes them: paymentTypeListener is called with the chosen row;
     * canCashPaymentEnabled false leaves the list empty; cardReplenishAvailable shows the cards and
     * the add-card row, cardCanReplenish enables the add rows (else onDismiss explains why);
     * commission is the commission text.
     */
    fun showPaymentForm(
        paymentTypeListener: (PaymentItem) -> Unit,
        canCashPaymentEnabled: Boolean,
        gpayAvailable: Boolean,
        cardReplenishAvailable: Boolean,
        cardCanReplenish: Boolean,
        cardPaymentEnabled: Boolean,
        sbpAvailable: Boolean,
        paymentItems: List<CardForStorage>?,
        commission: String?,
        onDismiss: () -> Unit
    )
    fun showTransferConfirmed()
    fun hideKeyboard()
}
