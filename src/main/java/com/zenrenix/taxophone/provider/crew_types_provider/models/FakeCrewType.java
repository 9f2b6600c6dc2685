/*
 * A placeholder crew type whose id is set to 0 at construction and which always reports that the
 * estimate should be shown.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

@Keep
public class FakeCrewType extends CrewType {

    public static final String PREF_ID = "-1";

    public FakeCrewType() {
        super();

        crewTypeId = 0;
    }

    @Override
    public boolean needToShowEstimate() {
        return true;
    }
}
