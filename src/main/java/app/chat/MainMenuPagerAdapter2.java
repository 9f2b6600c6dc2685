/*
 * Builds the main menu pages into the inherited pages list and hands them to the pager: an
 * optional payment methods view and the requirements tabs view. instantiateItem picks a view by
 * comparing the position with selectedPage and firstPageFlag. onPagerShown and onPagerHidden
 * switch the tabs view between its requirements and pre-order tabs.
 */
package app.chat;

import android.content.Context;
import android.view.ViewGroup;

import android.view.View;
import appstate.PaymentManager;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsTabsView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;

public class MainMenuPagerAdapter2 extends MainMenuPagerAdapter {
  public MainMenuPagerAdapter2(Context context,
                               final PaymentMenuView.PaymentMenuListener paymentListener,
                               final MenuSelectRequirementsTabsView.MenuListener menuListener) {
    // Pages are built only while the inherited list is empty, and updatePagerMode is called before
    // any page is added.
    if (pages.isEmpty()) {
      updatePagerMode();

      if (PaymentManager.getInstance().isCashAllowedNow()) {
        PaymentMenuView paymentMethodsMenuView = new PaymentMenuView(context);
        paymentMethodsMenuView.setListener(paymentListener);

        pages.add(0, paymentMethodsMenuView);
      }

      MenuSelectRequirementsTabsView tabsView = new MenuSelectRequirementsTabsView(context);
      tabsView.setListener(menuListener);

      // List.add at firstPageFlag needs an index no larger than the current size. That size is 0
      // or 1 here, depending on whether the payment page was added.
      pages.add(firstPageFlag, tabsView);
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view;

    if (position == selectedPage) {
      view = pages.get(selectedPage);
    } else {
      // Any position that is neither selectedPage nor firstPageFlag falls back to the view at
      // selectedPage.
      if (position == firstPageFlag) {
        view = pages.get(firstPageFlag);
      } else {
        view = pages.get(selectedPage);
      }
    }

    container.addView(view);

    return view;
  }

  @Override
  public void onPagerShown() {

    if (pages.isEmpty()) {
      return;
    }

    // The tabs view is the last page, after the optional payment methods page
    MenuSelectRequirementsTabsView tabsView = null;

    // The tabs view is looked up only in a one- or two-page list; any other size leaves nothing to
    // select.
    if (pages.size() == 2 && pages.get(1) instanceof MenuSelectRequirementsTabsView) {
      tabsView = (MenuSelectRequirementsTabsView) pages.get(1);
    } else if (pages.size() == 1 && pages.get(0) instanceof MenuSelectRequirementsTabsView) {
      tabsView = (MenuSelectRequirementsTabsView) pages.get(0);
    }

    if (tabsView != null) {
      tabsView.selectRequirementsTab();
    }
  }

  @Override
  public void onPagerHidden() {

    if (pages.isEmpty()) {
      return;
    }

    MenuSelectRequirementsTabsView tabsView = null;

    // Same lookup as onPagerShown, but this switches to the pre-order tab.
    if (pages.size() == 2 && pages.get(1) instanceof MenuSelectRequirementsTabsView) {
      tabsView = (MenuSelectRequirementsTabsView) pages.get(1);
    } else if (pages.size() == 1 && pages.get(0) instanceof MenuSelectRequirementsTabsView) {
      tabsView = (MenuSelectRequirementsTabsView) pages.get(0);
    }

    if (tabsView != null) {
      tabsView.selectPreOrderTab();
    }
  }
}
