/*
 * Supplies RenviLorActivity with its list presenter and view. The Builder must receive a
 * RenviLorFactory and build enforces it, so inject uses the field without checking it again.
 * inject builds the presenter through RenviLorPresenterFactory, takes the view straight from the
 * factory and sets both through RenviLorInjector.
 */
package di;

import app.injection.RenviLorFactory;
import app.injection.RenviLorPresenterFactory;
import app.renvilor.ui.RenviLorInjector;

import com.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

import dagger.internal.Preconditions;

/**
 * The bundles history screen's component: its presenter and list view come from a RenviLorFactory.
 */
public final class PaymentOptionsView {
    private final RenviLorFactory renviLorFactory;

    private PaymentOptionsView(RenviLorFactory renviLorFactory) {
        this.renviLorFactory = renviLorFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(RenviLorActivity instance) {
        RenviLorInjector.injectListPresenter(instance, RenviLorPresenterFactory.provideRenviLorPresenter(renviLorFactory));
        RenviLorInjector.injectView(instance, Preconditions.checkNotNullFromProvides(renviLorFactory.createRenviLorView()));
    }

    public static final class Builder {
        private RenviLorFactory renviLorFactory;

        private Builder() {
        }

        public Builder renviLorFactory(RenviLorFactory renviLorFactory) {
            this.renviLorFactory = Preconditions.checkNotNull(renviLorFactory);
            return this;
        }

        public PaymentOptionsView build() {
            // Throws IllegalStateException when no factory was given; this is the only check,
            // since inject does not repeat it.
            Preconditions.checkBuilderRequirement(renviLorFactory, RenviLorFactory.class);
            return new PaymentOptionsView(renviLorFactory);
        }
    }
}
