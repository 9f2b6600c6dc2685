/*
 * Tests the partner chips of MenuPreScreenView. Crew types are fed through the view's non-public
 * setPartners by reflection, the main looper is idled, and the chip titles are read back in child
 * order. The assertion checks that a second feed replaces the chips of the first.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-screen of the main menu: the partner chips.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPreScreenViewTest {

    /**
     * The id goes through the public setter. carClass has none, so it is written by reflection
     * onto the private field.
     */
    private static CrewType crewType(int id, String carClass) {
        CrewType type = new CrewType();
        type.setCrewTypeId(id);
        ReflectionHelpers.setField(type, "carClass", carClass);
        return type;
    }

    /**
     * Reads titles in child order and casts each child to TextView. A child of any other type
     * would throw a ClassCastException.
     */
    private static List<String> partnerChips(MenuPreScreenView view) {
        ViewGroup list = view.findViewById(R.id.pre_screen_partners_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void showPartners(MenuPreScreenView view, List<CrewType> types) {
        // setPartners is called by reflection with List as its declared parameter type. The main
        // looper is then idled so any posted chip work has run before the titles are read.
        ReflectionHelpers.callInstanceMethod(view, "setPartners", ClassParameter.from(List.class, types));
        ShadowLooper.idleMainLooper();
    }

    /** A second load with other crew types replaces the chips of the first one. */
    @Test
    public void aNewLoadOfCrewTypesReplacesThePartnerChips() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MenuPreScreenView view = new MenuPreScreenView(activity);
        activity.setContentView(view);

        showPartners(view, List.of(crewType(3, "Economy"), crewType(4, "Comfort")));
        assertEquals(List.of("Economy", "Comfort"), partnerChips(view));

        // Appending instead of replacing would leave four chips here, and the list comparison
        // would fail.
        showPartners(view, List.of(crewType(5, "Business"), crewType(6, "Van")));
        assertEquals(List.of("Business", "Van"), partnerChips(view));
    }
}
