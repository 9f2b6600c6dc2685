/*
 * Static provider returning FeedbacksFactory.createFeedbacksPresenter() as a FeedbacksPresenter,
 * where a null result raises NullPointerException rather than being injected.
 */
package app.injection;

import ui.feedbacks.screen.FeedbacksPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class FeedbacksPresenterFactory implements Factory {

    public static FeedbacksPresenter provideFeedbacksPresenter(FeedbacksFactory feedbacksFactory) {
        return (FeedbacksPresenter) Preconditions.checkNotNullFromProvides(feedbacksFactory.createFeedbacksPresenter());
    }
}
