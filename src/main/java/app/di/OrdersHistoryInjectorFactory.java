/*
 * Fills an OrdersHistoryActivity. The Builder collects a required OrdersHistoryModule, and build()
 * validates it and returns an OrdersHistoryComponent backed by a private Injector. injectMembers
 * fetches a presenter and a view from two static providers and writes them through
 * OrdersHistoryInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.OrdersHistoryDetailsProvider;
import app.injection.OrdersHistoryModule;
import app.injection.OrdersHistoryScreenProvider;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import evmevio.OrdersHistoryInjector;

public abstract class OrdersHistoryInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OrdersHistoryModule ordersHistoryModule;

    private Builder() {
    }

    public Builder ordersHistoryModule(OrdersHistoryModule ordersHistoryModule) {
      // Null is refused here, and a later call overwrites the stored module.
      this.ordersHistoryModule = Preconditions.checkNotNull(ordersHistoryModule);
      return this;
    }

    public OrdersHistoryComponent build() {
      // Throws when ordersHistoryModule(...) was never called; each successful call returns a new
      // Injector.
      Preconditions.checkBuilderRequirement(ordersHistoryModule, OrdersHistoryModule.class);
      return new Injector(ordersHistoryModule);
    }
  }

  private static final class Injector implements OrdersHistoryComponent {
    private final Injector injector = this;

    private final OrdersHistoryModule ordersHistoryModule;

    private Injector(OrdersHistoryModule ordersHistoryModuleParam) {

      this.ordersHistoryModule = ordersHistoryModuleParam;
    }

    /**
     * Both providers receive the same module on every call. The instance is returned to
     * injectMembers, which ignores it.
     */
    private OrdersHistoryActivity injectOrdersHistoryActivity(OrdersHistoryActivity instance) {
      OrdersHistoryInjector.injectPresenter(instance, OrdersHistoryScreenProvider.provideOrdersHistoryPresenter(ordersHistoryModule));
      OrdersHistoryInjector.injectView(instance, OrdersHistoryDetailsProvider.provideOrdersHistoryView(ordersHistoryModule));
      return instance;
    }

    @Override
    public void injectMembers(OrdersHistoryActivity instance) {
      injectOrdersHistoryActivity(instance);
    }
  }
}
