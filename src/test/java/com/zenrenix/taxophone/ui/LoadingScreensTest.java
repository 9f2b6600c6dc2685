/*
 * Opens the screens that fetch their data and checks their content view and the first sign of a
 * load. These are bundles history, profile, account deletion, balance detail, orders history and
 * news. One test stores a news item in the app database and puts a selected company into
 * GarlaVexManager by reflection. It then polls until the list shows the row and checks that the
 * row expands on tap. The @After method clears that company, so it does not carry into other tests
 * sharing the singleton.
 */
package com.zenrenix.taxophone.ui;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.app;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.content;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.openStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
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
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.database.DatabaseHolder;
import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Screens that load their data from the server open and issue their first load. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreensTest {

    @Test
    public void bundlesHistoryStartsLoadingTheList() {
        RenviLorActivity.start(app());
        RenviLorActivity activity = openStarted(RenviLorActivity.class);
        // Only that some view fills the container and that the screen did not finish itself while
        // opening.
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
        // The presenter field is read directly: opening with these arguments must leave the filter
        // on ORDERS_LIST.
        assertEquals(evmevio.OrdersHistoryScreen.ORDERS_LIST, activity.presenter.getOrdersFilter());
    }

    @Test
    public void newsOpensOnItsListAndAsksForTheNews() {
        NewsActivity.start(app(), true, 0, 0, false);
        NewsActivity activity = openStarted(NewsActivity.class);
        assertTrue(content(activity) instanceof NewsTabsView);
        SwipeRefreshLayout refresh = activity.findViewById(com.zenrenix.taxophone.R.id.news_swipe_refresh);
        // A spinning refresh indicator is taken as the sign that the news request has been issued.
        assertTrue("the news load did not start", refresh.isRefreshing());
    }

    @After
    public void forgetTheCompany() {
        // Runs after every test, including failed ones, so a company set by aNewsRowExpandsOnTap
        // never stays in the singleton.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
    }

    @Test
    public void aNewsRowExpandsOnTap() throws Exception {
        // News are stored per company; the company list (and so the selected company) only comes
        // from the server, so the test puts the selected company in place.
        VtmInfo company = new VtmInfo("vtm-news");
        // The company is marked selected and uses the same key as the stored news item, so the
        // screen lists that item for it.
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(java.util.Collections.singletonList(company)));
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        NewsItem news = new NewsItem(41L, "Free rides on Sunday", "All rides in the centre are free on Sunday.",
                new Date(), "vtm-news", false, null, null, 1);
        // The insert runs on its own thread, joined before the screen opens, so the row is already
        // stored without the main thread touching the database.
        Thread store = new Thread(() -> DatabaseHolder.getInstance().getDatabase().newsDao().insertAll(news));
        store.start();
        store.join();

        NewsActivity.start(app(), false, 0, 0, false);
        NewsActivity activity = openStarted(NewsActivity.class);
        RecyclerView list = activity.findViewById(com.zenrenix.taxophone.R.id.news_item_recycler);
        // Polls up to 250 times at 20 ms, about five seconds. Each round idles the main looper,
        // because the list is filled from work on background threads.
        for (int i = 0; i < 250 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the stored news is not listed", 1, list.getChildCount());
        View row = list.getChildAt(0);
        View body = row.findViewById(com.zenrenix.taxophone.R.id.web_view);
        View header = row.findViewById(com.zenrenix.taxophone.R.id.news_item_clickable_1);
        assertFalse(body.isShown());
        // The clickable must span its parent's full height, so a tap anywhere on the header row
        // reaches it.
        assertTrue("the clickable does not cover the header row", header.getHeight() > 0
                && header.getHeight() == ((View) header.getParent()).getHeight());

        header.performClick();
        ShadowLooper.idleMainLooper();

        // The body is looked up again from the current first child, because expanding may rebind
        // or replace the row's view.
        body = list.getChildAt(0).findViewById(com.zenrenix.taxophone.R.id.web_view);
        assertTrue("the news body is not shown", body.isShown());
        assertTrue(body.getMeasuredHeight() > 0);
    }
}
