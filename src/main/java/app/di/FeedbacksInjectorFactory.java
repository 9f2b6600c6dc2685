package app.di;

import app.checks.Checks;
import app.injection.FeedbacksModule;
import app.injection.FeedbacksPresenterProvider;
import app.injection.FeedbacksViewProvider;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ui.feedbacks.screen.FeedbacksActivityBinder;

/**
 * Builds the injector that fills a FeedbacksActivity from a FeedbacksModule.
 */
public abstract class FeedbacksInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FeedbacksModule feedbacksModule;

    private Builder() {
    }

    public Builder feedbacksModule(FeedbacksModule feedbacksModule) {
      // A null module is rejected here rather than during injection.
      this.feedbacksModule = Checks.checkNotNull(feedbacksModule);
      return this;
    }

    public FeedbacksMembersInjector build() {
      // Fails when feedbacksModule(...) was never called.
      Checks.checkBuilderRequirement(feedbacksModule, FeedbacksModule.class);
      return new Injector(feedbacksModule);
    }
  }

  private static final class Injector implements FeedbacksMembersInjector {
    private final Injector injector = this;

    private final FeedbacksModule feedbacksModule;

    private Injector(FeedbacksModule feedbacksModuleParam) {

      this.feedbacksModule = feedbacksModuleParam;
    }

    /**
     * The presenter is set before the view; each comes from its own provider, both fed by the same
     * module.
     */
    private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity instance) {
      FeedbacksActivityBinder.setPresenter(instance, FeedbacksPresenterProvider.provideFeedbacksPresenter(feedbacksModule));
      FeedbacksActivityBinder.setView(instance, FeedbacksViewProvider.provideFeedbacksView(feedbacksModule));
      return instance;
    }

    @Override
    public void injectMembers(FeedbacksActivity instance) {
      injectFeedbacksActivity(instance);
    }
  }
}
