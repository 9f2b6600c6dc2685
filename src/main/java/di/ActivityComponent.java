/*
 * Supplies the about screen with its presenter and view. The Builder must be given an
 * ActivityModule, or build throws. inject then calls the module's two factory methods on every
 * call and assigns the results straight to the activity's fields.
 */
package di;

import app.injection.ActivityModule;

import com.zenrenix.taxophone.ui.about.AboutActivity;

import dagger.internal.Preconditions;

/**
 * The about screen's component: its presenter and view come from an ActivityModule.
 */
public final class ActivityComponent {
    private final ActivityModule activityModule;

    private ActivityComponent(ActivityModule activityModule) {
        this.activityModule = activityModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(AboutActivity instance) {
        // Throws NullPointerException if the module returns null, so the activity never receives a
        // null presenter or view.
        instance.presenter = Preconditions.checkNotNullFromProvides(activityModule.createAboutPresenter());
        instance.view = Preconditions.checkNotNullFromProvides(activityModule.createAboutView());
    }

    public static final class Builder {
        private ActivityModule activityModule;

        private Builder() {
        }

        public Builder activityModule(ActivityModule activityModule) {
            this.activityModule = Preconditions.checkNotNull(activityModule);
            return this;
        }

        public ActivityComponent build() {
            Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
            return new ActivityComponent(activityModule);
        }
    }
}
