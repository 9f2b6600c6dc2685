/*
 * Wires the guides screen. The builder must be given a GuidesModule before build, and each inject
 * call fills the activity's presenter and view from that module.
 */
package app.di;

import app.injection.GuidesModule;

import com.zenrenix.taxophone.ui.guides.GuidesActivity;

import dagger.internal.Preconditions;

/**
 * The guides screen's component: its presenter and view come from a GuidesModule.
 */
public final class DependencyGraph {
    private final GuidesModule module;

    private DependencyGraph(GuidesModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(GuidesActivity instance) {
        // Each call re-invokes the module's create methods; a null from either throws rather than
        // being stored.
        instance.presenter = Preconditions.checkNotNullFromProvides(module.createGuidesPresenter());
        instance.view = Preconditions.checkNotNullFromProvides(module.createGuidesView());
    }

    public static final class Builder {
        private GuidesModule module;

        private Builder() {
        }

        public Builder module(GuidesModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public DependencyGraph build() {
            // Building without calling module first throws IllegalStateException.
            Preconditions.checkBuilderRequirement(module, GuidesModule.class);
            return new DependencyGraph(module);
        }
    }
}
