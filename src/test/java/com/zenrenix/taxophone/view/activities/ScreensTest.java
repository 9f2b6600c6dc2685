package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import app.order.OrderController;

import java.lang.reflect.Modifier;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each screen opened from its own starter method, with its main views in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> screen, Runnable starter) {
        Application app = RuntimeEnvironment.getApplication();
        starter.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starters are called from a screen (an Activity context). */
    private static Activity app() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void mainScreenTakesADepartureAndADestinationInTheOrderMenu() {
        MainActivity activity = open(MainActivity.class, () -> MainActivity.launch(app()));
        ViewGroup menuContainer = activity.findViewById(R.id.main_activity_view_container);
        MainMenuView menu = MainActivity.getMainScreen(activity);
        assertSame(menu, menuContainer.getChildAt(0));
        assertNotNull(activity.findViewById(R.id.main_activity_location_button));

        AddressBeforeCreating departure = new AddressBeforeCreating("Lenina 1");
        AddressBeforeCreating destination = new AddressBeforeCreating("Mira 10");
        OrderController.getInstance().setDepartureAddress(departure);
        menu.onAddressSelected(destination, false);

        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        assertSame(departure, order.getDepartureAddress());
        assertSame(destination, order.getDestinationAddress());
    }

    @Test
    public void selectCrewShowsTheOrderUnderItsTabs() {
        SelectCrewActivity activity = open(SelectCrewActivity.class, () -> SelectCrewActivity.start(app()));
        ViewGroup content = activity.findViewById(R.id.select_crew_content_container);
        assertTrue(content.getChildAt(0) instanceof OrderContentView);
        assertSame(activity.findViewById(R.id.select_crew_tab_layout), activity.getTabLayout());
    }

    /** The active order's state and detail show under the tabs; a tap on its parameters title folds them. */
    @Test
    public void selectCrewShowsTheActiveOrderAndFoldsItsParameters() {
        OrderForStateResponse state = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson("{\"order_id\":77,\"state\":\"crew_assigned\",\"source_time\":\"20250301123000\","
                        + "\"comment\":\"Entrance 2\",\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}],"
                        + "\"crew_info\":{\"crew_id\":12,\"car_number\":\"A123BC\"}}", OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        OrderController.getInstance().setActiveOrder(77, false, false);
        try {
            SelectCrewActivity activity = open(SelectCrewActivity.class, () -> SelectCrewActivity.start(app()));
            TextView stateDesc = activity.findViewById(R.id.detail_header);
            TextView departure = activity.findViewById(R.id.detail_departure);
            TextView comment = activity.findViewById(R.id.detail_comment);
            assertEquals(OrderController.getInstance().getActiveOrder().getStateDesc(), stateDesc.getText().toString());
            assertTrue(stateDesc.isShown() && stateDesc.getGlobalVisibleRect(new Rect()));
            assertEquals("Lenina 1", departure.getText().toString());
            assertEquals("Entrance 2", comment.getText().toString());
            assertTrue(comment.isShown() && comment.getHeight() > 0);

            View paramsTitle = activity.findViewById(R.id.detail_params_title);
            paramsTitle.performClick();
            assertFalse(comment.isShown());
            paramsTitle.performClick();
            assertTrue(comment.isShown());
        } finally {
            CreatedOrders.getInstance().remove(CreatedOrders.getInstance().getActive());
        }
    }

    @Test
    public void finishOrderShowsItsContent() {
        FinishOrderActivity activity = open(FinishOrderActivity.class, () -> FinishOrderActivity.start(app()));
        assertNotNull(activity.findViewById(R.id.root));
        assertNotNull(activity.findViewById(R.id.finish_order_content_container));
    }

    /** Without special-transport access only the "not available" dialog shows; leaving must not crash. */
    @Test
    public void bundlesStatusWithoutSpecialTransportAccessOpensAndClosesWithoutItsViews() {
        BundlesStatusActivity.start(app());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<BundlesStatusActivity> controller =
                Robolectric.buildActivity(BundlesStatusActivity.class, intent).setup();
        assertFalse(controller.get().isFinishing());
        assertNull(controller.get().findViewById(R.id.all_container));
        controller.pause().stop().destroy();
    }

    @Test
    public void exitActivityFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(ExitActivity.class).setup().get().isFinishing());
    }

    @Test
    public void selectCityListsTheCities() {
        SelectCityActivity activity = open(SelectCityActivity.class, () -> SelectCityActivity.startForNewCity(app()));
        assertNotNull(activity.findViewById(R.id.select_city_recycler));
        assertNotNull(activity.findViewById(R.id.select_city_activity_top_bar));
    }

    @Test
    public void selectVtmListsTheCompanies() {
        SelectVtmActivity activity = open(SelectVtmActivity.class, () -> SelectVtmActivity.launchWithCityInfo(app()));
        assertNotNull(activity.findViewById(R.id.select_vtm_button));
    }

    @Test
    public void taxiCompanyShowsTheCompanyInfo() {
        TaxiCompanyActivity activity = open(TaxiCompanyActivity.class, () -> TaxiCompanyActivity.startFromMenu(app()));
        assertNotNull(activity.findViewById(R.id.screen_root));
        assertNotNull(activity.findViewById(R.id.taxi_company_info));
    }

    @Test
    public void paymentOptionsShowsThePaymentMethods() {
        PaymentOptionsActivity activity = open(PaymentOptionsActivity.class, () -> PaymentOptionsActivity.start(app()));
        ViewGroup screen = activity.findViewById(R.id.screen_container);
        assertTrue(screen.getChildCount() > 0);
    }

    @Test
    public void paymentAuthHostsTheWebPage() {
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PaymentAuthActivity.startForAuthResult(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PaymentAuthActivity activity = Robolectric.buildActivity(PaymentAuthActivity.class, intent).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.payment_auth_container));
    }

    @Test
    public void cardAgreementShowsItsPage() {
        AgreementActivity activity = open(AgreementActivity.class, () -> AgreementActivity.start(app()));
        assertNotNull(activity.findViewById(R.id.screen_root));
        assertNotNull(activity.findViewById(R.id.agreement_container));
    }

    /** The exit screen (the base of the order screens) closes the app only on a second back press. */
    @Test
    public void appFinishClosesOnASecondBackPress() {
        AppFinishActivity activity = Robolectric.buildActivity(AppFinishActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Left undestroyed: after the second press onDestroy ends the process.
        assertTrue(activity.isFinishing());
    }
}
