/*
 * Checks how the preliminary cost "data" object, read with Gson into OrderPreliminaryInfo, answers
 * price and duration questions for a given CrewType. Lookups match on the crew type id. A price
 * may have a tariff_kind, and a route lists the ids of the groups it applies to. The second test
 * relies on OrderPreliminaryInfo's equals comparing content.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;

/**
 * The "data" of the cost answer, read the way OrderPreliminaryCostCalculator reads it, gives each
 * crew group its price and trip duration.
 */
@RunWith(RobolectricTestRunner.class)
public class PreliminaryCostParsingTest {

    /**
     * Group 3 has a price, an increased tariff and a 17-minute route; group 4 has a price only;
     * group 9 appears nowhere.
     */
    private static final String COSTS = "{\"costs\":[{\"crew_group_id\":3,\"cost\":250,\"tariff_kind\":\"increased\"},"
            + "{\"crew_group_id\":4,\"cost\":180}],"
            + "\"routes\":[{\"crew_groups_ids\":[3],\"duration_minutes\":17}]}";

    private static OrderPreliminaryInfo info(String data) {
        // Gson skips final, transient and static fields, so only instance fields are filled from
        // the JSON.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(JsonParser.parseString(data).getAsJsonObject(), OrderPreliminaryInfo.class);
    }

    /**
     * A CrewType that carries only an id, which is all the lookups compare.
     */
    private static CrewType crewType(int id) {
        CrewType crewType = new CrewType();
        crewType.setCrewTypeId(id);
        return crewType;
    }

    @Test
    public void eachCrewGroupGetsItsCostAndDuration() {
        OrderPreliminaryInfo info = info(COSTS);

        assertEquals(250, info.getCostForCrewGroup(crewType(3)).getCost(), 0);
        assertEquals(OrderPreliminaryInfo.TariffKind.INCREASED, info.getCostForCrewGroup(crewType(3)).getTariffKind());
        // Group 4 sends no tariff_kind and reads as NORMAL.
        assertEquals(OrderPreliminaryInfo.TariffKind.NORMAL, info.getCostForCrewGroup(crewType(4)).getTariffKind());
        assertEquals(17, info.getDurationMinByCrewGroup(crewType(3)));
        // Group 4 is in no route's crew_groups_ids, so its duration is -1 rather than 0.
        assertEquals(-1, info.getDurationMinByCrewGroup(crewType(4)));
        // a group the answer does not price costs 0; no type selected takes the first price
        assertEquals(0, info.getCostForCrewGroup(crewType(9)).getCost(), 0);
        // FakeCrewType stands for no selection and gets the first entry of costs, group 3 at 250.
        assertEquals(250, info.getCostForCrewGroup(new FakeCrewType()).getCost(), 0);
    }

    @Test
    public void aChangedTariffMakesADifferentAnswer() {
        // Two separate parses of the same text are equal.
        assertEquals(info(COSTS), info(COSTS));
        // Changing only the tariff word of group 3 from increased to reduced makes them unequal.
        assertNotEquals(info(COSTS), info(COSTS.replace("increased", "reduced")));
    }
}
