/*
 * Declares what a funds-filling screen must offer its caller. It toggles progress, loading, list,
 * keyboard and button state, reads the entered amount and the selected payment item, and shows the
 * payment list, form, result or error before closing. Events come back through Kotlin function
 * objects passed in, not through return values.
 */
package app.funds.filling;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

public interface FundsFillingView2 {

    void clearAmount();
    void showKeyboard();
    void setTopBarVisible(boolean topBarVisible);
    void setProgressVisible(boolean progressVisible);
    void setButtonsEnabled(boolean buttonsEnabled);
    void setupPaymentViews(View toolbarView, ProgressBar progressBar, TextView titleView);
    void setupTopBar(TopBarView fragment, BaseActivity.VoidCallback goBackCallback);
    void setLoading(boolean loading);
    void setListVisible(boolean listVisible);
    EditText getCurrentValueEditText();
    PaymentItem getSelectedPaymentItem();
    void showDialog(boolean show);
    /**
     * The listener is a no-argument Function0, so it carries no item; the chosen item is read
     * separately through getSelectedPaymentItem.
     */
    void showPaymentItems(final Function0<Unit> onItemSelectedListener);
    void showPaymentResult(Function1<View, Unit> paymentResultCallback);
    void hideKeyboard();
    void setActionButtonEnabled(boolean enabled);
    void setActionButtonText(String text);
    void setAmount(String amount);
    void setClientInfo(ClientInfo clientInfo);
    void setEditTextEnabled(boolean enabled);
    void setListElementClickable(boolean clickable);
    void setSelectedPaymentItem(PaymentItem selectedItem);
    /**
     * Takes a Function1 that receives a PaymentItem, six boolean flags, a raw List of web payment
     * item infos, a stored web token string and a Function0 selection listener.
     */
    void showPaymentForm(Function1<PaymentItem, Unit> paymentResultCallback, boolean isSumV12InvoiceGeneratedEnabled, boolean hasVAT, boolean isFullCustomPaymentScreen , boolean isWebTj, boolean isDriverTj, boolean isDriverTjRandomToken, List webPaymentItemInfos, String storedWebToken, Function0<Unit> onItemSelectedListener);
    void showPaymentError();
    void finishScreen();
}
