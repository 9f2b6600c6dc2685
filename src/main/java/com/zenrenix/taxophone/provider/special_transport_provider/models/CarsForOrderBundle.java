/*
 * Turns the server's answer to an available-vehicles query into a model the app uses. The
 * constructor copies the scalar fields from a CarsForOrderBundleResponse and builds TransportItem
 * entries from its vehicle list. To build those entries it reads the current client from
 * ClientInfoRepository for its crew group filter, and it resolves each vehicle's crew group
 * through CrewTypeLookup. The nearest available time is kept as the raw string and parsed only on
 * demand, into either a Calendar or a time zone; once that string is cleared, both parsing getters
 * throw.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeLookup;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.client.ClientInfoRepository;

import app.util3.DateUtils2;

// данные полученные по запросу CarsForOrderBundleRequest
@Keep
public class CarsForOrderBundle {
    private boolean success;
    private String nearestAvailableTime;
    private int priority;
    private int duration;
    private String startTimeFromTM;
    /**
     * Starts empty, so a null response or an empty vehicle list still gives a non-null, empty
     * list.
     */
    private List<TransportItem> transportItems = new ArrayList<>();
    private boolean canUseManualSelectMode;
    private boolean incorrectData;
    private String incorrectDataMsg;

    /**
     * A null response leaves every field at its default: success false, priority and duration 0,
     * strings null, and no transport items.
     */
    public CarsForOrderBundle(CarsForOrderBundleResponse carsForOrderBundleResponse) {
        if (carsForOrderBundleResponse != null) {
            success = carsForOrderBundleResponse.isSuccess();
            nearestAvailableTime = carsForOrderBundleResponse.getNearestAvailableTime();
            priority = carsForOrderBundleResponse.getPriority();
            duration = carsForOrderBundleResponse.getDuration();
            startTimeFromTM = carsForOrderBundleResponse.getStartTimeFromTM();
            canUseManualSelectMode = carsForOrderBundleResponse.isCanUseManualSelectMode();
            incorrectData = carsForOrderBundleResponse.isIncorrectData();
            incorrectDataMsg = carsForOrderBundleResponse.getIncorrectDataMsg();

            List<VehicleItem> vehicleItems = carsForOrderBundleResponse.getVehicles();
            if (vehicleItems != null && vehicleItems.size() > 0) {
                initTransportItems(vehicleItems, false);
            }
        }
    }

    /**
     * Appends one TransportItem per usable vehicle, in the server's order. Nothing is added when
     * there is no current client. A vehicle is dropped when it is null or when CrewTypeLookup
     * finds no crew type for its crew group id. Start and finish strings are parsed as ISO
     * date-times, and a missing one becomes a null busy bound.
     */
    private void initTransportItems(List<VehicleItem> vehicleItems, boolean isAvailable) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            List<Integer> crewGroupsFilter = null;
            boolean isFilterOn = client.isUseCrewGroupsFilter();
            if (isFilterOn) {
                crewGroupsFilter = client.getCrewGroupsFilter();
                // The list is wrapped only when present, and a missing or empty filter turns the
                // filter off.
                if (crewGroupsFilter != null)
                    crewGroupsFilter = Collections.unmodifiableList(crewGroupsFilter);
                if (crewGroupsFilter == null || crewGroupsFilter.isEmpty()) {
                    isFilterOn = false;
                }
            }

            for (VehicleItem vehicleItem : vehicleItems) {
                if (vehicleItem != null) {
                    int vehicleCrewGroupId = vehicleItem.getCrewGroupId();
                    // A vehicle outside the filter is skipped only when isAvailable is true; the
                    // constructor passes false, so there every vehicle goes on to the crew type
                    // lookup.
                    if (isFilterOn) {
                        if (!crewGroupsFilter.contains(vehicleCrewGroupId) && isAvailable) {
                            continue;
                        }
                    }

                    // The stored availability comes from the vehicle itself and does not depend on
                    // the isAvailable argument.
                    boolean isVehicleAvailable = vehicleItem.isAvailable();
                    CrewType crewType = CrewTypeLookup.findCrewTypeById(vehicleCrewGroupId);
                    CrewInfo crewInfo = new CrewInfo(vehicleItem);
                    Date busyFrom = vehicleItem.getStartTime() != null
                            ? DateUtils2.parseIsoDateTime(vehicleItem.getStartTime()).getTime() : null;
                    Date busyTo = vehicleItem.getFinishTime() != null
                            ? DateUtils2.parseIsoDateTime(vehicleItem.getFinishTime()).getTime() : null;

                    if (crewType != null)
                        transportItems.add(new TransportItem(crewType, crewInfo, busyFrom, busyTo,
                                isVehicleAvailable));
                }
            }
        }
    }

    /**
     * An empty string, like null, makes getNearestAvailableCalendar and getTaxophoneTimeZone throw
     * IllegalArgumentException, because both check TextUtils.isEmpty first.
     */
    public void clearNearestAvailableTime() {
        nearestAvailableTime = "";
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    /**
     * Callers must catch IllegalArgumentException, or check getNearestAvailableTime first, when
     * the server sent no nearest time or it has been cleared.
     */
    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils2.parseIsoDateTime(nearestAvailableTime);
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    /**
     * Reads only the zone offset from the same ISO string that getNearestAvailableCalendar parses.
     */
    public TaxophoneTimeZone getTaxophoneTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }

        return DateUtils2.parseIsoTimeZone(nearestAvailableTime);
    }

    /**
     * Recreates an empty list if setTransportItems was given null, so callers such as
     * CreateOrderBundleRequest can call isEmpty on the result directly.
     */
    public List<TransportItem> getTransportItems() {
        return transportItems == null ? (transportItems = new ArrayList<>()) : transportItems;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getTransportItems.
     */
    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }
}
