/*
 * Builds the pages of a menu pager from current app state and hands them to the pager on demand.
 * The constructor does its work only while the inherited page list is empty. It calls the
 * inherited updatePagerMode, then asks the payment, requirements and order singletons which views
 * apply. It inserts a requirements list, a payment menu and a pre-order picker, each wired to its
 * listener, at inherited index fields. instantiateItem maps a pager position to one of those
 * stored views. onPagerHidden asks the pre-order view to ensure its switch is checked, unless the
 * pending order departs now.
 */
package app.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.order.OrderController;
import app.widget.OverScrollContainer;
import appstate.PaymentManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import requirements.RequirementsRepository;

import java.util.List;

public class MenuPagerAdapter extends MainMenuPagerAdapter {

    public MenuPagerAdapter(Context context, PaymentMenuView.PaymentMenuListener paymentMenuListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener menuSelectRequirementsListener, MenuSelectPreOrderView.MenuSelectPreOrderListener menuSelectPreOrderListener) {
        if (this.pages.isEmpty()) {
            updatePagerMode();
            boolean isCashAllowed = PaymentManager.getInstance().isCashAllowedNow();
            boolean needsUpdate = RequirementsRepository.getInstance().needsUpdate();
            boolean isOrderDelivery = OrderController.getInstance().isDelivery();
            // Pages are inserted in this order: at 0, then at selectedPage, then at pagerMode.
            // Each later index therefore counts the pages already added, and List.add throws if an
            // index exceeds the list's size at that moment.
            if (needsUpdate) {
                MenuSelectRequirementsListView menuSelectRequirementsListView = new MenuSelectRequirementsListView(context);
                menuSelectRequirementsListView.setListener(menuSelectRequirementsListener);
                this.pages.add(0, menuSelectRequirementsListView);
            }
            if (isCashAllowed) {
                PaymentMenuView paymentMethodsMenuView = new PaymentMenuView(context);
                paymentMethodsMenuView.setListener(paymentMenuListener);
                this.pages.add(selectedPage, paymentMethodsMenuView);
            }
            if (isOrderDelivery) {
                MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
                menuSelectPreOrderView.setListener(menuSelectPreOrderListener);
                this.pages.add(pagerMode, menuSelectPreOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        OverScrollContainer view;

        // When several inherited indexes are equal, the first match wins; any other position falls
        // back to the page at selectedPage. Every stored page must be an OverScrollContainer or
        // the cast throws.
        if (position == selectedPage) {
            view = (OverScrollContainer) this.pages.get(selectedPage);
        } else if (position == firstPageFlag) {
            view = (OverScrollContainer) this.pages.get(firstPageFlag);
        } else if (position == pagerMode) {
            view = (OverScrollContainer) this.pages.get(pagerMode);
        } else {
            view = (OverScrollContainer) this.pages.get(selectedPage);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void onPagerShown() {
    }

    @Override
    public void onPagerHidden() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        // With an immediate-departure pending order the pages are left untouched.
        if (uncreatedOrder != null && uncreatedOrder.isDepartureTimeNow()) {
            return;
        }
        List<View> list = this.pages;
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first pre-order view found is touched; the loop returns right after it.
        for (View next : list) {
            if (next instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) next).ensureSwitchCheckedDelayed();
                return;
            }
        }
    }

}
