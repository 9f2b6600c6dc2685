/*
 * Declares what the current-orders screen does for its presenter. It shows errors and dialogs,
 * fills separate order and bundle lists, and manages tabs, chips and buttons. It also reports back
 * its current lists and selected chip. Callbacks use Kotlin function types, so Java implementers
 * return Unit.INSTANCE.
 */
package currentorders;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import java.util.List;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

public interface CurrentOrdersView {
	void showError(String error);

	void dismissSnackbar();

	void setupTopBar(TopBarView topBar, VoidCallback onClickNavButton, String title);

	void setOrdersAdapterContent(List<Order> items);

	void setBundlesAdapterContent(List<OrderBundle> items);

	/**
	 * The callback receives a boxed Integer because Kotlin function types take objects.
	 */
	void setupOrdersAdapter(Function1<? super Integer, Unit> callback);

	void setupBundlesAdapter(Function1<? super Integer, Unit> callback);

	void updateTab(boolean isActive, TabLayout.OnTabSelectedListener tab, int ordersCount, int bundlesCount);

	void setButtonsEnabled(boolean isOrdersEmpty, boolean isBundlesEmpty);

	void setActionButtonState(boolean enabled);

	void updateTabs(boolean isActive, Function1<? super Integer, Unit> callback);

	void showConfirmDialog(String title, String message, Function0<Unit> callback);

	void showDialog(String message, Function0<Unit> callback);

	/**
	 * These list getters return raw List, so callers must cast the elements themselves.
	 */
	List getCurrentOrders();

	List getCurrentBundles();

	void selectChip(int position);

	int getSelectedChip();

	List getAllTabs();

	void refreshOrders();

	void hideEmptyState();
}
