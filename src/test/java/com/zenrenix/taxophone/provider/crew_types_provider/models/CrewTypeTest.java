package com.zenrenix.taxophone.provider.crew_types_provider.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map icon of a crew group, one of the icons 1 to 12 that the image caches hold. */
@RunWith(RobolectricTestRunner.class)
public class CrewTypeTest {

    @Test
    public void eachCachedIconIdIsKeptAndOthersBecomeEconomy() {
        CrewType crewType = new CrewType();

        crewType.setCrewMapIconId(CrewType.SPECIAL_2);
        assertEquals(CrewType.SPECIAL_2, crewType.getCrewMapIconId());
        crewType.setCrewMapIconId(CrewType.BUS);
        assertEquals(CrewType.BUS, crewType.getCrewMapIconId());
        crewType.setCrewMapIconId(13);
        assertEquals(CrewType.ECONOMY, crewType.getCrewMapIconId());
    }
}
