/*
 * Forwards OrderCostDialog callbacks to MainActivity: a retry requests the order cost again, and a
 * cancel marks the main screen's cost as canceled when that screen exists.
 */
package com.zenrenix.taxophone.view.activities;

import app.dialog.OrderCostDialog;

class ScreenListener implements OrderCostDialog.OrderCostListener {

    final MainActivity mainActivity;

    @Override
    public void onRetryRequested() {
        mainActivity.requestOrderCost();
    }

    @Override
    public void onCancelRequested() {
        if (MainActivity.getMainScreen(mainActivity) != null) {
            MainActivity.getMainScreen(mainActivity).setOrderCostCanceled(true);
        }
    }

    ScreenListener(MainActivity activity) {
        mainActivity = activity;
    }
}
