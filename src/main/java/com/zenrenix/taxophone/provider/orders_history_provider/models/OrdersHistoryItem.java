/*
 * Holds one past order as Gson reads it from JSON, plus details attached later, and derives
 * display values from both. The address helpers split the address list into departure,
 * intermediate stops and arrival, while the ownership and payment checks read the order's enums.
 * The getters that read details return null or false until setHistoryItemDetails has supplied an
 * OrderDetails, and getCrewGroup and getRequirementsList also need setDetailsLoaded(true) first.
 * getRequirementsList walks the default requirements from RequirementsRepository and drops the
 * tips requirement found by getTipsRequirement. It matches each default to the order's state with
 * getTheSameRequirementForState and emits "name - value" lines where the order differs. The two
 * static DecimalFormat instances are shared by every instance.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import crewtypes.CrewTypeManager;
import app.departure.DepartureTimeManager;
import app.orders.OrdersHistoryManager;
import requirements.RequirementsRepository;
import app.util3.ArrayUtils;
import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.StringUtils;

/**
 * Two items are equal when their order ids match, whatever else differs. Because the class is
 * Serializable, the objects held in its fields must be serializable too for Java serialization to
 * succeed.
 */
@Keep
public class OrdersHistoryItem implements Serializable {

    /**
     * Shared by every instance and used for whole-number requirement values, which are cast to int
     * or long before formatting.
     */
    private static final DecimalFormat INTEGERS_FORMAT = NumberFormatUtils.createIntegerFormat();
    /**
     * Used for fractional NUM and NUM_LIST values. The NUM decimal branch sets its minimum
     * fraction digits on this shared instance before using it.
     */
    private static final DecimalFormat DECIMAL_FORMAT = NumberFormatUtils.createDistanceFormat();

    @SerializedName("order_id")
    private long orderId;
    /**
     * Compared case-insensitively with "aborted" and "finished" by isAborted and isFinished. Null
     * or any other value makes both checks false.
     */
    @SerializedName("state")
    private String state;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("sum")
    private double totalSum;
    /**
     * The *_iso8601 times and the plain create, source and finish times are kept as the raw JSON
     * strings, and nothing in this class parses them.
     */
    @SerializedName("at_place_time_iso8601")
    private String atPlaceTime;
    @SerializedName("moving_to_source_address_time_iso8601")
    private String movingSourceAddressTime;
    @SerializedName("client_inside_time_iso8601")
    private String clientInsideTime;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("employee_id")
    private int employeeId;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("finish_time")
    private String finishTime;
    /**
     * Null when absent from JSON. isNormalOrder then treats the order as normal, and the two
     * family checks treat it as neither owner nor member.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership orderOwnership;
    /**
     * Wraps the pay system. The is*PayUsed checks return false when this object or its pay system
     * is missing.
     */
    @SerializedName("auto_payment")
    private AutoPayment autoPayment;
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;
    @SerializedName("is_prize")
    private boolean isPrize;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;

    /**
     * Set through setHistoryItemDetails after the item exists. It supplies the crew and driver
     * ids, crew group id, requirements, fiscal operations, feedback, client name and payment
     * options that the getters below read.
     */
    private OrderDetails historyItemDetails;
    /**
     * Gates getCrewGroup and getRequirementsList, which dereference historyItemDetails once this
     * flag is true. Set the details before setting the flag.
     */
    private boolean detailsLoaded;
    /**
     * Track points attached through setOrderTrack, null until then.
     */
    private ArrayList<MapGeoPosition> orderTrack;

    /**
     * Fills only the id, addresses, times and sum, and every other field keeps its default. For
     * such an item isAborted and isFinished are false and isNormalOrder is true.
     */
    public OrdersHistoryItem(long orderId,
                             List<AddressAfterCreating> addresses,
                             String sourceTime,
                             String finishTime,
                             double totalSum) {
        this.orderId = orderId;
        this.addresses = addresses;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    /**
     * Returns the first non-null state whose isTheSameRequirement accepts the requirement. It
     * returns null when the list is null or empty, when the requirement is null, or when nothing
     * matches. For states [null, A, B] where both A and B match, A is returned.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> requirementStates,
                                                                 Requirement requirement) {
        if (requirementStates != null && !requirementStates.isEmpty()) {

            if (requirement == null) {
                return null;
            }

            for (RequirementState requirementState : requirementStates) {
                if (requirementState != null) {
                    if (requirementState.isTheSameRequirement(requirement)) {
                        return requirementState;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrdersHistoryItem item = (OrdersHistoryItem) o;
        // Identity is the order id alone, so two items for the same order compare equal even when
        // only one of them has details loaded.
        return orderId == item.orderId;
    }

    public List<AddressAfterCreating> getAddresses() {
        return this.addresses;
    }

    public long getOrderId() {
        return this.orderId;
    }

    public String getState() {
        return this.state;
    }

    public String getSourceTime() {
        return this.sourceTime;
    }

    public double getTotalSum() {
        return this.totalSum;
    }

    public String getMovingSourceAddressTime() {
        return this.movingSourceAddressTime;
    }

    /**
     * The last address is the destination. With a single address, departure and arrival are the
     * same object.
     */
    public AddressAfterCreating getArrivalAddress() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }

