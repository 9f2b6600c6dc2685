package currentorders;

import callbacks.BooleanCallback;
import callbacks.ClickHandler;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import topbar.Callback;

/**
 * Screen contract for the current orders list, with separate orders and bundles tabs.
 */
public interface CurrentOrdersView {
	void showError(String error);

	void hideLoading();

	void setupTopBar(TopBarView topBar, Callback onClickNavButton, String title);

	void setOrdersAdapterContent(List items);

	void setBundlesAdapterContent(List items);

	void setupOrdersAdapter(BooleanCallback callback);

	void setupBundlesAdapter(BooleanCallback callback);

	/**
	 * Counts are passed for both lists so each tab can show its own number.
	 */
	void updateTab(boolean isActive, TabLayout.d_2 tab, int ordersCount, int bundlesCount);

	/**
	 * Flags name empty lists, so true means there is nothing for that kind.
	 */
	void setButtonsEnabled(boolean isOrdersEmpty, boolean isBundlesEmpty);

	void setActionButtonState(boolean enabled);

	void updateTabs(boolean isActive, BooleanCallback callback);

	void showConfirmDialog(String title, String message, ClickHandler callback);

	void showDialog(String message, ClickHandler callback);

	List getCurrentOrders();

	List getCurrentBundles();

	void selectChip(int position);

	/**
	 * Position as passed to selectChip.
	 */
	int getSelectedChip();

	List getAllTabs();

	void refreshOrders();

	void hideEmptyState();
}
