/*
 * Reads the integer customization setting "server_time_zone".
 */
package app.departure2;

import app.config2.CustomizationManager;

abstract class ServerTimeZoneReader {

    static int readServerTimeZone() {
        return CustomizationManager.getInstance().getInt("server_time_zone");
    }
}
