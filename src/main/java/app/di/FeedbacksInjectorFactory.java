/*
 * Connects a FeedbacksActivity to its presenter and view. builder() gives a Builder that must
 * receive a FeedbacksFactory, and build() checks it and returns a private Injector. injectMembers
 * calls two static providers with that factory and stores their results through
 * FeedbacksActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.FeedbackLinksViewFactory;
import app.injection.FeedbacksFactory;
import app.injection.FeedbacksPresenterFactory;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ui.feedbacks.screen.FeedbacksActivityBinder;

/**
 * Builds the injector that fills a FeedbacksActivity from a FeedbacksFactory.
 */
public abstract class FeedbacksInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FeedbacksFactory feedbacksModule;

    private Builder() {
    }

    public Builder feedbacksModule(FeedbacksFactory feedbacksModule) {
      this.feedbacksModule = Preconditions.checkNotNull(feedbacksModule);
      return this;
    }

    public FeedbacksMembersInjector build() {
      // Throws when feedbacksModule(...) was not called first. The setter already refuses null, so
      // a stored field is always non-null.
      Preconditions.checkBuilderRequirement(feedbacksModule, FeedbacksFactory.class);
      return new Injector(feedbacksModule);
    }
  }

  private static final class Injector implements FeedbacksMembersInjector {
    private final Injector injector = this;

    private final FeedbacksFactory feedbacksModule;

    private Injector(FeedbacksFactory feedbacksModuleParam) {

      this.feedbacksModule = feedbacksModuleParam;
    }

    /**
     * The factory is passed to both providers on each call, and no result is kept here.
     */
    private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity instance) {
      FeedbacksActivityBinder.setPresenter(instance, FeedbacksPresenterFactory.provideFeedbacksPresenter(feedbacksModule));
      FeedbacksActivityBinder.setView(instance, FeedbackLinksViewFactory.provideFeedbackLinksView(feedbacksModule));
      return instance;
    }

    @Override
    public void injectMembers(FeedbacksActivity instance) {
      injectFeedbacksActivity(instance);
    }
  }
}
