/*
 * Holds one order's state as delivered in a JSON response, with each field filled by Gson from the
 * key named in its @SerializedName. Callers read it mostly through getters, and a few setters let
 * code overwrite or supply values after parsing. Nothing here checks or converts the data: times
 * stay raw strings, lists and arrays are returned as stored, and keys missing from the JSON leave
 * object fields null and primitive fields at 0 or false. Only getDepartureAddress and getRoute add
 * logic, turning a missing list or array into a null or empty result.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderForStateResponse {

    @Keep
    public enum Ownership {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("family_owner")
        FAMILY_OWNER,
        @SerializedName("family_member")
        FAMILY_MEMBER
    }

    @SerializedName("abort_reason")
    private String abortReason;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("auction_drivers")
    private List<CrewInfo> auctionDrivers;

    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    /**
     * Primitive boolean, so an order whose JSON lacks this key reads as chat not allowed.
     */
    @SerializedName("client_can_chat_with_driver")
    private boolean canChat;

    /**
     * An int with no null state: a missing client_id is indistinguishable from an id of 0.
     */
    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("is_prize")
    private boolean isPrize;

    @SerializedName("client_type")
    private String clientType;

    @SerializedName("comment")
    private String comment;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("crew_info")
    private CrewInfoForState crewInfo;

    @SerializedName("crew_track")
    private CrewTracksResponse crewTracks;

    /**
     * Boxed Integer, unlike clientId, so a missing employee_id stays null and getEmployeeId can
     * return null.
     */
    @SerializedName("employee_id")
    private Integer employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("feedback")
    private Feedback feedback;

    /**
     * The JSON key names an ISO 8601 time but the value is kept as an unparsed string, and callers
     * do the parsing.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("is_prior")
    private boolean isPrior;

    @SerializedName("is_really_prior")
    private boolean isReallyPrior;

    @SerializedName("is_auction")
    private boolean auction;

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("order_ownership")
    private Ownership orderOwnership;

    @SerializedName("performer_info")
    private PerformerInfoForState performerInfo;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    /**
     * Kept as an array rather than a list, and null when the key is absent; getRoute hides that
     * null.
     */
    @SerializedName("route")
    private MapGeoPosition[] route;

    /**
     * Two forms of the same moment arrive under separate keys, and each getter returns its own
     * string with no cross-checking between them.
     */
    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    @SerializedName("state")
    private String state;

    @SerializedName("vtm_key")
    private String vtmKey;

    private ArrayList<MapGeoPosition> orderTrack;

    /**
     * Primitive int, so a missing key yields 0 minutes.
     */
    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    private TaxophoneTimeZone departureTimezone;

    @SerializedName("can_be_combined")
    private boolean canBeCombined;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;

    @SerializedName("attribute_values")
    private List<RequirementState> requirements;

    /**
     * Stored as a double with no currency or rounding applied here.
     */
    @SerializedName("waiting_minute_cost")
    private double waitingMinuteCost;

    @SerializedName("combined_order_source_addresses_points")
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;

    @SerializedName("combined_order_dest_addresses_points")
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;

    @SerializedName("bill")
    private BillForState bill;

    @SerializedName("release_point")
    private MapGeoPosition releasePoint;

    @SerializedName("free_waiting_time")
    private int freeWaitingTime;

    /**
     * Primitive boolean, so absence of use_cancel_order_penalty means false.
     */
    @SerializedName("use_cancel_order_penalty")
    private boolean usePenalty;

    /**
     * A long id and an int count from two chat keys, both 0 when the response omits them.
     */
    @SerializedName("chat_driver_max_read_message_id")
    private long maxDriverReadMessageId;

    @SerializedName("chat_client_unread_messages_count")
    private int unreadMessagesCount;

    @SerializedName("waiting_start_time")
    private String waitingStartTime;

    @SerializedName("route_to_combined_order_source_addresses")
    private List<MapGeoPosition> routeToCombinedOrderSourceAddresses;

    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;

    @SerializedName("duration_minutes")
    private int durationMinutes;

    @SerializedName("is_taxophone_order")
    private boolean isTaxophoneOrder;

    @SerializedName("orders_count")
    private int ordersCount;

    @SerializedName("customer")
    private String customer;

    @SerializedName("passenger")
    private String passenger;

    @SerializedName("route_to_source_address")
    private List<MapGeoPosition> routeToSourceAddress;

    @SerializedName("route_to_dest_address")
    private List<MapGeoPosition> routeToDestAddress;

    @SerializedName("route_to_release_point")
    private List<MapGeoPosition> routeToReleasePoint;

    @SerializedName("fiscal_operations")
    private List<FiscalOperation> fiscalOperations;

    /**
     * Prints only orderId, so logged instances show no addresses, names or phone numbers.
     */
    @Override
    public String toString() {
        return "OrderForStateResponse{" +
                "orderId=" + orderId +
                '}';
    }

    public String getAbortReason() {
        return abortReason;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this model; the same
     * holds for every list and array getter here.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public String getComment() {
        return comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public CrewInfoForState getCrewInfo() {
        return crewInfo;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    /**
     * Treats the first address as the departure point and returns null for a null or empty list;
     * for addresses [A, B] it returns A.
     */
    public AddressAfterCreating getDepartureAddress() {
        if (addresses != null && addresses.size() > 0) {
            return addresses.get(0);
        }
        return null;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public Integer getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public long getOrderId() {
        return orderId;
    }

    public PerformerInfoForState getPerformerInfo() {
        return performerInfo;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    /**
     * Never returns null: a missing route becomes a new zero-length array on each call, while a
     * present route is the stored array itself, so writing into it alters this object.
     */
    public MapGeoPosition[] getRoute() {
        if (route == null) {
            return new MapGeoPosition[0];
        }
        return route;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setAutoPayment(AutoPaymentForState autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewInfo(CrewInfoForState crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setPerformerInfo(PerformerInfoForState performerInfo) {
        this.performerInfo = performerInfo;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Reads the client_can_chat_with_driver flag, which has no setter, so only parsing sets it.
     */
    public boolean isCanChat() {
        return canChat;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /**
     * May return null when no track has been set.
     */
    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    /**
     * isPrior and isReallyPrior come from two different keys and may disagree, and only isPrior
     * has a setter.
     */
    public boolean isPrior() {
        return isPrior;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public void setPrior(boolean prior) {
        isPrior = prior;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    /**
     * The value in minutes from prior_to_current_before_minutes, 0 when absent.
     */
    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public void setPriorToCurrentBeforeMinutes(int priorToCurrentBeforeMinutes) {
        this.priorToCurrentBeforeMinutes = priorToCurrentBeforeMinutes;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    /**
     * Replaces the parsed bill, and getBill returns whatever was set last.
     */
    public void setBill(BillForState bill) {
        this.bill = bill;
    }

    public boolean isAuction() {
        return auction;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public BillForState getBill() {
        return bill;
    }

    /**
     * Comes from use_cancel_order_penalty.
     */
    public boolean isUsePenalty() {
        return usePenalty;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /**
     * A raw string that is null when waiting has no start time in the response.
     */
    public String getWaitingStartTime() {
        return waitingStartTime;
    }
   
    public List<MapGeoPosition> getRouteToCombinedOrderSourceAddresses() {
        return routeToCombinedOrderSourceAddresses;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public List<MapGeoPosition> getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public List<MapGeoPosition> getRouteToDestAddress() {
        return routeToDestAddress;
    }

    public List<MapGeoPosition> getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public Ownership getOrderOwnership() {
        return orderOwnership;
    }

    public String getCustomer() {
        return customer;
    }

    public String getPassenger() {
        return passenger;
    }

    /**
     * Zero when orders_count is missing.
     */
    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isTaxophoneOrder() {
        return isTaxophoneOrder;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    /**
     * Overwrites the value parsed from is_taxophone_order.
     */
    public void setTaxophoneOrder(boolean taxophoneOrder) {
        isTaxophoneOrder = taxophoneOrder;
    }
}
