/*
 * Static provider that turns FeedbacksFactory.createFeedbacksView() into a FeedbackLinksView,
 * throwing NullPointerException if the factory returns null.
 */
package app.injection;

import ui.feedbacks.screen.FeedbackLinksView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class FeedbackLinksViewFactory implements Factory {

    public static FeedbackLinksView provideFeedbackLinksView(FeedbacksFactory feedbacksFactory) {
        return (FeedbackLinksView) Preconditions.checkNotNullFromProvides(feedbacksFactory.createFeedbacksView());
    }
}
