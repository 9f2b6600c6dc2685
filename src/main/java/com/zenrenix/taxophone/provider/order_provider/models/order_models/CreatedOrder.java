/*
 * Models one placed order on the client. Most fields are copied from a server order-state
 * response. Map data (corrected and specified locations, the crew track, the release point and two
 * of the routes) is never set by the constructor and is filled in later through setters. The state
 * string drives nearly every decision: the static lists group state values for permission checks,
 * getAssignedCrew and getSuggestedCrew expose the same crew field under different state rules, and
 * getStateDesc turns the state into display text. Times arrive as compact yyyyMMddHHmmss strings,
 * and methods that weigh them against the clock pass them through DepartureTimeManager's
 * offset-hour calls. compareTo puts current orders ahead of prior ones.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.startup.SessionDataLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.log.AppLogger;

import app.client.ClientInfoRepository;

import app.util3.ArrayUtils;

import app.util3.DateUtils2;

@Keep
public class CreatedOrder implements Order, Comparable<CreatedOrder> {
    /**
     * Sentinel for "no employee". employeeId starts at this value, and the response constructor
     * overwrites it only when the response carries a non-null id, which lets isOrderOwner test
     * against it.
     */
    public static final int EMPLOYEE_NOT_EXISTS = -1;
    public static final int ORDER_NOT_FOUND_ERROR_CODE = 104;
    public static final String ORDER_STATE_DRIVER_REFUSED = "driver_refused";
    public static final String ORDER_STATE_NEW = "new";
    public static final String ORDER_STATE_WAITING_HOLD = "waiting_hold";
    public static final String ORDER_STATE_WAITING_CONFIRM = "waiting_confirm";
    public static final String ORDER_STATE_CREW_ASSIGNED = "crew_assigned";
    public static final String ORDER_STATE_MOVING_TO_SOURCE = "moving_to_source_address";
    public static final String ORDER_STATE_CREW_AT_PLACE = "crew_at_place";
    public static final String ORDER_STATE_CLIENT_INSIDE = "client_inside";
    public static final String ORDER_STATE_CALC_COMPLETED = "calc_completed";
    public static final String ORDER_STATE_PAY_TYPE_DEFINED = "pay_type_defined";
    public static final String ORDER_STATE_FINISHED = "finished";
    public static final String ORDER_STATE_ABORTED = "aborted";
    public static final String ORDER_STATE_CREW_IN_QUEUE = "in_queue";
    /**
     * Joins the date and the time in getSourceTimeInPrettyFormat; the newline puts the time on its
     * own line wherever the text is shown.
     */
    public static final String DATE_TIME_DIVIDER = ", \n";
    /**
     * Addresses are kept in route order: this index is the pickup, the last element is the
     * destination, and anything in between is a stop. getDepartureAddress, getDestinationAddress
     * and getStopsAddress all rely on this layout.
     */
    public static final int DEPARTURE_ADDRESS_INDEX = 0;
    private long orderId;
    /**
     * The response constructor fills this from the same source time as sourceTime.
     * getTimeLeftBeforeArrival and isTimeLeftBeforeArrivalLessThenMinute count down to it.
     */
    private String timeThatDriverSetAsArrival;
    /**
     * Compact yyyyMMddHHmmss string, the format compareTo parses; it orders two current orders.
     */
    private String createTime;
    /**
     * Same compact format. It orders prior orders, feeds the queue countdown, and is the base from
     * which isPriorOrderConvertedToCurrent subtracts its lead time.
     */
    private String sourceTime;
    private boolean isPrior;
    private boolean isReallyPrior;
    private boolean isTaxophoneOrder;
    private String vtmKey;
    private long tripTime;
    private double tripDistance;
    private String comment;
    private String state;
    private String abortReason;
    /**
     * Starts as an empty list so a response-less order reports no addresses instead of failing;
     * the response constructor replaces it with the response's list.
     */
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    private int crewGroup;

    /**
     * In state new this field is what getSuggestedCrew returns. Read it through getAssignedCrew,
     * getSuggestedCrew or getCrew, depending on which state filtering is wanted.
     */
    private CrewInfo assignedCrew;
    private Location correctedLocation;
    private Location specifiedLocation;
    /**
     * Lead in minutes before sourceTime from which isPriorOrderConvertedToCurrent reports true.
     */
    private int priorToCurrentBeforeMinutes;
    private String flightNumber;
    private Feedback feedback;
    private List<RequirementState> requirements;
    private String clientName;
    private String clientType;
    private int clientId;
    private CrewTracksResponse crewTracks;
    private String finishTime;
    private int unreadMessagesCount;
    private long maxDriverReadMessageId;
    private boolean canChat;
    private TaxophoneTimeZone departureTimezone;
    private double totalSum;
    private boolean useBankCard;
    private boolean useCashless;
    @Nullable
    private String phoneToDial;
    private String sourceTimeIso;
    @Nullable
    private OrdersHistoryItem.PaySystem paySystem;
    @Nullable
    private List<FinishOrderAnswer> finishOrderAnswers;
    @Nullable
    private List<Requirement> finishOrderAnswersAttrs;
    private boolean usePenalty;
    private OrderCancelReason orderCancelReason;
    private boolean sourceTimeCalculatedByRoute;
    private OrderForStateResponse.Ownership orderOwnership;
    /**
     * Defaults to the sentinel. An order built without a response, or from one without an employee
     * id, therefore counts as the owner's own as long as employeeName is also null.
     */
    private int employeeId = EMPLOYEE_NOT_EXISTS;
    private String employeeName;
    private String customer;
    private int ordersCount;
    private boolean isPrize;
    @Nullable
    private String passenger;
    private boolean auction;
    @Nullable
    private List<CrewInfo> auctionDrivers;
    private MapGeoPosition[] track;
    /**
     * Ids of crews the client turned down. setRefusedList refills this list in place rather than
     * replacing it, so a reference taken from getRefusedList stays live.
     */
    private List<Integer> refusedCrews = new ArrayList<>();
    private boolean addressesChanged;
    private boolean releasePointChanged;
    /**
     * Starts true so a newly built order asks for its track; callers clear it through the setter.
     */
    private boolean needToGetOrderTrack = true;
    private int freeWaitingTime;
    private double waitingMinuteCost;
    private String waitingStartTime;
    private boolean canBeCombined;
    private boolean partOfCombined;
    private List<MapGeoPosition> routeToCombinedOrderSourceAddresses;
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;
    private List<MapGeoPosition> routeToDestAddress;
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;
    private List<FiscalOperation> fiscalOperations;
    private MapGeoPosition releasePoint;
    private List<MapGeoPosition> routeToReleasePoint;
    private List<MapGeoPosition> routeToSourceAddress;
    private int durationMinutes;
    private Date correctedOrderCreateTime;

    public Date getCorrectedOrderCreateTime() {
        return correctedOrderCreateTime;
    }

    public void setCorrectedOrderCreateTime(Date correctedOrderCreateTime) {
        this.correctedOrderCreateTime = correctedOrderCreateTime;
    }

    /**
     * Current (non-prior) orders sort before prior ones. Two current orders compare by createTime
     * and two prior orders by sourceTime, earlier first. A parse failure or a missing time is
     * logged and treated as equal, returning 0.
     */
    @Override
    public int compareTo(@NonNull CreatedOrder another) {
        if (!this.isPrior && another.isPrior)
            return -1;

        if (this.isPrior && !another.isPrior)
            return 1;

        // A new formatter is built on each call because SimpleDateFormat keeps mutable parsing
        // state and is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            if (!this.isPrior && !another.isPrior) {
                Date current = format.parse(this.createTime);
                Date other = format.parse(another.getCreateTime());
                if (current != null)
                    return current.compareTo(other);
            }

            if (this.isPrior && another.isPrior) {
                Date time = format.parse(this.sourceTime);
                // If the other prior order has no source time, the code skips parsing and falls
                // through to return 0.
                if (another.getSourceTime() != null) {
                    Date anotherTime = format.parse(another.getSourceTime());
                    if (time != null)
                        return time.compareTo(anotherTime);
                    else
                        return 0;
                }
            }
        } catch (ParseException | NullPointerException e) {
            // NullPointerException is caught together with ParseException because parse throws it
            // when handed a null createTime or sourceTime.
            AppLogger.getInstance().logException(e);
        }
        return 0;
    }

    @Override
    public AddressAfterCreating getDepartureAddress() {
        if (addresses != null && addresses.size() > 0) {
            return addresses.get(DEPARTURE_ADDRESS_INDEX);
        }
        return null;
    }

    @Override
    public AddressAfterCreating getDestinationAddress() {
        // Needs at least two addresses. A single-address order has no destination, so null comes
        // back rather than the pickup being reported twice.
        if (addresses != null && addresses.size() > 1) {
            return addresses.get(addresses.size() - 1);
        }
        return null;
    }

    /**
     * Each state-list factory builds a fresh unmodifiable list on every call, filling an anonymous
     * ArrayList subclass in its initializer, so callers get nothing they can mutate. This strict
     * cancel set leaves out crew_at_place, which userCanCancelOrderStates includes.
     */
    public static List<String> canUserCancelOrderStrict() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_WAITING_CONFIRM);
            add(ORDER_STATE_DRIVER_REFUSED);
        }});
    }

    /**
     * Narrowest edit set: only new and in_queue allow changing the crew type.
     */
    public static List<String> canUserEditCrewType() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_IN_QUEUE);
        }});
    }

    /**
     * canUserEditOrder and canUserEditOrderPoints hold the same six states, listed in a different
     * order.
     */
    public static List<String> canUserEditOrder() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_MOVING_TO_SOURCE);
            add(ORDER_STATE_CLIENT_INSIDE);
        }});
    }

    public static List<String> canUserEditOrderPoints() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
            add(ORDER_STATE_MOVING_TO_SOURCE);
        }});
    }

    public static List<String> canUserEditPayments() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_MOVING_TO_SOURCE);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
        }});
    }

    /**
     * Covers the states from in_queue through finished, settlement states included. new,
     * waiting_confirm, driver_refused and aborted are left out.
     */
    public static List<String> isOrderDriverAssigned() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_MOVING_TO_SOURCE);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
            add(ORDER_STATE_CALC_COMPLETED);
            add(ORDER_STATE_PAY_TYPE_DEFINED);
            add(ORDER_STATE_FINISHED);
        }});
    }

    /**
     * Besides the states at or after arrival, this list also matches aborted and driver_refused
     * orders.
     */
    public static List<String> isCrewReachedDeparturePoint() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
            add(ORDER_STATE_CALC_COMPLETED);
            add(ORDER_STATE_PAY_TYPE_DEFINED);
            add(ORDER_STATE_FINISHED);
            add(ORDER_STATE_ABORTED);
            add(ORDER_STATE_DRIVER_REFUSED);
        }});
    }

    /**
     * Wider than canUserCancelOrderStrict by crew_at_place.
     */
    public static List<String> userCanCancelOrderStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_WAITING_CONFIRM);
            add(ORDER_STATE_DRIVER_REFUSED);
        }});
    }

    /**
     * Active and settlement states only; finished, aborted, driver_refused and waiting_confirm
     * orders cannot be opened in detail.
     */
    public static List<String> canUserOpenOrderDetail() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_NEW);
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_IN_QUEUE);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
            add(ORDER_STATE_CALC_COMPLETED);
            add(ORDER_STATE_MOVING_TO_SOURCE);
            add(ORDER_STATE_PAY_TYPE_DEFINED);
        }});
    }

    /**
     * Chat is allowed only in the crew-bound active states; new, waiting_confirm and every end
     * state are excluded.
     */
    public static List<String> userCanUseChatStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_MOVING_TO_SOURCE);
            add(ORDER_STATE_CLIENT_INSIDE);
            add(ORDER_STATE_CREW_IN_QUEUE);
        }});
    }

    /**
     * Narrower than isOrderDriverAssigned: in_queue, moving_to_source_address and the end states
     * are left out.
     */
    public static List<String> crewAssigned() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(ORDER_STATE_CREW_ASSIGNED);
            add(ORDER_STATE_CREW_AT_PLACE);
            add(ORDER_STATE_CLIENT_INSIDE);
        }});
    }

    /**
     * Leaves addresses and refusedCrews as empty lists, employeeId at the sentinel and
     * needToGetOrderTrack true. The response constructor starts with this() to get the same
     * defaults.
     */
    public CreatedOrder() {
    }

    /**
     * Copies response fields one by one; a null response yields the same object as the no-arg
     * constructor. Locations, track, release point, the routes to the release point and source
     * address, and the finish answers are not taken from the response.
     */
    public CreatedOrder(OrderForStateResponse orderForStateResponse) {
        this();
        if (orderForStateResponse != null) {
            this.orderId = orderForStateResponse.getOrderId();
            // Both timeThatDriverSetAsArrival and sourceTime take the response's source time.
            this.timeThatDriverSetAsArrival = orderForStateResponse.getSourceTime();
            this.createTime = orderForStateResponse.getCreateTime();
            this.sourceTime = orderForStateResponse.getSourceTime();
            this.isPrior = orderForStateResponse.isPrior();
            this.isReallyPrior = orderForStateResponse.isReallyPrior();
            this.isTaxophoneOrder = orderForStateResponse.isTaxophoneOrder();
            this.vtmKey = orderForStateResponse.getVtmKey();
            // The bill is optional. Without it, trip time, distance, total sum and the card and
            // cashless flags keep their zero or false defaults.
            if (orderForStateResponse.getBill() != null) {
                this.tripTime = orderForStateResponse.getBill().getTripTime();
                this.tripDistance = orderForStateResponse.getBill().getTripDistance();
            }
            this.comment = orderForStateResponse.getComment();
            this.state = orderForStateResponse.getState();
            this.abortReason = orderForStateResponse.getAbortReason();
            // Assigned by reference rather than copied into the default list.
            this.addresses = orderForStateResponse.getAddresses();
            this.crewGroup = orderForStateResponse.getCrewGroup();
            // Built through CrewInfo's constructor from the response's crew info; a missing crew
            // stays null.
            this.assignedCrew = orderForStateResponse.getCrewInfo() == null ? null : new CrewInfo(orderForStateResponse.getCrewInfo());
            this.priorToCurrentBeforeMinutes = orderForStateResponse.getPriorToCurrentBeforeMinutes();
            this.flightNumber = orderForStateResponse.getFlightNumber();
            this.feedback = orderForStateResponse.getFeedback();
            this.requirements = orderForStateResponse.getRequirements();
            this.clientName = orderForStateResponse.getClientName();
            this.clientType = orderForStateResponse.getClientType();
            this.clientId = orderForStateResponse.getClientId();
            this.crewTracks = orderForStateResponse.getCrewTracks();
            this.finishTime = orderForStateResponse.getFinishTime();
            this.unreadMessagesCount = orderForStateResponse.getUnreadMessagesCount();
            this.maxDriverReadMessageId = orderForStateResponse.getMaxDriverReadMessageId();
            this.canChat = orderForStateResponse.isCanChat();
            this.departureTimezone = orderForStateResponse.getDepartureTimezone();
            if (orderForStateResponse.getBill() != null) {
                this.totalSum = orderForStateResponse.getBill().getSum();
                this.useBankCard = orderForStateResponse.getBill().isClientUseBankCard();
                this.useCashless = orderForStateResponse.getBill().isCashless();
            }
            this.phoneToDial = orderForStateResponse.getPhoneToDial();
            this.sourceTimeIso = orderForStateResponse.getSourceTimeIso8601();
            // paySystem stays null without auto-payment data, which makes all three pay-system
            // predicates false.
            if (orderForStateResponse.getAutoPayment() != null)
                this.paySystem = orderForStateResponse.getAutoPayment().getPaySystem();
            this.usePenalty = orderForStateResponse.isUsePenalty();
            this.sourceTimeCalculatedByRoute = orderForStateResponse.isSourceTimeCalculatedByRoute();
            this.orderOwnership = orderForStateResponse.getOrderOwnership();
            // Employee id and name are assigned only when present. The sentinel and null defaults
            // then survive, and isOrderOwner depends on them.
            if (orderForStateResponse.getEmployeeId() != null)
                this.employeeId = orderForStateResponse.getEmployeeId();
            if (orderForStateResponse.getEmployeeName() != null)
                this.employeeName = orderForStateResponse.getEmployeeName();
            this.customer = orderForStateResponse.getCustomer();
            this.ordersCount = orderForStateResponse.getOrdersCount();
            this.isPrize = orderForStateResponse.isPrize();
            this.passenger = orderForStateResponse.getPassenger();
            this.auction = orderForStateResponse.isAuction();
            this.auctionDrivers = orderForStateResponse.getAuctionDrivers();
            this.freeWaitingTime = orderForStateResponse.getFreeWaitingTime();
            this.waitingMinuteCost = orderForStateResponse.getWaitingMinuteCost();
            this.waitingStartTime = orderForStateResponse.getWaitingStartTime();
            this.canBeCombined = orderForStateResponse.isCanBeCombined();
            this.partOfCombined = orderForStateResponse.isPartOfCombined();
            this.routeToCombinedOrderSourceAddresses = orderForStateResponse.getRouteToCombinedOrderSourceAddresses();
            this.combinedOrderSourceAddressesPoints = orderForStateResponse.getCombinedOrderSourceAddressesPoints();
            this.routeToDestAddress = orderForStateResponse.getRouteToDestAddress();
            this.combinedOrderDestAddressesPoints = orderForStateResponse.getCombinedOrderDestAddressesPoints();
            this.fiscalOperations = orderForStateResponse.getFiscalOperations();
            this.durationMinutes = orderForStateResponse.getDurationMinutes();
        }
    }

    public boolean isUsePenalty() {
        return this.usePenalty;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public List<Integer> getRefusedList() {
        return refusedCrews;
    }

    /**
     * Clears and refills the existing list instead of keeping the caller's list, so later changes
     * to the argument do not reach this order. A null or empty argument leaves the list empty.
     */
    public void setRefusedList(List<Integer> list) {
        if (refusedCrews == null) {
            refusedCrews = new ArrayList<>();
        } else {
            refusedCrews.clear();
        }

        if (list != null && !list.isEmpty()) {
            refusedCrews.addAll(list);
        }
    }

    /**
     * Adds a crew id only once; a null crew or a repeat refusal of the same crew changes nothing.
     */
    public void saveRefusedCrew(@Nullable CrewInfo refusedCrew) {
        if (refusedCrew != null && !refusedCrews.contains(refusedCrew.getId()))
            refusedCrews.add(refusedCrew.getId());
    }

    /**
     * Matches by crew id, so a different CrewInfo instance carrying the same id counts as refused.
     */
    public boolean isCrewRefused(@Nullable CrewInfo suggestedCrew) {
        return suggestedCrew != null && refusedCrews.contains(suggestedCrew.getId());
    }

    public Location getCorrectedLocation() {
        return correctedLocation;
    }

    public void setCorrectedLocation(Location correctedLocation) {
        this.correctedLocation = correctedLocation;
    }

    public Location getSpecifiedLocation() {
        return specifiedLocation;
    }

    public void setSpecifiedLocation(Location specifiedLocation) {
        this.specifiedLocation = specifiedLocation;
    }

    @Override
    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    @Override
    public String getFlightNumber() {
        return flightNumber;
    }

    @Override
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    @Override
    public boolean isPrior() {
        return isPrior;
    }

    /**
     * Only prior orders can turn current. The source time is shifted with subtractOffsetHours,
     * moved back by priorToCurrentBeforeMinutes and compared with the device clock. Example:
     * source 14:00 with a 30-minute lead gives 13:30, so the result is true from 13:30 on. A null
     * or unparseable time gives false.
     */
    public boolean isPriorOrderConvertedToCurrent() {
        if (!isPrior)
            return false;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            if (getSourceTime() != null) {
                Date sourceDate = DepartureTimeManager.getInstance().subtractOffsetHours(format.parse(getSourceTime()));
                Calendar convertTime = Calendar.getInstance();
                convertTime.setTime(sourceDate);
                // Multiplying by -1 makes Calendar.add move the time backwards by the lead.
                convertTime.add(Calendar.MINUTE, priorToCurrentBeforeMinutes * -1);
                return Calendar.getInstance().after(convertTime);
            }
        } catch (ParseException e) {
            AppLogger.getInstance().logException(e);
        }
        return false;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public boolean isTaxophoneOrder() {
        return isTaxophoneOrder;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public long getTripTime() {
        return tripTime;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String getState() {
        return state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public int getAddressesCount() {
        return addresses.size();
    }

    @Override
    public int getCrewGroupId() {
        return crewGroup;
    }

    /**
     * In state new the crew is hidden unless needToShowCrewOnNewState approves. In that state the
     * same field is what getSuggestedCrew returns; every other state returns the field unchanged.
     */
    @Nullable
    @Override
    public CrewInfo getAssignedCrew() {
        // Uses equalsIgnoreCase, while the state predicates further down use case-sensitive
        // equals.
        if (state != null && state.equalsIgnoreCase(ORDER_STATE_NEW)) {
            if (needToShowCrewOnNewState()) {
                return assignedCrew;
            } else {
                return null;
            }
        } else {
            return assignedCrew;
        }
    }

    public void setAssignedCrew(CrewInfo assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    @Nullable
    public ClientInfo getClientFromOrder() {
        if (clientId > 0)
            return ClientInfoRepository.getInstance().findClientById(clientId);
        return null;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Tests the raw field, so it can be true while getAssignedCrew returns null for a new order.
     */
    @Override
    public boolean isCrewAssigned() {
        return assignedCrew != null;
    }

    /**
     * Raw crew field with no state filtering, unlike getAssignedCrew and getSuggestedCrew.
     */
    public CrewInfo getCrew() {
        return assignedCrew;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public boolean isCanChat() {
        return canChat;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    @Nullable
    public String getPhoneToDial() {
        return phoneToDial;
    }

    public boolean isStateCalcCompleted() {
        return ORDER_STATE_CALC_COMPLETED.equals(state);
    }

    /**
     * Cancellation is represented by the aborted state value.
     */
    public boolean isStateCancelled() {
        return ORDER_STATE_ABORTED.equals(state);
    }

    public boolean isStatePayTypeDefined() {
        return ORDER_STATE_PAY_TYPE_DEFINED.equals(state);
    }

    public boolean isStateFinished() {
        return ORDER_STATE_FINISHED.equals(state);
    }

    public boolean isCardPayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean isGooglePayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isSberPayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    @Nullable
    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    @Nullable
    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public OrderCancelReason getOrderCancelReason() {
        return orderCancelReason;
    }

    public void setOrderCancelReason(OrderCancelReason orderCancelReason) {
        this.orderCancelReason = orderCancelReason;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getCustomer() {
        return customer;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isPrize() {
        return isPrize;
    }

    /**
     * The family checks treat a missing ownership as neither member nor owner, while isNormalOrder
     * treats it as a normal order.
     */
    public boolean isFamilyMemberOrder() {
        if (this.orderOwnership == null)
            return false;

        return this.orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isFamilyOwnerOrder() {
        if (this.orderOwnership == null)
            return false;

        return this.orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isNormalOrder() {
        if (this.orderOwnership == null)
            return true;

        return this.orderOwnership == OrderForStateResponse.Ownership.NORMAL;
    }

    @Nullable
    public String getPassenger() {
        return passenger;
    }

    /**
     * True only when neither an employee id nor an employee name came with the order; either one
     * being set makes this false.
     */
    public boolean isOrderOwner() {
        return employeeId == EMPLOYEE_NOT_EXISTS && employeeName == null;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public boolean isAuction() {
        return auction;
    }

    @Nullable
    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    /**
     * An auction order counts as a live auction only while its state is still new.
     */
    public boolean isInAuctionMode() {
        return isAuction() && getState() != null && getState().equals(ORDER_STATE_NEW);
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        this.track = track;
    }

    /**
     * Despite its name, this setter writes the state field. It is the only place outside the
     * constructors that changes state.
     */
    public void setStage(String state) {
        this.state = state;
    }

    public boolean isAddressesChanged() {
        return addressesChanged;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    public boolean isReleasePointChanged() {
        return releasePointChanged;
    }

    public void setReleasePointChanged(boolean releasePointChanged) {
        this.releasePointChanged = releasePointChanged;
    }

    public boolean isNeedToGetOrderTrack() {
        return needToGetOrderTrack;
    }

    public void setNeedToGetOrderTrack(boolean needToGetOrderTrack) {
        this.needToGetOrderTrack = needToGetOrderTrack;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    /**
     * Parses the compact waiting start and shifts it with subtractOffsetHours; returns null when
     * no waiting start is known.
     */
    public Date getWaitingStartTimeInDateFormat() {
        if (waitingStartTime != null) {
            Date date = DateUtils2.parseCompactDateSafe(waitingStartTime);
            return DepartureTimeManager.getInstance().subtractOffsetHours(date);
        }
        return null;
    }

    /**
     * Only the settlement and finished states count; aborted is not treated as an ended order
     * here.
     */
    public boolean isOrderEnds() {
        return ORDER_STATE_CALC_COMPLETED.equals(state) || ORDER_STATE_PAY_TYPE_DEFINED.equals(state) || ORDER_STATE_FINISHED.equals(state);
    }

    /**
     * Only current orders in state new count; a prior order in state new is not treated as
     * auto-searching.
     */
    public boolean isAutoSearchState() {
        return state != null && state.equals(ORDER_STATE_NEW) && !isPrior;
    }

    public boolean isClientInside() {
        return state != null && state.equals(ORDER_STATE_CLIENT_INSIDE);
    }

    /**
     * Also true when the order is already part of a combined order, not only when the combine flag
     * is set; isPartOfCombined reads that flag alone.
     */
    public boolean isCanBeCombined() {
        return canBeCombined || partOfCombined;
    }

    public void setCanBeCombined(boolean canBeCombined) {
        this.canBeCombined = canBeCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public void setPartOfCombined(boolean partOfCombined) {
        this.partOfCombined = partOfCombined;
    }

    // маршрут к адресам подачи объединённого заказа, за которым следует маршрут к адресу подачи
    public MapGeoPosition[] getRouteToCombinedComboTrack() {
        // A null or empty part is replaced by an empty array before concatenating, so the result
        // may hold only one of the two routes. Both getters already drop null points and points
        // without coordinates.
        return (MapGeoPosition[]) ArrayUtils.concatArrays(!ArrayUtils.isArrayEmpty(getRouteToCombinedOrderSourceAddresses())
                        ? getRouteToCombinedOrderSourceAddresses() : new MapGeoPosition[0],
                !ArrayUtils.isArrayEmpty(getRouteToSourceAddress()) ? getRouteToSourceAddress() : new MapGeoPosition[0]);
    }

    /**
     * Builds a new filtered array on each call, keeping non-null points that have coordinates.
     * Example: three stored points with one lacking coordinates give a two-element array. A null
     * or empty stored list returns null, while a list whose points are all filtered out returns an
     * empty array.
     */
    public MapGeoPosition[] getRouteToCombinedOrderSourceAddresses() {
        if (!ArrayUtils.isListEmpty(routeToCombinedOrderSourceAddresses)) {
            List<MapGeoPosition> mapGeoPositions = new ArrayList<>();
            for (MapGeoPosition mapGeoPosition : routeToCombinedOrderSourceAddresses) {
                if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                    mapGeoPositions.add(mapGeoPosition);
                }
            }
            return mapGeoPositions.toArray(new MapGeoPosition[mapGeoPositions.size()]);
        } else {
            return null;
        }
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    /**
     * Same filtering and null rules as getRouteToCombinedOrderSourceAddresses, applied to the
     * route to the destination.
     */
    public MapGeoPosition[] getRouteToDestAddress() {
        if (!ArrayUtils.isListEmpty(routeToDestAddress)) {
            List<MapGeoPosition> mapGeoPositions = new ArrayList<>();
            for (MapGeoPosition mapGeoPosition : routeToDestAddress) {
                if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                    mapGeoPositions.add(mapGeoPosition);
                }
            }
            return mapGeoPositions.toArray(new MapGeoPosition[mapGeoPositions.size()]);
        } else {
            return null;
        }
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public void setReleasePoint(MapGeoPosition releasePoint) {
        this.releasePoint = releasePoint;
    }

    public void setRouteToReleasePoint(List<MapGeoPosition> routeToReleasePoint) {
        this.routeToReleasePoint = routeToReleasePoint;
    }

    public void setRouteToSourceAddress(List<MapGeoPosition> routeToSourceAddress) {
        this.routeToSourceAddress = routeToSourceAddress;
    }

    /**
     * Returns the route only while the order is in_queue, or when the caller forces it with
     * needToShowRoute. Otherwise, or when no route was set, it returns null. Points are filtered
     * like the other routes.
     */
    @Nullable
    public MapGeoPosition[] getRouteToReleasePoint(boolean needToShowRoute) {
        if (routeToReleasePoint != null && ((state != null && state.equals(ORDER_STATE_CREW_IN_QUEUE)) || needToShowRoute)) {
            List<MapGeoPosition> mapGeoPositions = new ArrayList<>();
            for (MapGeoPosition mapGeoPosition : routeToReleasePoint) {
                if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                    mapGeoPositions.add(mapGeoPosition);
                }
            }
            return mapGeoPositions.toArray(new MapGeoPosition[mapGeoPositions.size()]);
        } else {
            return null;
        }
    }

    /**
     * Unlike the two routes above, this tests only for null, so an empty stored list yields an
     * empty array rather than null.
     */
    @Nullable
    public MapGeoPosition[] getRouteToSourceAddress() {
        if(routeToSourceAddress != null) {
            List<MapGeoPosition> mapGeoPositions = new ArrayList<>();
            for(MapGeoPosition mapGeoPosition : routeToSourceAddress) {
                if(mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                    mapGeoPositions.add(mapGeoPosition);
                }
            }
            return mapGeoPositions.toArray(new MapGeoPosition[mapGeoPositions.size()]);
        } else {
            return null;
        }
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Measures the time until arrival against the current time shifted by addOffsetHours. Over a
     * minute shows whole minutes by integer division: 150000 ms left gives 150000 / 60000 = 2. A
     * minute or less, including a time already past, shows the arrive-now text. Returns null when
     * no arrival time is stored.
     */
    @Override
    public String getTimeLeftBeforeArrival() {
        if (!TextUtils.isEmpty(timeThatDriverSetAsArrival)) {
            Date dateOfArrival = DateUtils2.parseCompactDateSafe(this.timeThatDriverSetAsArrival);
            // текущее время берём с учётом смещения часов
            long timeLeft = dateOfArrival.getTime() - DepartureTimeManager.getInstance().addOffsetHours(new Date()).getTime();
            if (timeLeft > 60000) {
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, timeLeft / 60000);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        } else {
            return null;
        }
    }

    /**
     * True when under 60000 ms remain, including a negative difference once the arrival time has
     * passed.
     */
    public boolean isTimeLeftBeforeArrivalLessThenMinute() {
        Date dateOfArrival = DateUtils2.parseCompactDateSafe(this.timeThatDriverSetAsArrival);
        // текущее время берём с учётом смещения часов
        long timeLeft = dateOfArrival.getTime() - DepartureTimeManager.getInstance().addOffsetHours(new Date()).getTime();
        return timeLeft < 60000;
    }

    /**
     * Same countdown and formatting as getTimeLeftBeforeArrival, but measured to sourceTime
     * instead of the driver's arrival time.
     */
    public String getTimeLeftBeforeArrivalInQueue() {
        if (!TextUtils.isEmpty(sourceTime)) {
            Date dateOfArrival = DateUtils2.parseCompactDateSafe(this.sourceTime);
            // текущее время берём с учётом смещения часов
            long timeLeft = dateOfArrival.getTime() - DepartureTimeManager.getInstance().addOffsetHours(new Date()).getTime();
            if (timeLeft > 60000) {
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, timeLeft / 60000);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        } else {
            return null;
        }
    }

    /**
     * Null entries are skipped and so do not count against recognition. A null or empty list is
     * reported as not recognized.
     */
    public boolean isAllAddressesRecognized() {
        if (addresses == null || addresses.isEmpty())
            return false;

        for (AddressAfterCreating address : addresses) {
            if (address != null && !address.withCoordinates())
                return false;
        }

        return true;
    }

    /**
     * Returns null when there are no addresses at all, but an empty list when every address is
     * empty. Kept entries are new instances built through AddressAfterCreating's constructor, not
     * the stored objects.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (addresses == null || addresses.isEmpty())
            return null;

        List<AddressAfterCreating> result = new ArrayList<>();

        for (AddressAfterCreating address : addresses) {
            if (address != null && address.isNotEmptyAddress()) {
                result.add(new AddressAfterCreating(address));
            }
        }

        return result;
    }

    /**
     * Stops are the addresses strictly between pickup and destination: with four addresses the
     * loop takes indexes 1 and 2, and with two or fewer the result is empty.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        List<AddressAfterCreating> stopsAddress = new ArrayList<>();

        if (addresses != null && addresses.size() > 2) {
            int addressesSize = addresses.size();
            int stopsStart = DEPARTURE_ADDRESS_INDEX + 1;
            for (int i = stopsStart; i < addressesSize - 1; i++) {
                stopsAddress.add(addresses.get(i));
            }
        }

        return stopsAddress;
    }

    public String getTimeThatDriverSetAsArrival() {
        return timeThatDriverSetAsArrival;
    }

    @Override
    public OrderType getType() {
        return Order.OrderType.CREATED;
    }

    /**
     * Parses sourceTime and shifts it with subtractOffsetHours. It then formats the date and the
     * time separately and joins them with DATE_TIME_DIVIDER. An unparseable time gives null.
     */
    @Override
    public String getSourceTimeInPrettyFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = null;
        try {
            date = DepartureTimeManager.getInstance().subtractOffsetHours(format.parse(sourceTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        // android.text.format.DateFormat follows the user's locale and 12/24-hour setting for both
        // parts.
        String prettyTime = DateFormat.getDateFormat(TaxophoneApplication.instance()).format(date) + DATE_TIME_DIVIDER
                + DateFormat.getTimeFormat(TaxophoneApplication.instance()).format(date);
        return prettyTime;
    }

    /**
     * Returns the crew field only in state new, the reverse of getAssignedCrew's default hiding.
     */
    public CrewInfo getSuggestedCrew() {
        if (state != null && state.equalsIgnoreCase(ORDER_STATE_NEW)) {
            return assignedCrew;
        } else {
            return null;
        }
    }

    /**
     * Maps the state to display text. calc_completed and pay_type_defined share one text,
     * crew_assigned reuses the arrive-now text, and a state without a case, such as
     * moving_to_source_address or waiting_hold, falls back to the text for new.
     */
    @Override
    public String getStateDesc() {
        switch (state) {
            case ORDER_STATE_NEW:
                return TaxophoneApplication.instance().getString(R.string.order_state_new_desc);
            case ORDER_STATE_CREW_IN_QUEUE:
                return TaxophoneApplication.instance().getString(R.string.order_in_queue);
            case ORDER_STATE_CREW_ASSIGNED:
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            case ORDER_STATE_CREW_AT_PLACE:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case ORDER_STATE_CLIENT_INSIDE:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_on_the_way);
            case ORDER_STATE_PAY_TYPE_DEFINED:
            case ORDER_STATE_CALC_COMPLETED:
                return TaxophoneApplication.instance().getString(R.string.order_state_pay_type_defined_desc);
            case ORDER_STATE_DRIVER_REFUSED:
                return TaxophoneApplication.instance().getString(R.string.order_state_driver_refused_desc);
            case ORDER_STATE_WAITING_CONFIRM:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_checking_availability);
            case ORDER_STATE_FINISHED:
                return TaxophoneApplication.instance().getString(R.string.order_state_finished_desc);
            case ORDER_STATE_ABORTED:
                return TaxophoneApplication.instance().getString(R.string.finish_order_cancelled_warning_msg);
            default:
                return TaxophoneApplication.instance().getString(R.string.order_state_new_desc);
        }
    }

    /*
    Экипаж показывается у нового предварительного заказа, если он назначен и версия API не ниже 1.12. */
    public boolean needToShowCrewOnNewState() {
        // The API version comes from the session singleton and is checked before anything else, so
        // an older server version always hides the crew.
        SessionDataLoader sessionDataLoader = SessionDataLoader.getInstance();
        ApiVersion apiVersion = sessionDataLoader.getApiVersion();

        if (apiVersion.lessThen(new ApiVersion(1, 12))) return false;

        // A missing or empty state hides the crew.
        if (state == null || state.isEmpty()) return false;

        // Unfolded, this is true only when the state equals new ignoring case, a crew is set and
        // the order is prior.
        return !(!state.equalsIgnoreCase(ORDER_STATE_NEW) || assignedCrew == null || !isPrior);

    }
}
