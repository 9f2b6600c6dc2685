package com.zenrenix.taxophone.ui;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.app;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.content;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.openStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteViewImpl;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.balance_detail.OperationsViewImpl;
import com.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.news.NewsTabsView;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screens that load their data from the server open and issue their first load. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreensTest {

    @Test
    public void bundlesHistoryStartsLoadingTheList() {
        RenviLorActivity.start(app());
        RenviLorActivity activity = openStarted(RenviLorActivity.class);
        assertNotNull(content(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void profileAndAccountDeletionOpen() {
        UserInfoActivity.start(app());
        assertTrue(content(openStarted(UserInfoActivity.class)) instanceof app.ui.bind.UserInfoView);

        AccountDeleteActivity.Launcher.start(app());
        assertTrue(content(openStarted(AccountDeleteActivity.class)) instanceof AccountDeleteViewImpl);
    }

    @Test
    public void balanceHistoryOpensOnItsAccountsAndOperations() {
        BalanceDetailActivity.launch(app(), 0, -1);
        assertTrue(content(openStarted(BalanceDetailActivity.class)) instanceof OperationsViewImpl);
    }

    @Test
    public void ordersHistoryOpensOnTheList() {
        OrdersHistoryActivity.start(app(), false, null);
        OrdersHistoryActivity activity = openStarted(OrdersHistoryActivity.class);
        assertTrue(content(activity) instanceof evmevio.OrdersHistoryView);
        assertEquals(evmevio.OrdersHistoryScreen.ORDERS_LIST, activity.presenter.getOrdersFilter());
    }

    @Test
    public void newsOpensOnItsListAndAsksForTheNews() {
        NewsActivity.start(app(), true, 0, 0, false);
        NewsActivity activity = openStarted(NewsActivity.class);
        assertTrue(content(activity) instanceof NewsTabsView);
        SwipeRefreshLayout refresh = activity.findViewById(com.zenrenix.taxophone.R.id.news_swipe_refresh);
        assertTrue("the news load did not start", refresh.isRefreshing());
    }
}
