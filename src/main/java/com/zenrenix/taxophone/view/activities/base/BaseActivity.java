/*
 * Shared helpers for order screens: an intent that opens a favorite through the initial screen in
 * a new task, the cost of the selected crew group, the absolute gap between that cost and a stored
 * comparison cost, and the choice of which current-orders tab to show.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import currentorders.CurrentOrdersTab;

import app.order.OrderController;

import settings2.JaldaToRepository;

import crewtypes.CrewTypeManager;

public class BaseActivity extends LocationActivity
{
	/**
	 * Set by subclasses; getCostDifference measures the selected crew cost against it.
	 */
	protected double comparedCost;

	@Override
	protected Intent createFavoriteIntent(long favoriteId)
	{
		Intent favoriteIntent = new Intent(this, InitialActivity.class);
		favoriteIntent.setAction(Intent.ACTION_VIEW);
		favoriteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		favoriteIntent.putExtra("FAVORITE_ID", favoriteId);
		return favoriteIntent;
	}

	protected double getSelectedCrewCost()
	{
		OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
		// With no preliminary info the cost is 0, so the difference then equals the absolute value
		// of comparedCost.
		if (preliminaryInfo == null)
		{
			return 0;
		}
		return preliminaryInfo.getCostForSelectedCrewGroup().getCost();
	}

	protected CurrentOrdersTab getActiveListType()
	{
		int bundleCount = JaldaToRepository.getInstance().bundleCount();
		boolean hasTypes = CrewTypeManager.getInstance().hasCrewTypes();

		// && binds tighter than ||, so BUNDLES needs canUseJaldaTo plus either at least one bundle
		// or no crew types; for example 0 bundles with crew types present gives ORDERS.
		return bundleCount > 0 && canUseJaldaTo() || !hasTypes && canUseJaldaTo() ?
				CurrentOrdersTab.BUNDLES : CurrentOrdersTab.ORDERS;
	}

	protected double getCostDifference()
	{
		// For example, a selected cost of 350.0 against a compared cost of 400.0 gives 50.0.
		return Math.abs(getSelectedCrewCost() - comparedCost);
	}

	/**
	 * Shows a short error message over the screen; screens with their own container override this.
	 */
	public void showErrorMessage(int resId)
	{
		showSnackbarById(findViewById(android.R.id.content), resId, false);
	}

	/**
	 * No-argument callback used for the route dialog buttons in DialogsActivity.
	 */
	public interface VoidCallback
	{
		void call();
	}
}
