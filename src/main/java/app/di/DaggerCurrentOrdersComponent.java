/*
 * Wires the current orders screen. A builder takes a required CurrentOrdersModule, build produces
 * the component, and inject asks the module for the presenter and the view each time it is called.
 */
package app.di;

import app.injection.CurrentOrdersModule;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

import dagger.internal.Preconditions;

/**
 * The current orders screen's component: its presenter and view come from a CurrentOrdersModule.
 */
public final class DaggerCurrentOrdersComponent {
    private final CurrentOrdersModule module;

    private DaggerCurrentOrdersComponent(CurrentOrdersModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(CurrentOrdersActivity instance) {
        // The module's factory methods run again on every inject, and a null result throws instead
        // of leaving the field empty.
        instance.presenter = Preconditions.checkNotNullFromProvides(module.createCurrentOrdersPresenter());
        instance.view = Preconditions.checkNotNullFromProvides(module.createCurrentOrdersView());
    }

    public static final class Builder {
        private CurrentOrdersModule module;

        private Builder() {
        }

        public Builder currentOrdersModule(CurrentOrdersModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public DaggerCurrentOrdersComponent build() {
            // Throws IllegalStateException when currentOrdersModule was never called, so a
            // component never exists without its module.
            Preconditions.checkBuilderRequirement(module, CurrentOrdersModule.class);
            return new DaggerCurrentOrdersComponent(module);
        }
    }
}