        return this.addresses.get(this.addresses.size() - 1);
    }

    public AddressAfterCreating getDepartureAddress() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }

        return this.addresses.get(0);
    }

    /**
     * Every address strictly between the first and the last counts as a stop. For [A, B, C, D] the
     * result is [B, C]; for two or fewer addresses it is an empty list, never null.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        List<AddressAfterCreating> stops = new ArrayList<>();

        if (this.addresses != null && this.addresses.size() > 2) {
            for (int i = 1; i < this.addresses.size() - 1; i++) {
                stops.add(this.addresses.get(i));
            }
        }

        return stops;
    }

    public CrewInfo getAssignedCrew() {
        if (this.historyItemDetails == null) {
            return null;
        }

        // Looks the crew up in OrdersHistoryManager by the crew and driver ids from the details,
        // so the result depends on what that manager currently holds.
        return OrdersHistoryManager.getInstance().findCrew(this.historyItemDetails.getCrewId(), historyItemDetails.getDriverId());
    }

    public boolean isAborted() {
        // The comparison ignores case, so "Aborted" and "ABORTED" also count.
        return this.state != null && this.state.equalsIgnoreCase("aborted");
    }

    public boolean isFinished() {
        return this.state != null && this.state.equalsIgnoreCase("finished");
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getClientInsideTime() {
        return this.clientInsideTime;
    }

    public int getEmployeeId() {
        return this.employeeId;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        if (this.historyItemDetails == null) {
            return null;
        }
        return this.historyItemDetails.getPaymentOptions();
    }

    public boolean isFamilyOwnerOrder() {
        if (this.orderOwnership == null) {
            return false;
        } else {
            return this.orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
        }
    }

    public boolean isFamilyMemberOrder() {
        if (this.orderOwnership == null) {
            return false;
        } else {
            return this.orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
        }
    }

    /**
     * Unlike the two family checks, a missing ownership yields true here, so an order without an
     * ownership field is treated as a normal order.
     */
    public boolean isNormalOrder() {
        if (this.orderOwnership == null) {
            return true;
        } else {
            return this.orderOwnership == OrderForStateResponse.Ownership.NORMAL;
        }
    }

    public boolean isGooglePayUsed() {
        // Each pay check reads the pay system through AutoPayment.getPaySystem and compares it
        // with one PaySystem constant. The null guards make a missing autoPayment or pay system
        // return false instead of reaching the accessor.
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.GOOGLE_PAY;
    }

    public boolean isApplePayUsed() {
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.APPLE_PAY;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.CARD;
    }

    public boolean isSberPayUsed() {
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.SBER_PAY;
    }

    public boolean isQrPayUsed() {
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.QR;
    }

    public boolean isSbpPayUsed() {
        return autoPayment != null && AutoPayment.getPaySystem(autoPayment) != null && AutoPayment.getPaySystem(autoPayment) == PaySystem.SBP_PAY;
    }

    public OrderDetails getHistoryItemDetails() {
        return this.historyItemDetails;
    }

    public void setHistoryItemDetails(OrderDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public boolean isDetailsLoaded() {
        return this.detailsLoaded;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public String getEmployeeName() {
        return this.employeeName;
    }

    public String getClientName() {
        // Taken from the loaded details, not from this item's client_name field, so it is null
        // until details are set.
        return this.historyItemDetails == null ? null : this.historyItemDetails.getClientName();
    }

    /**
     * Returns null before details are loaded. Afterwards it falls back to a new FakeCrewType when
     * the crew group id is 0, when the crew type list is unavailable, or when no type has that id.
     */
    public CrewType getCrewGroup() {
        if (detailsLoaded) {
            if (historyItemDetails.getCrewGroupId() == 0) {
                return new FakeCrewType();
            }

            ListCrewTypes crewTypes = CrewTypeManager.getInstance().getListCrewTypes();
            if (crewTypes == null) {
                return new FakeCrewType();
            }

            List<CrewType> crewTypeList = crewTypes.getCrewTypes();
            if (crewTypeList != null && !crewTypeList.isEmpty()) {
                for (CrewType type : crewTypeList) {
                    if (type.getCrewTypeId() == historyItemDetails.getCrewGroupId()) {
                        return type;
                    }
                }
            }

            return new FakeCrewType();
        } else {
            return null;
        }
    }

    public Feedback getFeedback() {
        return this.historyItemDetails == null ? null : this.historyItemDetails.getFeedback();
    }

    public String getFinishTime() {
        return this.finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getFinishTimeIso() {
        return this.finishTimeIso;
    }

    public boolean isFiscalOperationsExists() {
        // The three fiscal checks split by count. Without details, or when ArrayUtils reports the
        // list empty, all are false; one operation makes the single check true, and two or more
        // make the multiple check true.
        return historyItemDetails != null && !ArrayUtils.isListEmpty(historyItemDetails.getFiscalOperations());
    }

    public boolean isOnlySingleFiscalOperationExists() {
        return historyItemDetails != null && !ArrayUtils.isListEmpty(historyItemDetails.getFiscalOperations()) && historyItemDetails.getFiscalOperations().size() == 1;
    }

    public boolean isMultipleFiscalOperationExists() {
        return historyItemDetails != null && !ArrayUtils.isListEmpty(historyItemDetails.getFiscalOperations()) && historyItemDetails.getFiscalOperations().size() > 1;
    }

    public List<RequirementState> getRequirements() {
        return this.historyItemDetails == null ? null : this.historyItemDetails.getRequirements();
    }

    public List<String> getRequirementsList() {
        // Перед отображением доп требований необходимо удалить доплату водителю, если она присутствует
        // в требованиях

        if (!detailsLoaded) {
            return null;
        }

        // Returns null, not an empty list, when the order has no requirement states, so callers
        // see null for this case and for the two early exits below.
        if (this.historyItemDetails.getRequirements() == null || this.historyItemDetails.getRequirements().isEmpty()) {
            return null;
        }

        // Filtering is by id: a state whose getId equals the tips requirement's id is left out.
        // Null states are dropped only in the filtering branch; without a tips requirement the
        // list is copied as is.
        Requirement tipsRequirement = getTipsRequirement();
        List<RequirementState> requirementStateList = new ArrayList<>();

        if (tipsRequirement != null) {
            for (RequirementState requirementState : this.historyItemDetails.getRequirements()) {
                if (requirementState != null) {
                    if (requirementState.getId() != tipsRequirement.getRequirementId()) {
                        requirementStateList.add(requirementState);
                    }
                }
            }
        } else {
            requirementStateList.addAll(this.historyItemDetails.getRequirements());
        }

        // The output follows the default requirements list. Only requirements defined there are
        // examined, so an order state with no matching default never appears, and lines come out
        // in the defaults' order.
        ListRequirements defaultCrewTypeListRequirements = RequirementsRepository.getInstance().getDefaultRequirements();

        if (defaultCrewTypeListRequirements == null) {
            return null;
        }

        List<Requirement> defaultCrewTypeRequirements = defaultCrewTypeListRequirements.getRequirements();

        if (defaultCrewTypeRequirements == null || defaultCrewTypeRequirements.isEmpty()) {
            return null;
        }

        List<String> resultRequirementsList = new ArrayList<>();

        // сравнение существующих требований с заказем
        for (Requirement requirement : defaultCrewTypeRequirements) {
            if (requirement != null) {
                // не хотим смотреть на требования с ускорением
                if (requirement.isAcceleration()) {
                    continue;
                }

                Requirement.Value requirementValue = requirement.getValue();

                // A requirement without a value or a value type cannot be compared, so it is
                // skipped.
                if (requirementValue == null || requirementValue.getValueType() == null) {
                    continue;
                }

                // Defaults with no matching state in the filtered list are skipped, which is also
                // how the tips requirement stays out of the result.
                RequirementState orderRequirementState = getTheSameRequirementForState(requirementStateList, requirement);

                if (orderRequirementState == null) {
                    continue;
                }

                // Each case decides whether the order value differs from the default and, if so,
                // adds a "name - value" line. A value type with no case adds nothing.
                switch (requirementValue.getValueType()) {
                    case BOOL:
                        // A null order boolean counts as false. Only requirements switched on in
                        // the order and off by default are listed, and then by name alone; an
                        // order value of false never adds a line.
                        boolean requirementOrderState = orderRequirementState.getBooleanValue() != null && orderRequirementState.getBooleanValue();
                        boolean requirementDefaultState = requirement.getValue().getBooleanValue();

                        if (requirementOrderState && requirementOrderState != requirementDefaultState) {
                            resultRequirementsList.add(requirement.getName());
                        }

                        break;
                    case DATE:
                    case DATE_TIME:
                        if (orderRequirementState.getNumberValue() != null) {
                            // The number value is read as seconds, shifted by the UTC offset from
                            // DepartureTimeManager and converted to milliseconds. For a value of
                            // 7200 and an offset of 3600 this gives 3,600,000 ms.
                            long valueInMilliseconds = (orderRequirementState.getNumberValue().longValue() - DepartureTimeManager.getInstance().getUtcOffsetSeconds()) * 1000L;
                            // A result of zero or below, such as a value equal to the offset, is
                            // treated as unset and not listed.
                            if (valueInMilliseconds > 0) {
                                Date dateValue = new Date(valueInMilliseconds);
                                String dateValueString;
                                // DATE shows the day only. DATE_TIME adds hours and minutes, plus
                                // seconds when the requirement asks for them.
                                if (requirement.getValue().getValueType() == Requirement.ValueType.DATE) {
                                    dateValueString = DepartureTimeManager.getInstance().formatDate(dateValue, "dd.MM.yyyy");
                                } else {
                                    dateValueString = DepartureTimeManager.getInstance().formatDate(dateValue, requirement.getValue().isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                                }
                                resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), dateValueString));
                            }
                        }
                        break;
                    case ENUM:
                        // The number value is an index into the requirement's option strings, and
                        // a missing value selects index 0.
                        double orderEnumRequirement = 0;
                        if (orderRequirementState.getNumberValue() != null) {
                            orderEnumRequirement = orderRequirementState.getNumberValue();
                        }

                        List<String> requirementEnumList = requirement.getValue().getTypeStrListValues();
                        // The bound check compares against the double. With three options, index 2
                        // passes and 3 is skipped; a fractional index such as 1.5 passes and the
                        // cast truncates it to 1.
                        if (requirementEnumList != null && requirementEnumList.size() > orderEnumRequirement) {
                            String currentEnumState = requirement.getValue().getStringValue();
                            String resultEnumState = requirementEnumList.get((int) orderEnumRequirement);
                            // The option is listed when it differs from the requirement's own
                            // string value, or when it is null. An empty or null option is shown
                            // as a dash.
                            if (resultEnumState == null || !resultEnumState.equals(currentEnumState)) {
                                resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(resultEnumState) ? "—" : resultEnumState));
                            }
                        }

                        break;
                    case STR:
                        String requirementStrOrderState;
                        // A missing order string is treated as empty. With a default of "x" and no
                        // order value, the name is listed with a dash; with an empty default and
                        // no order value, nothing is listed.
                        if (orderRequirementState.getStringValue() != null) {
                            requirementStrOrderState = orderRequirementState.getStringValue();
                        } else {
                            requirementStrOrderState = "";
                        }
                        String requirementStrDefaultState = requirement.getValue().getStringValue();

                        if (requirementStrDefaultState == null || !requirementStrDefaultState.equals(requirementStrOrderState)) {
                            resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(requirementStrOrderState) ? "—" : requirementStrOrderState));
                        }
                        break;
                    case NUM:
                        // A missing number counts as 0 here as well.
                        double requirementNumOrderState = 0;
                        if (orderRequirementState.getNumberValue() != null) {
                            requirementNumOrderState = orderRequirementState.getNumberValue();
                        }

                        // decimal values are shown with their own scale
                        if (requirementValue.isDecimalValue()) {
                            // An exact double match with the decimal default means no change. Here
                            // continue moves straight to the next requirement, which has the same
                            // effect as break.
                            if (requirementValue.getDecimalValue() == requirementNumOrderState) {
                                continue;
                            }

                            String stringValue = String.valueOf(requirementNumOrderState);

                            if (!TextUtils.isEmpty(stringValue)) {
                                // проверка, что число с дробной частью (2.22 - true), с целой частью (2.0 - false)
                                if (NumberUtils.countDecimalPlaces((float) requirementNumOrderState) > 0) {
                                    // The scale is the number of decimal places counted for the
                                    // value as a float. It sets both the shared format's minimum
                                    // fraction digits and the NumberFormatter's scale.
                                    int scale = NumberUtils.countDecimalPlaces((float) requirementNumOrderState);
                                    DecimalFormat numberFormat = DECIMAL_FORMAT;
                                    numberFormat.setMinimumFractionDigits(scale);
                                    NumberFormatter numberFormatter = new NumberFormatter(numberFormat, scale);
                                    String formattedString = numberFormatter.formatKeepingScale(stringValue, requirementNumOrderState);

                                    // diff counts the characters after the format's decimal
                                    // separator. If the output has no separator, indexOf gives -1
                                    // and the whole string is counted.
                                    int diff = formattedString.substring(formattedString.indexOf(numberFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1).length();
                                    // There are three outcomes. Output ending in the separator
                                    // gets scale zeros appended; output with fewer than scale
                                    // fraction digits is padded, so scale 3 and "1.5" become
                                    // "1.500"; otherwise the value is formatted again and used
                                    // unchanged.
                                    if (formattedString.endsWith(NumberUtils.getDecimalSeparator())) {
                                        resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), formattedString + StringUtils.repeat("0", scale)));
                                    } else if (diff < scale) {
                                        // 2.2 -> 2.20
                                        resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), formattedString + StringUtils.repeat("0", scale - diff)));
                                    } else {
                                        // 2.22
                                        resultRequirementsList.add(
                                                String.format("%1$s - %2$s",
                                                        requirement.getName(),
                                                        numberFormatter.formatKeepingScale(stringValue, requirementNumOrderState)));
                                    }
                                } else {
                                    // 2.0 -> 2
                                    resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((int) requirementNumOrderState)));
                                }
                            }
                        } else {
                            // This comparison truncates the default to a long but keeps the order
                            // value as a double. A default of 3 matches an order of 3.0, while an
                            // order of 3.7 differs and is shown as 3 after the long cast.
                            if ((long) requirementValue.getDecimalValue() != requirementNumOrderState) {
                                resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) requirementNumOrderState)));
                            }
                        }
                        break;
                    case NUM_LIST:
                        double requirementNumListOrderState = 0;
                        if (orderRequirementState.getNumberValue() != null) {
                            requirementNumListOrderState = orderRequirementState.getNumberValue();
                        }

                        // Whether the default has a fractional part picks the formatting. For 3.0
                        // the default minus its int cast is 0, so the order value is shown as a
                        // long (2.7 shows as 2). For 2.5 that difference is 0.5, so the order
                        // value is formatted with DECIMAL_FORMAT at its own counted scale.
                        double requirementNumListDefaultState = requirement.getValue().getDecimalValue();

                        // A default value with no fractional part is compared exactly against the
                        // order value. A fractional default is also compared exactly,
                        // so a default of 2.5 matches an order value of 2.5 and differs from 2.0.
                        if (requirementNumListDefaultState - (int) requirementNumListDefaultState == 0) {
                            // have no fractions
                            if (requirement.getValue().getDecimalValue() != requirementNumListOrderState) {
                                resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) requirementNumListOrderState)));
                            }
                        } else {
                            // have fractions
                            if (requirement.getValue().getDecimalValue() != requirementNumListOrderState) {
                                String optionString = String.valueOf(requirementNumListOrderState);

                                if (!TextUtils.isEmpty(optionString)) {
                                    resultRequirementsList.add(String.format("%1$s - %2$s", requirement.getName(),
                                            new NumberFormatter(DECIMAL_FORMAT, NumberUtils.countDecimalPlaces((float) requirementNumListOrderState))
                                                    .formatKeepingScale(optionString, requirementNumListOrderState)));
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        }

        // The list may be empty when every default matches the order; null comes only from the
        // early exits above.
        return resultRequirementsList;
    }

    /**
     * Requires historyItemDetails to be set, since its crew group id is read without a check. The
     * crew type found by that id goes to RequirementsRepository, and getRequirementsList handles a
     * null result.
     */
    public Requirement getTipsRequirement() {
        int crewGroupId = this.historyItemDetails.getCrewGroupId();
        CrewType crewGroup = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
        return RequirementsRepository.getInstance().getRequirementForType(crewGroup);
    }

    public boolean isPartOfCombined() {
        return this.partOfCombined;
    }

    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    /**
     * Carries only the pay system, read from the pay_system key.
     */
    @Keep
    public static class AutoPayment implements Serializable {

        @SerializedName("pay_system")
        private PaySystem paySystem;

        /**
         * Takes the instance explicitly and does not check it for null, so callers test
         * autoPayment first, as the is*PayUsed methods do.
         */
        static PaySystem getPaySystem(AutoPayment autoPayment) {
            return autoPayment.paySystem;
        }
    }

    /**
     * Gson maps each constant from the JSON string in its SerializedName, so pay_system values are
     * matched by those strings and not by the constant names.
     */
    @Keep
    public enum PaySystem implements Serializable {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY,
        @SerializedName("qr")
        QR,
        @SerializedName("sber_pay")
        SBER_PAY,
        @SerializedName("sbp")
        SBP_PAY
    }
}
