/*
 * View contract that BalanceDetailInjector.injectView stores on BalanceDetailActivity. It covers
 * chips with a selection listener, a pager of AccountModel entries, item lists on a RecyclerView,
 * progress and empty-state switches, and a text message.
 */
package app.ui.binding;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import com.zenrenix.taxophone.ui.family.views.CustomChips;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

public interface OperationsView {
	int getSelectedChip();

	void setTopBar(final TopBarView topBarView, final VoidCallback onClickTopBar);

	void showChips(final List<CustomChips.Chip> chips, final CustomChips.ChipSelectionListener selectionListener);

	/**
	 * itemValues must be an ArrayList rather than any List; the listener is Android's ViewPager
	 * page-change callback.
	 */
	void setupPager(final ArrayList<AccountModel> itemValues, final int defaultItemIndex,
			final ViewPager.OnPageChangeListener selectionListener);

	/**
	 * Item lists are typed List<?>, so this contract checks no element type.
	 */
	void setItemsAdapter(final List<?> items,
			final RecyclerView.Adapter adapter);

	void showItems(final List<?> items, final boolean reloadAll);

	void showOperations(final List<?> items, final RecyclerView.OnScrollListener scrollListener);

	void setCommonLoadProgress(final boolean loadProgress);

	void setProgressVisible(final boolean visible);

	void setEmptyStateVisible(final boolean visible);

	void showMessage(final String string);
}
