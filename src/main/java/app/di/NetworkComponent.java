/*
 * Supplies a PushApiFactory with its HTTP client builder. A builder requires an HttpClientModule,
 * and inject hands the module's builder to the factory through PushApiInjector.
 */
package app.di;

import app.injection.HttpClientModule;

import dagger.internal.Preconditions;

import push2.PushApiFactory;
import push2.PushApiInjector;

/**
 * Gives a PushApiFactory its client builder from the module its builder was given.
 */
public final class NetworkComponent {
    private final HttpClientModule module;

    private NetworkComponent(HttpClientModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(PushApiFactory instance) {
        // The module's getter runs on every inject, and a null result throws before
        // PushApiInjector is reached.
        PushApiInjector.injectHttpClientBuilder(instance,
                Preconditions.checkNotNullFromProvides(module.getHttpClientBuilder()));
    }

    public static final class Builder {
        private HttpClientModule module;

        private Builder() {
        }

        public Builder withModule(HttpClientModule module) {
            // Null is refused here; leaving this unset makes build throw IllegalStateException.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public NetworkComponent build() {
            Preconditions.checkBuilderRequirement(module, HttpClientModule.class);
            return new NetworkComponent(module);
        }
    }
}
