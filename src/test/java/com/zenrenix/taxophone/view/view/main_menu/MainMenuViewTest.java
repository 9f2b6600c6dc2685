/*
 * Fills the app's cache and singletons with one company's customization, crew groups and
 * requirements, then starts MainActivity through the intent that launch starts. The tests drive
 * the order menu by tapping crew type rows, changing steps directly, selecting a bus and typing a
 * number requirement. They read the results back from the menu's displayed screen and from
 * CrewTypeManager and RequirementsRepository. Every change to these singletons is undone in the
 * test's finally block or in tearDown.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import address.model.OrderScreen;
import address.model.OrderStep;
import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.parser.CrewTypesParser;
import app.prefs.PreferencesStore;
import requirements.RequirementsRepository;
import app.storage.CacheProvider;
import crewtypes.CrewTypeManager;

/**
 * The order menu of the main screen with the company's data in the app's cache, as the loading
 * screen leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuViewTest {

    /**
     * Three ordinary groups with ids 3, 4 and 5 and indexes 0 to 2; the first test expects their
     * names in this index order, and tapAnotherCrewType needs at least three rows.
     */
    private static final String CREW_GROUPS = "{\"code\":0,\"timestamp\":42,\"data\":{\"crew_groups\":["
            + "{\"id\":3,\"name\":\"Economy\",\"crew_group_properties\":\"normal\",\"index\":0,\"min_cost\":120},"
            + "{\"id\":4,\"name\":\"Comfort\",\"crew_group_properties\":\"normal\",\"index\":1,\"min_cost\":180},"
            + "{\"id\":5,\"name\":\"Business\",\"crew_group_properties\":\"normal\",\"index\":2,\"min_cost\":300}]}}";

    /**
     * One ordinary group and one group with the buses property under id 6, the id the bus test
     * selects by.
     */
    private static final String CREW_GROUPS_WITH_A_BUS = "{\"code\":0,\"timestamp\":42,\"data\":{\"crew_groups\":["
            + "{\"id\":3,\"name\":\"Economy\",\"crew_group_properties\":\"normal\",\"index\":0,\"min_cost\":120},"
            + "{\"id\":6,\"name\":\"City bus\",\"crew_group_properties\":\"buses\",\"index\":1}]}}";

    /**
     * A single yes/no requirement, id 7, usable in orders; the requirements test expects exactly
     * this id back.
     */
    private static final String REQUIREMENTS = "{\"timestamp\":1,\"requirements\":["
            + "{\"id\":7,\"name\":\"Child seat\",\"index\":0,\"can_use_in_orders\":true,"
            + "\"value\":{\"value_type\":\"bool\",\"default_value\":false}}]}";

    /**
     * A single number requirement, id 8, allowed from 0 to 5000 in steps of 1, so the typed 1500
     * lies inside its range; storedLuggage looks it up by this id.
     */
    private static final String NUMBER_REQUIREMENT = "{\"timestamp\":1,\"requirements\":["
            + "{\"id\":8,\"name\":\"Luggage, kg\",\"index\":0,\"can_use_in_orders\":true,"
            + "\"value\":{\"value_type\":\"num\",\"type_num_min_value\":0,\"type_num_max_value\":5000,"
            + "\"type_num_increment\":1,\"default_value\":0}}]}";

    private static void cacheCompanyData() {
        cacheCompanyData(REQUIREMENTS);
    }

    /** The company "vtm-1" as the selected service; tests reset the group in their finally. */
    private static void selectCompany() {
        // The company is written by reflection into the manager's private groupInfo field rather
        // than loaded, so the caller must set that field back to null, or the next test inherits
        // the selection.
        VtmInfo company = new VtmInfo("vtm-1");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(List.of(company)));
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
    }

    private static void cacheCompanyData(String requirementsReply) {
        cacheCompanyData(requirementsReply, CREW_GROUPS);
    }

    /** The fast order flow with stops, as the company settings say; the lists as last loaded. */
    private static void cacheCompanyData(String requirementsReply, String crewGroupsReply) {
        // Resetting first drops whatever the customization manager kept from an earlier test; the
        // same reset runs again in tearDown.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"app_mode\":1,\"use_stops\":true}").getAsJsonObject()), "vtm-1");
        // Crew types and requirements are saved under the key the group manager reports at this
        // moment; tests that call selectCompany do so before this method, so the key is read after
        // their selection.
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        CacheProvider.getInstance().saveCrewTypes(new CrewTypesParser().parseCrewTypes(
                JsonParser.parseString(crewGroupsReply).getAsJsonObject()), vtmKey);
        CrewTypeManager.getInstance().setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        ListRequirements requirements = new Gson().fromJson(requirementsReply, ListRequirements.class);
        requirements.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        CacheProvider.getInstance().saveRequirements(requirements, vtmKey);
    }

    private static MainActivity openMainScreen() {
        // launch is called from a throwaway activity only to obtain the intent it starts; that
        // intent is then used to build MainActivity, and settle lets the activity's startup work
        // finish.
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        settle();
        return activity;
    }

    /** Lets the menu's posted work and its animations finish. */
    private static void settle() {
        // Five passes of one second each move the main looper's clock forward five seconds in all,
        // running delayed posts and animations that a single idle without time would leave queued.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static MainMenuView menu(MainActivity activity) {
        return (MainMenuView) ((ViewGroup) activity.findViewById(R.id.main_activity_view_container)).getChildAt(0);
    }

    private static void assertShown(View view) {
        assertTrue(view + " is not shown", view.isShown());
        // isShown alone passes for a view that was never laid out, so a real size is checked too;
        // that needs the screen size fixed by the class's qualifiers.
        assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
    }

    /**
     * Taps the second crew type row, or the third where the second is already selected, and
     * returns the tapped row's index; the rows' names go into names.
     */
    private static int tapAnotherCrewType(MainActivity activity, List<String> names) {
        CrewType before = CrewTypeManager.getInstance().getSelectedCrewType();
        List<View> rows = crewTypeRows(activity, names);
        // The target must differ from the current selection: with Economy or nothing selected, row
        // 1 (Comfort) is tapped; with Comfort already selected, row 2 (Business) is tapped, so the
        // tap still changes the selection.
        int target = before != null && before.getName().equals(names.get(1)) ? 2 : 1;
        rows.get(target).findViewById(R.id.clickable).performClick();
        settle();
        return target;
    }

    /** The crew type rows of the menu's list, by the names they show. */
    private static List<View> crewTypeRows(MainActivity activity, List<String> names) {
        // Only the rows the recycler currently has attached are read, so rows scrolled out of view
        // would be missing; names is filled as a side effect, in the same order as the returned
        // rows.
        ViewGroup list = activity.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row);
            names.add(((TextView) row.findViewById(R.id.type_name)).getText().toString());
        }
        return rows;
    }

    @After
    public void tearDown() {
        // The managers touched here are singletons whose state outlives a test, so the timers, the
        // auth token, the customization and the requirements are reset after each test.
        stopScreenTimers();
        AuthStorage.setAuthToken(null);
        CustomizationManager.getInstance().reset();
        RequirementsRepository.getInstance().reset();
    }

    @Test
    public void theMenuShowsItsControlsWithTheCachedCrewTypesSignedInAndNot() {
        // Runs the same checks signed out and signed in; signed out uses an empty token rather
        // than null, and the cache is filled again on each pass.
        for (boolean signedIn : new boolean[]{false, true}) {
            cacheCompanyData();
            AuthStorage.setAuthToken(signedIn ? "token" : "");
            MainActivity activity = openMainScreen();
            // the menu opens on its first screen, not on the promo code input
            assertEquals(OrderScreen.NOTHING_SELECTED, menu(activity).getDisplayingType());

            View departure = activity.findViewById(R.id.departure_address_view);
            assertShown(departure);
            assertEquals(activity.getString(R.string.departure_address_lable),
                    ((TextView) departure.findViewById(R.id.title_holder)).getText().toString());

            List<String> names = new ArrayList<>();
            for (View row : crewTypeRows(activity, names)) {
                assertShown(row.findViewById(R.id.type_name));
                assertShown(row.findViewById(R.id.clickable));
            }
            assertEquals("signed in: " + signedIn, List.of("Economy", "Comfort", "Business"), names);

            assertShown(activity.findViewById(R.id.select_payment_options_tab_view));
            assertShown(activity.findViewById(R.id.payment_type));
            assertShown(activity.findViewById(R.id.select_requirements_tab_view));
            assertShown(activity.findViewById(R.id.requirements_label));
            assertShown(activity.findViewById(R.id.footer_button));
        }
    }

    /** A tap picks the crew type; a second tap on it opens its details, the next step of the menu. */
    @Test
    public void tappingACrewTypeChoosesItAndTheSecondTapOpensIt() {
        cacheCompanyData();
        AuthStorage.setAuthToken("token");
        MainActivity activity = openMainScreen();

        List<String> names = new ArrayList<>();
        int target = tapAnotherCrewType(activity, names);

        CrewType chosen = CrewTypeManager.getInstance().getSelectedCrewType();
        assertEquals(names.get(target), chosen.getName());
        // A first tap only selects the type: the menu must not yet have moved on to the crew
        // type's details.
        assertNotEquals(OrderScreen.SELECTING_CREW_TYPE, menu(activity).getDisplayingType());

        // The rows are looked up again after the tap and settle, since the list may have redrawn
        // them; the chosen row must show its selector.
        View chosenRow = crewTypeRows(activity, new ArrayList<>()).get(target);
        assertShown(chosenRow.findViewById(R.id.selector_view));
        chosenRow.findViewById(R.id.clickable).performClick();
        settle();

        // The second tap on the same row opens the details screen and keeps the same crew type
        // selected, compared by id.
        assertEquals(OrderScreen.SELECTING_CREW_TYPE, menu(activity).getDisplayingType());
        assertEquals(chosen.getCrewTypeId(), CrewTypeManager.getInstance().getSelectedCrewType().getCrewTypeId());
    }

    /** With a service selected, the screen sets the menu's views up, so the payment step opens (its pager has pages). */
    @Test
    public void withASelectedServiceThePaymentStepOpens() {
        // selectCompany runs before cacheCompanyData so the lists are stored under the selected
        // company's key; the finally block clears the group that was written in.
        selectCompany();
        try {
            cacheCompanyData();
            MainActivity activity = openMainScreen();
            menu(activity).onStepSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
            settle();
            assertEquals(OrderScreen.SELECTING_PAYMENT_OPTIONS, menu(activity).getDisplayingType());
        } finally {
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        }
    }

    /**
     * The requirements page adds the phone row (ordering for someone else) to the list it shows;
     * only the company's requirements are kept for the crew type, and the page opens.
     */
    @Test
    public void theRequirementsPageKeepsOnlyTheCompanysRequirementsForTheCrewType() {
        cacheCompanyData();
        AuthStorage.setAuthToken("token");
        MainActivity activity = openMainScreen();
        ViewGroup container = activity.findViewById(R.id.main_view_container);

        // The page is built on its own and attached to the screen's main container, where it adds
        // its phone row; it is removed again at the end of the test.
        MenuSelectRequirementsListView page = new MenuSelectRequirementsListView(activity);
        container.addView(page);

        CrewType crewType = CrewTypeManager.getInstance().getDefaultCrewType(null);
        List<Long> ids = new ArrayList<>();
        // Asked for the default crew type's requirements, the repository must still give only the
        // cached id 7 and no entry for the phone row the page shows.
        for (Requirement requirement : RequirementsRepository.getInstance().getRequirementsFor(crewType, false, true)) {
            ids.add(requirement.getRequirementId());
        }
        assertEquals(List.of(7L), ids);
        container.removeView(page);
    }

    /** Online, after a cost reply that names no costs, the crew types are still listed and chosen. */
    @Test
    public void afterACostReplyWithoutCostsACrewTypeIsStillChosen() {
        cacheCompanyData();
        AuthStorage.setAuthToken("token");
        MainActivity activity = openMainScreen();
        // Online mode is switched on only after the screen has opened, and switched off in finally
        // because the group manager is a singleton.
        GarlaVexManager.getInstance().setOnlineMode(true);
        try {
            // The preliminary info carries only the prize flag, so it names no cost for any crew
            // type.
            OrderController.getInstance().setPreliminaryInfo(new Gson().fromJson("{\"is_prize\":false}", OrderPreliminaryInfo.class));
            List<String> names = new ArrayList<>();
            int target = tapAnotherCrewType(activity, names);

            assertEquals(names.get(target), CrewTypeManager.getInstance().getSelectedCrewType().getName());
            List<String> shown = new ArrayList<>();
            crewTypeRows(activity, shown);
            assertEquals(names, shown);
        } finally {
            GarlaVexManager.getInstance().setOnlineMode(false);
        }
    }

    /**
     * The company's bus type chosen while the menu lays itself out without animation (as it does
     * after a screen it shows directly) switches the menu to the bus layout, which empties the main
     * panel; when the crew types are loaded again, the menu follows the crew type then selected.
     */
    @Test
    public void aBusTypeChosenWithoutAnimationSwitchesTheMenuToTheBusLayout() {
        cacheCompanyData(REQUIREMENTS, CREW_GROUPS_WITH_A_BUS);
        AuthStorage.setAuthToken("token");
        MainActivity activity = openMainScreen();
        // The selection from before the test is kept so the finally block can put it back.
        CrewType before = CrewTypeManager.getInstance().getSelectedCrewType();
        try {
            menu(activity).setNeedToUseAnimation(false);
            // The bus group, id 6, is made the selected type before the menu is told that a bus
            // type was chosen.
            CrewTypeManager.getInstance().setSelectedType(CrewTypeManager.getInstance().getCrewTypeById(6));
            menu(activity).onBusTypeSelected();
            settle();
            assertEquals(OrderScreen.BUS_SELECTED, menu(activity).getDisplayingType());

            menu(activity).onCrewTypesLoaded();
            settle();
            // After the reload the test expects no particular type: the bus layout must be shown
            // exactly when the type selected at that point is a bus type.
            assertEquals(CrewTypeManager.getInstance().getSelectedCrewType().isBusType(),
                    menu(activity).getDisplayingType() == OrderScreen.BUS_SELECTED);
        } finally {
            if (before != null) {
                CrewTypeManager.getInstance().setSelectedType(before);
            }
        }
    }

    /**
     * The luggage requirement as the order will take it: the page hands a change on a quarter of a
     * second after the last keystroke, on RxJava's own timer.
     */
    private static Requirement storedLuggage() throws InterruptedException {
        // The stored value appears only after the delay timer fires on a background thread, so the
        // loop reads the repository again on every pass, sleeping 20 ms of real time and then
        // running whatever was posted back to the main looper.
        CrewType crewType = CrewTypeManager.getInstance().getDefaultCrewType();
        Requirement luggage = null;
        // At most 250 passes of 20 ms, about five seconds, well over the quarter-second delay; the
        // loop stops early once requirement 8 is found with a current value.
        for (int i = 0; i < 250 && (luggage == null || luggage.getValue().getCurrentValue() == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Requirement requirement : RequirementsRepository.getInstance().getRequirementsFor(crewType, false, true)) {
                if (requirement.getRequirementId() == 8) {
                    luggage = requirement;
                }
            }
        }
        // After the last pass it returns whatever it has, which may be null or a requirement
        // without a current value, so the caller fails on it rather than here.
        return luggage;
    }

    /**
     * A number typed on the menu's requirements step is kept whole, though the field writes it
     * with the phone's grouping separator (1,500 in the default en-US).
     */
    @Test
    public void aNumberRequirementKeepsTheThousandsItsFieldGroups() throws Exception {
        selectCompany();
        try {
            cacheCompanyData(NUMBER_REQUIREMENT);
            AuthStorage.setAuthToken("token");
            MainActivity activity = openMainScreen();
            menu(activity).onStepSelected(OrderStep.SELECTING_REQUIREMENTS);
            settle();

            EditText field = activity.findViewById(R.id.number_value);
            // Four plain digits are typed; after settle, the field's display must differ from what
            // was typed, while the stored number must still equal it.
            field.setText("1500");
            settle();

            assertEquals("1,500", field.getText().toString());
            assertEquals(1500L, storedLuggage().getValue().getNumberValue());
        } finally {
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        }
    }
}
