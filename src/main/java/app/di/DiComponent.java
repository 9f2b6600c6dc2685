/*
 * Wires the sharing screen. The builder must receive a SharingModule, and inject then sets the
 * activity's presenter and view from that module's create methods.
 */
package app.di;

import app.injection.SharingModule;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;

import dagger.internal.Preconditions;

/**
 * The sharing screen's component: its presenter and view come from a SharingModule.
 */
public final class DiComponent {
    private final SharingModule module;

    private DiComponent(SharingModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(SharingActivity instance) {
        // Both create methods run on every inject, and a null from the module throws instead of
        // reaching the activity.
        instance.presenter = Preconditions.checkNotNullFromProvides(module.createSharingPresenter());
        instance.view = Preconditions.checkNotNullFromProvides(module.createSharingView());
    }

    public static final class Builder {
        private SharingModule module;

        private Builder() {
        }

        public Builder module(SharingModule module) {
            // A null module is refused here, at once, rather than at build or inject time.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public DiComponent build() {
            Preconditions.checkBuilderRequirement(module, SharingModule.class);
            return new DiComponent(module);
        }
    }
}
