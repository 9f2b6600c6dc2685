/*
 * Builds the feedbacks presenter, a ChatLinksPresenter, and its FeedbackView from one stored
 * Context; each call constructs a new instance.
 */
package app.injection

import android.content.Context
import ui.feedbacks.screen.FeedbackLinksView
import ui.feedbacks.screen.FeedbackView
import ui.feedbacks.screen.FeedbacksPresenter
import ui.feedbacks.screen.ChatLinksPresenter

class FeedbacksFactory(private val context: Context) {

    fun createFeedbacksPresenter(): FeedbacksPresenter = ChatLinksPresenter(context)

    fun createFeedbacksView(): FeedbackLinksView = FeedbackView(context)
}
