package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl

/**
 * Builds the add card screen's presenter and view, each bound to the Context given here.
 */
class AddCardModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createAddCardPresenter(): com.zenrenix.taxophone.ui.add_card.AddCardView = AddCardPresenterImpl(context)

    /**
     * Returns a new view on every call.
     */
    fun createAddCardView(): app.ui.addcard.AddCardContract = app.ui.addcard.AddCardView(context)
}
