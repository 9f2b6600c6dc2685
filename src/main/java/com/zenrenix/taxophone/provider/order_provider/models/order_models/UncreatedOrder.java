/*
 * Holds the state of an order the client is still composing. The address list keeps the departure
 * at index 0 and the destination in the last slot, with stops in between; other fields hold
 * departure time, comment, crew choice and the latest preliminary cost info. Most address mutators
 * first clear the preliminary route and then emit true on addressesChangeSubject so observers can
 * recalculate. The three-argument setPreliminaryInfo pushes a route or info to caller subjects
 * only when it differs from the stored one. Several answers read singletons: crew type from
 * CrewTypeManager, client id from ClientInfoRepository and departure permission from
 * OrderController.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.subjects.BehaviorSubject;

import app.client.ClientInfoRepository;

import app.order.OrderController;

import settings2.JaldaToRepository;

import crewtypes.CrewTypeManager;

@Keep
public class UncreatedOrder implements Order {
    public static final String ORDER_STATE_NEW = "new";
    public static final int DEPARTURE_ADDRESS_INDEX = 0;
    /**
     * Equals the departure index; the checks use size > FIRST_ARRIVAL_ADDRESS_INDEX + 1, so an
     * arrival exists only when the list holds at least two entries.
     */
    public static final int FIRST_ARRIVAL_ADDRESS_INDEX = 0;
    /**
     * Written only by the three-argument setPreliminaryInfo; the one-argument setter and its early
     * first-info branch leave it untouched.
     */
    private OrderPreliminaryInfo previousPreliminaryInfo;
    private OrderPreliminaryInfo preliminaryInfo;
    /**
     * Slot 0 is the departure, the last slot the destination when size is at least 2, and anything
     * between is a stop; slots may hold null.
     */
    private List<AddressBeforeCreating> addresses;
    /**
     * Starts true, so a fresh order is immediate; isPrior returns the negation.
     */
    private boolean departureTimeNow = true;
    private Date departureTime;
    private TaxophoneTimeZone departureTimezone;
    private String comment;
    private boolean needCustomValidate = true;
    private List<PreOrderTemplate> preOrderTemplates;
    private CrewInfo selectedCrew;
    private UUID currentGuid;
    /**
     * Emits true after address mutations; being a PublishSubject, late subscribers see only later
     * events.
     */
    private final PublishSubject<Boolean> addressesChangeSubject = PublishSubject.create();
    /**
     * Set to true only by setDepartureAddress under its conditions; only the setter sets it back
     * to false.
     */
    private boolean addressChanged;
    private boolean crewUnavailableError;
    private boolean useAutoSearch;
    private String passengerName;
    private String state;
    private String flightNumber;
    private AddressIndex addressIndexToCorrect;
    private boolean preCostRequested;
    private String phoneToDial;

    /**
     * Starts with an empty list, the construction moment as departure time and state "new";
     * departureTimezone stays null until setDepartureTimezone is called.
     */
    public UncreatedOrder() {
        addresses = new ArrayList<>();
        departureTime = new Date();
        state = ORDER_STATE_NEW;
    }

    public PublishSubject<Boolean> getAddressesChangeSubject() {
        return addressesChangeSubject;
    }

    /**
     * Replaces the info without emitting anything and without moving the old value into
     * previousPreliminaryInfo.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        preliminaryInfo = info;
    }

    @Override
    public AddressBeforeCreating getDepartureAddress() {
        if (addresses.size() > 0) {
            return addresses.get(DEPARTURE_ADDRESS_INDEX);
        }

        return null;
    }

    @Override
    public AddressBeforeCreating getDestinationAddress() {
        if (addresses.size() > FIRST_ARRIVAL_ADDRESS_INDEX + 1) {
            return addresses.get(addresses.size() - 1);
        }

        return null;
    }

    /**
     * A null argument stores null and shifts the old info into previousPreliminaryInfo without
     * emitting; a null route is sent as an empty array so subscribers never get null.
     */
    public void setPreliminaryInfo(
            OrderPreliminaryInfo preliminaryInfo,
            BehaviorSubject preliminaryInfoSubject,
            BehaviorSubject routeSubject) {

        // The route is looked up with the current crew type as is, whereas getTrack substitutes
        // the base type for JaldaTo types.
        CrewType crewType = CrewTypeManager.getInstance().getCurrentType();

        // First non-null info: both subjects emit and the method returns before
        // previousPreliminaryInfo is written.
        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;

            MapGeoPosition[] track = preliminaryInfo.getRouteByCrewGroup(crewType);
            routeSubject.onNext(track == null ? new MapGeoPosition[0] : track);
            preliminaryInfoSubject.onNext(preliminaryInfo);

            return;
        }

        // Reaching here with a non-null argument means stored info is also non-null; Arrays.equals
        // compares tracks element by element and treats two nulls as equal.
        if (preliminaryInfo != null && !Arrays.equals(this.preliminaryInfo.getRouteByCrewGroup(crewType), preliminaryInfo.getRouteByCrewGroup(crewType))) {
            MapGeoPosition[] track = preliminaryInfo.getRouteByCrewGroup(crewType);
            routeSubject.onNext(track == null ? new MapGeoPosition[0] : track);
        }

        // Info is re-emitted only when OrderPreliminaryInfo.equals reports a difference.
        if (this.preliminaryInfo != null && preliminaryInfo != null && !this.preliminaryInfo.equals(preliminaryInfo)) {
            preliminaryInfoSubject.onNext(preliminaryInfo);
        }

        previousPreliminaryInfo = this.preliminaryInfo;
        this.preliminaryInfo = preliminaryInfo;
    }

    /**
     * True when there are at least two destinations, or when the last entry has a non-empty title;
     * for [A, B with empty title] the count is 1 and the title empty, so false.
     */
    public boolean isThereAnyDestinationAddress() {
        return getDestinationAddressesCount() >= 2
                || (getDestinationAddress() != null
                && !TextUtils.isEmpty(getDestinationAddress().getTitle()));
    }

    /**
     * Appending makes the new address the destination and turns the former destination into a
     * stop.
     */
    public void addDestinationAddress(AddressBeforeCreating destinationAddress) {
        clearTrackInfo();
        addresses.add(destinationAddress);
        addressesChangeSubject.onNext(true);
    }

    /**
     * Unlike the other mutators, this neither clears the route nor emits on
     * addressesChangeSubject.
     */
    public void clearAllAddresses() {
        if (addresses != null) {
            addresses.clear();
        } else
            addresses = new ArrayList<>();
    }

    public void clearTrackInfo() {
        if (preliminaryInfo != null) preliminaryInfo.clearRoute();
    }

    public AddressIndex getAddressIndexToCorrect() {
        return addressIndexToCorrect;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    /**
     * Destinations count only when isThereAnyDestinationAddress holds, then the departure adds
     * one; for [A] the destination count is 1 but no destination exists, so the result is 1.
     */
    public int getAddressesCount() {
        int result = 0;
        if (isThereAnyDestinationAddress()) {
            result = getDestinationAddressesCount();
        }

        if (getDepartureAddress() != null) result++;

        return result;
    }

    @Override
    public CrewInfo getAssignedCrew() {
        return null;
    }

    @Override
    public int getClientId() {
        // Returns 0 when no current client is available.
        return ClientInfoRepository.getInstance().getCurrentClient() != null ?
                ClientInfoRepository.getInstance().getCurrentClient().getId()
                : 0;
    }

    public String getComment() {
        return comment != null ? comment : "";
    }

    @Override
    public int getCrewGroupId() {
        return CrewTypeManager.getInstance().getCurrentGroupId();
    }

    public UUID getCurrentGuid() {
        return currentGuid;
    }

    public Date getDepartureTimeInDateFormat() {
        return departureTime;
    }

    public String getDepartureTimeInStringFormat() {
        // Produces a 14-digit string in US locale using the device default time zone;
        // departureTime already carries the adjustment made by setDepartureTime.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(departureTime);
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    /**
     * Destination index i maps to list slot i + 1, so index 0 is the first slot after the
     * departure.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        if (addresses.size() > 1 && index + 1 < addresses.size()) {
            return addresses.get(index + 1);
        }

        return null;
    }

    /**
     * Returns 0 when departure is not allowed; otherwise size minus one with a floor of 1, so an
     * empty list or a single departure both give 1 and four entries give 3.
     */
    public int getDestinationAddressesCount() {
        if (!OrderController.getInstance().isDepartureAllowed()) {
            return 0;
        }

        int arrivalCount = addresses.size() - 1;
        int result = (arrivalCount < 1) ? 1 : arrivalCount;
        return result;
    }

    @Override
    public String getFlightNumber() {
        return flightNumber;
    }

    @Override
    public long getOrderId() {
        return 0;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    /**
     * Built lazily on first access; resetPreOrderTemplates rebuilds it unconditionally.
     */
    public List<PreOrderTemplate> getPreOrderTemplates() {
        if (preOrderTemplates == null) {
            preOrderTemplates = OrderUtils.createPreOrderTemplates();
        }
        return preOrderTemplates;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public OrderPreliminaryInfo getPreviousPreliminaryInfo() {
        return previousPreliminaryInfo;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    @Override
    public String getSourceTimeInPrettyFormat() {
        return null;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getStateDesc() {
        return TaxophoneApplication.instance()
                .getString(R.string.order_state_null_desc);
    }

    /**
     * Collects entries strictly between the first and the last into a new list; with fewer than
     * three entries the result is empty.
     */
    public List<AddressBeforeCreating> getStopsAddress() {

        ArrayList<AddressBeforeCreating> result = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            int addressesCount = addresses.size();
            for (int i = 1; i < addressesCount - 1; i++) {
                result.add(addresses.get(i));
            }
        }
        return result;
    }

    @Override
    public String getTimeLeftBeforeArrival() {
        return null;
    }

    /**
     * JaldaTo crew types are swapped for the base crew type before the route lookup; null when no
     * preliminary info is stored.
     */
    public MapGeoPosition[] getTrack() {
        if (preliminaryInfo == null) return null;

        CrewType crewType = CrewTypeManager.getInstance().getCurrentType();

        if (crewType != null && crewType.isJaldaTo()) {
            crewType = CrewTypeManager.getInstance().getBaseCrewType(null);
        }

        return preliminaryInfo.getRouteByCrewGroup(crewType);
    }

    @Override
    public Order.OrderType getType() {
        return Order.OrderType.UNCREATED;
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    /**
     * Null entries are skipped, so only non-null addresses lacking coordinates cause false; an
     * empty list is never recognised.
     */
    public boolean isAllAddressesRecognized() {
        if (addresses == null || addresses.isEmpty()) return false;

        for (AddressBeforeCreating address : addresses) {
            if (address != null && !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    public boolean isArrivalExists() {
        return addresses != null && addresses.size() > FIRST_ARRIVAL_ADDRESS_INDEX + 1;
    }

    @Override
    public boolean isCrewAssigned() {
        return false;
    }

    public boolean isCrewUnavailableError() {
        return crewUnavailableError;
    }

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public boolean isPreCostRequested() {
        return preCostRequested;
    }

    @Override
    public boolean isPrior() {
        return !departureTimeNow;
    }

    /**
     * Two or more destinations means at least three entries; always false when departure is not
     * allowed.
     */
    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    /**
     * Keeps only the departure; addresses becomes a subList view of the previous list.
     */
    public void removeAllDestinationAddress() {
        clearTrackInfo();
        if (addresses != null && addresses.size() > 1) {
            addresses = addresses.subList(0, 1);
        }
        addressesChangeSubject.onNext(true);
    }

    /**
     * With destinationIndex -1 on a one-entry list, the departure slot is set to null and the
     * method returns before emitting; otherwise an in-range entry is removed and the change is
     * emitted.
     */
    public void removeDestinationAddressAtIndex(int destinationIndex) {
        clearTrackInfo();

        int index = destinationIndex + 1;

        if (index == 0 && index == addresses.size() - 1) {
            addresses.set(index, null);
            return;
        } else if (index < addresses.size()) {
            addresses.remove(index);
        }
        addressesChangeSubject.onNext(true);
    }

    public void resetPreOrderTemplates() {
        preOrderTemplates = OrderUtils.createPreOrderTemplates();
    }

    /**
     * An in-range index replaces that slot; any other index, negative included, appends at the
     * end.
     */
    public void setAddress(int index, AddressBeforeCreating address) {
        clearTrackInfo();

        if (index >= 0 && index < addresses.size()) addresses.set(index, address);
        else addresses.add(address);

        addressesChangeSubject.onNext(true);
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

    public void setAddressIndexToCorrect(AddressIndex addressIndexToCorrect) {
        this.addressIndexToCorrect = addressIndexToCorrect;
    }

    /**
     * Stores the caller's list reference itself, so later mutations through either reference are
     * shared.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        clearTrackInfo();
        this.addresses = addresses;
        addressesChangeSubject.onNext(true);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewUnavailableError(boolean crewUnavailableError) {
        this.crewUnavailableError = crewUnavailableError;
    }

    public void setCurrentGuid(UUID currentGuid) {
        this.currentGuid = currentGuid;
    }

    /**
     * On an empty list the address is inserted and counts as changed only if it has coordinates
     * and is not empty; otherwise slot 0 is replaced and the distance test decides.
     */
    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        clearTrackInfo();
        if (addresses.isEmpty()) {
            addresses.add(DEPARTURE_ADDRESS_INDEX, departureAddress);
            if (departureAddress != null && departureAddress.withCoordinates() && !departureAddress.isEmptyAddress()) {
                addressChanged = true;
            }
        } else {
            AddressBeforeCreating oldAddress = addresses.get(DEPARTURE_ADDRESS_INDEX);
            addresses.set(DEPARTURE_ADDRESS_INDEX, departureAddress);
            if (oldAddress != null) {
                AddressBeforeCreating newAddress = addresses.get(DEPARTURE_ADDRESS_INDEX);
                if (newAddress != null) {
                    // distanceBetween writes the distance in metres to index 0 and bearings to the
                    // later slots.
                    float[] results = new float[3];
                    Location.distanceBetween(
                            oldAddress.getLatitude(),
                            oldAddress.getLongitude(),
                            newAddress.getLatitude(),
                            newAddress.getLongitude(),
                            results);

                    // Only a move of more than 20 metres counts as a changed departure address
                    if (oldAddress.withCoordinates()
                            && newAddress.withCoordinates()
                            && (results[0] > 20)) {
                        addressChanged = true;
                    }
                }
            }
        }

        addressesChangeSubject.onNext(true);
    }

    public void setDepartureTime(Date departureTime) {
        // Special-transport bookings are moved into the departure zone. Other bookings get an hour
        // offset applied.
        this.departureTime = JaldaToRepository.getInstance().isUseDestinations()
            ? DepartureTimeManager.getInstance().toDepartureZoneTime(departureTime)
            : DepartureTimeManager.getInstance().addOffsetHours(departureTime);
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    /**
     * Null falls back to TaxophoneTimeZone.CURRENT, so the stored zone is non-null after any call.
     */
    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        if (departureTimezone == null) departureTimezone = TaxophoneTimeZone.CURRENT;

        this.departureTimezone = departureTimezone;
    }

    /**
     * Empty list: a blank AddressBeforeCreating is inserted as the departure placeholder before
     * the destination; one entry: appended; otherwise the last slot is replaced.
     */
    public void setDestinationAddress(AddressBeforeCreating destinationAddress) {
        clearTrackInfo();

        if (addresses.size() == 0) {
            addresses.add(new AddressBeforeCreating());
            addresses.add(destinationAddress);
        } else if (addresses.size() != 1) addresses.set(addresses.size() - 1, destinationAddress);
        else addresses.add(destinationAddress);

        addressesChangeSubject.onNext(true);
    }

    /**
     * Slots are padded with null up to the target; with one entry and destinationIndex 2 the
     * target is 3, nulls fill slots 1 to 3, then slot 3 is set.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating destinationAddress, int destinationIndex) {
        clearTrackInfo();

        int index = destinationIndex + 1;

        if (index == addresses.size()) addresses.add(destinationAddress);
        else {
            while (index >= addresses.size()) addresses.add(null);

            addresses.set(index, destinationAddress);
        }

        addressesChangeSubject.onNext(true);
    }

    @Override
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setPreCostRequested(boolean preCostRequested) {
        this.preCostRequested = preCostRequested;
    }

    public void setPreOrderTemplates(List<PreOrderTemplate> preOrderTemplates) {
        this.preOrderTemplates = preOrderTemplates;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }
}
