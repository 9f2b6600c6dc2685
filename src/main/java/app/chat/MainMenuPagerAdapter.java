/*
 * Base pager adapter for main-menu pages held as Views in the pages list, where every handled page
 * is cast to BaseMenuItemView. Most methods act on the page at selectedPage, mainly reloading or
 * refreshing it when it is a PaymentMenuView; refreshAllPages acts on every page. updatePagerMode
 * reads payment, requirements and order state and sets pagerMode, firstPageFlag and selectedPage.
 * Subclasses implement the shown and hidden hooks.
 */
package app.chat;

import appstate.PaymentManager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zenrenix.taxophone.view.view.main_menu.BaseMenuItemView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsTabsView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.order.OrderController;
import requirements.RequirementsRepository;

public abstract class MainMenuPagerAdapter extends PagerAdapter
{
	public int 					firstPageFlag;
	public int 					pagerMode;
	public int 					selectedPage;
	protected List<View> 		pages 					= new ArrayList();

	@Override
	public void destroyItem(ViewGroup container, int position, Object item) {
		container.removeView((View)item);
	}

	@Override
	public int getCount() {
		if (this.pages != null)
			return this.pages.size();
		return 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page View is its own key object, which is why destroyItem can remove the key
		// directly from the container.
		return view == object;
	}

	public void notifyCurrentPageShown()
	{
		// Checks that selectedPage lies inside the list before reading it; with no pages, nothing
		// happens.
		if ((this.pages != null) && (this.pages.size() > this.selectedPage))
		{
			BaseMenuItemView page = (BaseMenuItemView)this.pages.get(this.selectedPage);
			if ((page instanceof PaymentMenuView))
				((PaymentMenuView)page).loadPaymentOptionsFlow();
		}
	}

	public abstract void onPagerHidden();

	public abstract void onPagerShown();

	public void pauseCurrentPage()
	{
		if ((this.pages != null) && (!this.pages.isEmpty()))
		{
			BaseMenuItemView page = (BaseMenuItemView)this.pages.get(this.selectedPage);
			if ((page instanceof PaymentMenuView))
				((PaymentMenuView)page).refreshPaymentList();
		}
	}

	public void refreshAllPages()
	{
		if ((this.pages != null) && (!this.pages.isEmpty()))
		{
			Iterator<View> iterator = this.pages.iterator();
			while (true)
			{
				if (!iterator.hasNext())
					return;
				BaseMenuItemView page = (BaseMenuItemView)iterator.next();

				// Null entries are skipped rather than reset.
				if (page != null)
					page.reset();
			}
		}
	}

	public void refreshCurrentPage()
	{
		// Payment options are reloaded only while cash is allowed at this moment.
		if ((this.pages != null) && (!this.pages.isEmpty()) && (PaymentManager.getInstance().isCashAllowedNow()))
		{
			BaseMenuItemView page = (BaseMenuItemView)this.pages.get(this.selectedPage);
			if ((page instanceof PaymentMenuView))
				((PaymentMenuView)page).loadPaymentOptionsFlow();
		}
	}

	public void dismissPreOrderSelection()
	{
		if ((this.pages == null) || (this.pages.isEmpty()))
			return;
		// Only the first matching page is handled.
		for (View page : this.pages)
		{
			if ((page instanceof MenuSelectPreOrderView))
			{
				((MenuSelectPreOrderView)page).collapsePreOrder();
				return;
			}
			else if (page instanceof MenuSelectRequirementsTabsView)
			{
				((MenuSelectRequirementsTabsView)page).updatePreOrderView();
				return;
			}

		}


	}

	/**
	 * Returns the adapter's own list, not a copy, so changes made through it change getCount.
	 */
	public List getPages() { return this.pages; }

	void updatePagerMode()
	{
		// Both branches give pagerMode the same value, one for each true flag among cashAllowed
		// and requirementsNeedUpdate, so the branches differ only in firstPageFlag and
		// selectedPage. Example: multi-address with both flags true gives pagerMode 2,
		// selectedPage 1 and firstPageFlag 0. Without multi-address, the same flags give pagerMode
		// 2, selectedPage 0 and firstPageFlag 1.
		boolean cashAllowed = PaymentManager.getInstance().isCashAllowedNow();
		boolean requirementsNeedUpdate = RequirementsRepository.getInstance().needsUpdate();
		// pagerMode is the number of optional pages that are enabled.
		if (OrderController.getInstance().isMultiAddressEnabled())
		{
			firstPageFlag = 0;
			this.selectedPage = requirementsNeedUpdate ? 1 : 0;
			if (!cashAllowed)
			{
				this.pagerMode = 0;
				if (requirementsNeedUpdate)
					this.pagerMode = 1;
			}
			else if (requirementsNeedUpdate)
			{
				this.pagerMode = 2;
			}
			else
			{
				this.pagerMode = 1;
			}

		}else{
			this.selectedPage = 0;
			firstPageFlag = cashAllowed ? 1 : 0;

			if (cashAllowed) {
				this.pagerMode = 1;
				if (requirementsNeedUpdate)
					this.pagerMode = 2;

			}else{

				this.pagerMode = 0;
				if (requirementsNeedUpdate)
					this.pagerMode = 1;
			}
		}
	}
}
