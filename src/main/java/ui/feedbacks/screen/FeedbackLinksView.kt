/*
 * Contract that the feedback screen implements: rebuild its content, render the links, configure
 * the top bar and show a snackbar message.
 */
package ui.feedbacks.screen

import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The feedback screen's view: a row per contact channel, tapped rows reported by their type.
 */
interface FeedbackLinksView {

    fun refreshContent()

    /**
     * linksModel may be null; selectAction receives the FeedbackType of the tapped row.
     */
    fun showLinks(selectAction: (FeedbackType) -> Unit, linksModel: ChatsLinks?)

    fun setupTopBar(topBarView: TopBarView, clickListener: VoidCallback?)

    fun showSnackbar(message: String)
}
