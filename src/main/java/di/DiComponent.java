/*
 * Supplies the balance detail and media viewer screens. The Builder's module and factory methods
 * each set one source, and build checks neither. Each inject first verifies its own source and
 * throws IllegalStateException if it is missing. The balance screen gets its objects through
 * static factory classes and BalanceDetailInjector, while the media viewer's fields are assigned
 * directly.
 */
package di;

import app.injection.BalanceDetailFactory;
import app.injection.BalanceDetailPresenterFactory;
import app.injection.MediaViewerFactory;
import app.injection.OperationsViewFactory;
import app.ui.binding.BalanceDetailInjector;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

import dagger.internal.Preconditions;

/**
 * The component of the balance detail and media viewer screens: each screen's presenter and view
 * come from the factory its builder was given.
 */
public final class DiComponent {
    private final BalanceDetailFactory balanceDetailFactory;
    private final MediaViewerFactory mediaViewerFactory;

    private DiComponent(BalanceDetailFactory balanceDetailFactory, MediaViewerFactory mediaViewerFactory) {
        this.balanceDetailFactory = balanceDetailFactory;
        this.mediaViewerFactory = mediaViewerFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(BalanceDetailActivity instance) {
        Preconditions.checkBuilderRequirement(balanceDetailFactory, BalanceDetailFactory.class);
        // The presenter and the operations view both come from the same BalanceDetailFactory,
        // passed to two separate static factory methods.
        BalanceDetailInjector.injectPresenter(instance, BalanceDetailPresenterFactory.provideBalanceDetailPresenter(balanceDetailFactory));
        BalanceDetailInjector.injectView(instance, OperationsViewFactory.provideOperationsView(balanceDetailFactory));
    }

    public void inject(MediaViewerActivity instance) {
        Preconditions.checkBuilderRequirement(mediaViewerFactory, MediaViewerFactory.class);
        // A null from either factory method throws NullPointerException before the field is
        // assigned.
        instance.presenter = Preconditions.checkNotNullFromProvides(mediaViewerFactory.createMediaViewerPresenter());
        instance.view = Preconditions.checkNotNullFromProvides(mediaViewerFactory.createMediaViewerView());
    }

    /**
     * Each screen sets only its own factory; inject fails for a screen whose factory was not set.
     */
    public static final class Builder {
        private BalanceDetailFactory balanceDetailFactory;
        private MediaViewerFactory mediaViewerFactory;

        private Builder() {
        }

        public Builder module(BalanceDetailFactory balanceDetailFactory) {
            this.balanceDetailFactory = Preconditions.checkNotNull(balanceDetailFactory);
            return this;
        }

        public Builder factory(MediaViewerFactory mediaViewerFactory) {
            this.mediaViewerFactory = Preconditions.checkNotNull(mediaViewerFactory);
            return this;
        }

        public DiComponent build() {
            // Passes unset sources through as null; the failure surfaces only in the matching
            // inject.
            return new DiComponent(balanceDetailFactory, mediaViewerFactory);
        }
    }
}
