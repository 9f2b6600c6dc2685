/*
 * Reports whether road events are switched on, by reading the use_road_events flag from
 * CustomizationManager.
 */
package com.zenrenix.taxophone.provider.road_events_provider.internal;

import app.config2.CustomizationManager;

public class VelvaDexAvailability {

    public boolean isVelvaDexEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_road_events");
    }
}
