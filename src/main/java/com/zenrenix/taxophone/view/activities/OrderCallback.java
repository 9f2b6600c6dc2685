/*
 * Handles the OK and Cancel buttons of an attribute error dialog shown over SelectCrewActivity. On
 * OK it clears the stored requirements for the crew type of the pending updated order, if there is
 * one, then tells the activity that the crew state changed, resets the order view's updated-now
 * flag and restarts the order refresh. On Cancel, when the draft can create an order, it turns off
 * custom validation on the updated order, stores it on the shared OrderController and asks the
 * activity to send the update again.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.dialog.AttrErrorDialog;

import requirements.RequirementsRepository;

import app.order.OrderController;

class OrderCallback implements AttrErrorDialog.AttrErrorListener {
    final SelectCrewActivity activity;
    final OrderController orderController;
    final OrderDraft draft;

    OrderCallback(SelectCrewActivity activity, OrderController orderController, OrderDraft draft) {
        this.activity = activity;
        this.orderController = orderController;
        this.draft = draft;
    }

    @Override
    public void onOk() {
        // With no updated order, the requirement clearing is skipped, but the crew-state and
        // refresh steps below still run.
        UpdatedOrder updatedOrder = orderController.getUpdatedOrder();
        if (updatedOrder != null) {
            CrewType crewType = updatedOrder.getUsedCrewType();
            RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
            requirementsRepository.clearForCrewType(crewType);
        }
        SelectCrewActivity.onCrewStateChanged(activity);
        SelectCrewActivity.getOrderView(activity).setOrderUpdatedNow(false);
        SelectCrewActivity.startOrderRefresh(activity);
        SelectCrewActivity.getOrderView(activity).setOrderUpdatedNow(false);
        SelectCrewActivity.getOrderView(activity).setOrderUpdatedNow(false);
    }

    @Override
    public void onCancel() {
        // A null draft, a draft that cannot create an order, or a missing updated order each make
        // Cancel do nothing.
        if (draft != null) {
            boolean canCreateOrder = draft.canCreateOrder();
            if (canCreateOrder) {
                UpdatedOrder updatedOrder = orderController.getUpdatedOrder();
                if (updatedOrder != null) {
                    updatedOrder.setNeedCustomValidate(false);
                    // The changed order is put on the OrderController singleton before
                    // activity.updateOrder() runs, so the update is sent with custom validation
                    // switched off.
                    OrderController controller2 = OrderController.getInstance();
                    controller2.setUpdatedOrder(updatedOrder);
                    activity.updateOrder();
                }
            }
        }
    }

    public void showError(int errorResId) {
        // Forwards the string resource id unchanged to the activity.
        activity.showErrorMessage(errorResId);
    }
}
