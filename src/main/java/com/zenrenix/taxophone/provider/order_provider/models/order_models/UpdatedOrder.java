/*
 * Holds the editable form of an order that already exists: its id, an address list with the
 * departure at index 0 and destinations after it, crew group, callback phone, passenger, comment,
 * flight number, requirement states and departure time, with Gson annotations marking what gets
 * serialized. Destination methods take zero-based destination indexes and add one to skip the
 * departure slot. Requirement edits are kept as pending added and removed lists, and getUsedAttrs
 * merges them over the loaded states. The inner OrderChangeChecker compares these fields with
 * OrderController's active order to say what changed. Many methods read singletons
 * (OrderController, AuthProvider, RequirementsRepository, CrewTypeManager, DepartureTimeManager),
 * so they rely on those being available when called.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import androidx.annotation.Keep;

import app.departure.DepartureTimeManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import auth.AuthProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.order.OrderController;

import app.util3.DateUtils2;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

@Keep
@SuppressWarnings("unused")
public class UpdatedOrder {

    /**
     * Identifies the order being edited; the copy constructors leave it at 0 when handed a null
     * source.
     */
    @Expose
    @SerializedName("order_id")
    private long orderId;

    /**
     * Starts as true and is carried over by both copy constructors, so a copy keeps the source's
     * setting.
     */
    @Expose
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;

    /**
     * Boxed so null can mean no group chosen: getSelectedCrewType maps null to -1, getUsedCrewType
     * treats null or 0 as no group, and the change checker compares null as 0.
     */
    @Expose
    @SerializedName("crew_group")
    private Integer crewGroupId;

    /**
     * Index 0 is the departure and later indexes are destinations in order; slots can be null
     * after setDestinationAddressAtIndex pads the list or removeDestinationAddressAtIndex clears a
     * slot.
     */
    @Expose
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @Expose
    @SerializedName("phone_to_dial")
    private String phoneToDial;

    @Expose
    @SerializedName("passenger")
    private String passenger;

    @Expose
    @SerializedName("comment")
    private String comment;

    @Expose
    @SerializedName("flight_number")
    private String flightNumber;

    /**
     * Requirement values as loaded for the order; edits do not change this list but go to
     * attrsStatesAdded and attrsStatesRemoved until getUsedAttrs merges them.
     */
    @Expose
    @SerializedName("requirements")
    private List<RequirementState> requirementsStates;

    @Expose
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;

    /**
     * Parsed by both getDepartureTime methods, which use the current time instead when this is
     * null or empty.
     */
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;

    /**
     * Serialized as given; nothing in this class derives it from sourceTimeIso or the other way
     * round.
     */
    @Expose
    @SerializedName("source_time")
    private String sourceTime;

    @SuppressWarnings("unused")
    private TaxophoneTimeZone departureTimezone;

    @SuppressWarnings("unused")
    private boolean isPrior;
    @SuppressWarnings("unused")
    private boolean useCashless;
    @SuppressWarnings("unused")
    private boolean useBankCard;
    @SuppressWarnings("unused")
    private int selectedArrivalIndex;
    /**
     * Pending additions or value changes to requirements; addAddedTempAttr keeps an entry out of
     * attrsStatesRemoved when it is added here.
     */
    private List<RequirementState> attrsStatesAdded;
    /**
     * Pending removals; addRemovedTempAttr only accepts states already present in
     * requirementsStates.
     */
    private List<RequirementState> attrsStatesRemoved;
    private List<FinishOrderAnswer> finishOrderAnswers;
    private List<Requirement> finishOrderAnswersAttrs;
    private int currentRating;

    /**
     * Inner-class instance bound to this order, so every check reads this object's live fields
     * rather than a snapshot.
     */
    private final OrderChangeChecker comparator = new OrderChangeChecker();

    public UpdatedOrder(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Copies the address and requirement lists element by element, so editing those entries on the
     * copy leaves the source alone; the pending attribute lists and finish-order lists are shared
     * references, so adding to or clearing them affects both objects.
     */
    public UpdatedOrder(UpdatedOrder otherOrder) {
        if (otherOrder != null) {
            this.orderId = otherOrder.orderId;
            this.sourceTime = otherOrder.sourceTime;
            this.sourceTimeIso = otherOrder.sourceTimeIso;

            if (otherOrder.addresses != null) {
                this.addresses = new ArrayList<>();

                for (AddressAfterCreating a : otherOrder.addresses) {
                    this.addresses.add(new AddressAfterCreating(a));
                }
            }

            this.crewGroupId = otherOrder.crewGroupId;
            this.sourceTimeIsNow = otherOrder.sourceTimeIsNow;
            this.comment = otherOrder.comment;
            this.flightNumber = otherOrder.flightNumber;
            this.phoneToDial = otherOrder.phoneToDial;

            if (otherOrder.requirementsStates != null) {
                this.requirementsStates = new ArrayList<>();

                for (RequirementState requirementState : otherOrder.requirementsStates) {
                    this.requirementsStates.add(new RequirementState(requirementState));
                }
            }

            this.departureTimezone = otherOrder.departureTimezone;
            this.attrsStatesAdded = otherOrder.attrsStatesAdded;
            this.attrsStatesRemoved = otherOrder.attrsStatesRemoved;
            this.selectedArrivalIndex = otherOrder.selectedArrivalIndex;
            this.isPrior = otherOrder.isPrior;
            this.useBankCard = otherOrder.useBankCard;
            this.useCashless = otherOrder.useCashless;
            this.finishOrderAnswersAttrs = otherOrder.finishOrderAnswersAttrs;
            this.finishOrderAnswers = otherOrder.finishOrderAnswers;
            this.currentRating = otherOrder.currentRating;
            this.needCustomValidate = otherOrder.needCustomValidate;
            this.passenger = otherOrder.passenger;
        }
    }

    public enum ChangedField {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }

    /**
     * Light copy that keeps only id, validation flag and, unless withoutAddresses is true, the
     * same address list object, so address edits through either object show in both.
     */
    public UpdatedOrder(UpdatedOrder order, boolean withoutAddresses) {
        if (order != null) {
            this.orderId = order.orderId;
            this.needCustomValidate = order.needCustomValidate;
            if (!withoutAddresses) {
                this.addresses = order.addresses;
            }
        }
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public UpdatedOrder.OrderChangeChecker getComparator() {
        return comparator;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Rebuilds the address list from the created order, or from OrderController's uncreated order
     * when createdOrder is null; if both are absent the list ends up empty. Every non-null entry
     * is copied except the last, which is kept only when it holds an address, so a trailing blank
     * destination is dropped: [A, B, blank] becomes [A, B].
     */
    public void initAddresses(CreatedOrder createdOrder) {
        if (createdOrder != null) {
            addresses = new ArrayList<>(createdOrder.getAddresses());
        }

        List<AddressAfterCreating> filteredAddresses = new ArrayList<>();

        if (createdOrder != null) {
            List<AddressAfterCreating> addresses = createdOrder.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                int numberOfAddresses = addresses.size();

                for (int i = 0; i < numberOfAddresses; i++) {
                    AddressAfterCreating address = addresses.get(i);

                    if (address != null) {
                        AddressAfterCreating addressAfterCreating;

                        if (i < numberOfAddresses - 1) {
                            addressAfterCreating = new AddressAfterCreating(address);
                            filteredAddresses.add(addressAfterCreating);
                        } else {
                            if (address.isNotEmptyAddress()) {
                                addressAfterCreating = new AddressAfterCreating(address);
                                filteredAddresses.add(addressAfterCreating);
                            }
                        }
                    }
                }
            }
        } else {
            // AddressAfterCreating is built from the pre-creation address with the flag true, the
            // same form used by the other setters in this class.
            UncreatedOrder preOrder = OrderController.getInstance().getUncreatedOrder();

            if (preOrder != null) {
                List<AddressBeforeCreating> preAddresses = preOrder.getAddresses();
                int numberOfAddresses = preAddresses.size();

                for (int i = 0; i < numberOfAddresses; i++) {
                    AddressBeforeCreating address = preAddresses.get(i);

                    if (address != null) {
                        AddressAfterCreating addressAfterCreating;

                        if (i < numberOfAddresses - 1) {
                            addressAfterCreating = new AddressAfterCreating(address, true);
                            filteredAddresses.add(addressAfterCreating);
                        } else {
                            if (!address.isEmptyAddress()) {
                                addressAfterCreating = new AddressAfterCreating(address, true);
                                filteredAddresses.add(addressAfterCreating);
                            }
                        }
                    }
                }
            }
        }

        addresses = filteredAddresses;
    }

    /**
     * True only when there are at least two destinations, which with a departure means three or
     * more addresses.
     */
    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    /**
     * Returns 0 when the controller disallows a departure; otherwise size minus one, but never
     * below 1 for a non-empty list, so [departure] gives 1 and [departure, A, B] gives 2.
     */
    public int getDestinationAddressesCount() {
        if (!OrderController.getInstance().isDepartureAllowed()) {
            return 0;
        }

        if (addresses != null && !addresses.isEmpty()) {
            return Math.max(addresses.size() - 1, 1);
        }

        return 0;
    }

    /**
     * Returns the stored object itself when it holds an address, and null for a missing list, null
     * slot or empty address.
     */
    public AddressAfterCreating getDeparture() {
        if (addresses != null && !addresses.isEmpty()) {
            AddressAfterCreating depAddressAfterCreating = addresses.get(0);

            if ((depAddressAfterCreating != null) && depAddressAfterCreating.isNotEmptyAddress()) {
                return depAddressAfterCreating;
            }
        }

        return null;
    }

    /**
     * Same test as getDeparture, but wraps the departure in a new AddressBeforeCreating instead of
     * returning the list entry.
     */
    public AddressBeforeCreating getDepartureAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            AddressAfterCreating addressAfterCreating = addresses.get(0);

            if ((addressAfterCreating != null) && addressAfterCreating.isNotEmptyAddress()) {
                return new AddressBeforeCreating(addressAfterCreating);
            }
        }

        return null;
    }

    /**
     * Passes null straight through to saveDepartureAddress, unlike setDepAddress which ignores it.
     */
    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        saveDepartureAddress(departureAddress);
    }

    /**
     * Replaces slot 0 when the list has entries, or inserts it as the only element when the list
     * is empty, so destinations keep their positions.
     */
    private void saveDepartureAddress(AddressBeforeCreating departureAddress) {
        AddressAfterCreating departureAddressCreatedOrder = new AddressAfterCreating(departureAddress, true);

        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        if (addresses.size() == 0) {
            addresses.add(0, departureAddressCreatedOrder);
        } else {
            AddressAfterCreating addressAfterCreatingDep = addresses.get(0);
            addresses.set(0, departureAddressCreatedOrder);

            if (addressAfterCreatingDep != null) {
                AddressAfterCreating newAddressAfterCreatingDep = addresses.get(0);

                float[] result = new float[3];
                Location.distanceBetween(addressAfterCreatingDep.getLatitude(),
                        addressAfterCreatingDep.getLongitude(),
                        newAddressAfterCreatingDep.getLatitude(),
                        newAddressAfterCreatingDep.getLongitude(),
                        result);
            }
        }
    }

    public void setDepAddress(AddressBeforeCreating address) {
        if (address != null)
            saveDepartureAddress(address);
    }

    /**
     * Clears the existing list in place rather than replacing it, so a list previously returned by
     * getAddresses, or shared by the light copy constructor, is emptied too; null entries in the
     * input are skipped.
     */
    public void setOrderAddresses(List<AddressBeforeCreating> addresses) {
        if (this.addresses != null) {
            this.addresses.clear();
        } else {
            this.addresses = new ArrayList<>();
        }

        if (addresses != null && !addresses.isEmpty()) {
            for (AddressBeforeCreating address : addresses) {
                if (address != null) {
                    this.addresses.add(new AddressAfterCreating(address, true));
                }
            }
        }
    }

    /**
     * Needs at least two addresses so the departure is never returned as a destination; unlike
     * getDestinationAddressAtIndex it returns the last entry even if it is empty.
     */
    public AddressBeforeCreating getDestinationAddress() {
        if (addresses != null && addresses.size() > 1) {
            AddressAfterCreating lastAddress = addresses.get(addresses.size() - 1);

            if (lastAddress != null) {
                return new AddressBeforeCreating(lastAddress);
            }
        }

        return null;
    }

    /**
     * Destination index 0 maps to list index 1; out-of-range indexes, null slots and empty
     * addresses give null.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        index = index + 1;

        if (addresses != null && addresses.size() > 1 && index < addresses.size()) {
            AddressAfterCreating address = addresses.get(index);

            if (address != null && address.isNotEmptyAddress()) {
                return new AddressBeforeCreating(address);
            }
        }

        return null;
    }

    /**
     * After the shift past the departure, destination 1 removes list element 2 and later stops
     * move down one place; indexes at or beyond the list size do nothing.
     */
    public void removeDestinationAddressAtIndex(int index) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        index = index + 1;
        if ((index == 0) && (index == addresses.size() - 1)) {
            addresses.set(index, null);
        } else if (index < addresses.size()) {
            addresses.remove(index);
        }
    }

    /**
     * Shifts past the departure, appends when the index equals the list size, and otherwise pads
     * with nulls until the slot exists. With two addresses and destination index 3, internal index
     * 4 adds nulls at 2, 3 and 4, then sets 4, leaving 2 and 3 null.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating destinationAddress, int index) {
        index = index + 1;
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (index == addresses.size()) {
            addresses.add(new AddressAfterCreating(destinationAddress, true));
        } else {
            while (index >= addresses.size()) {
                addresses.add(null);
            }
            addresses.set(index, new AddressAfterCreating(destinationAddress, true));
        }

        // Emits true on the controller's departure request stream after every call, whether the
        // slot was appended, padded or replaced.
        OrderController.getInstance().getOrderRequestsDeparture().onNext(true);
    }

    /**
     * On an empty list the address becomes the departure; otherwise it fills a null or blank last
     * slot before appending, so repeated adds do not leave a trailing blank behind.
     */
    public void addDestinationAddress(AddressBeforeCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        if (addresses.isEmpty()) {
            addresses.add(new AddressAfterCreating(address, true));
            return;
        }

        AddressAfterCreating lastAddress = addresses.get(addresses.size() - 1);
        if (lastAddress == null || lastAddress.isEmptyAddress()) {
            addresses.set(addresses.size() - 1, new AddressAfterCreating(address, true));
        } else {
            addresses.add(new AddressAfterCreating(address, true));
        }
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    /**
     * A null argument, or one equal to the account's number from AuthProvider, stores the account
     * number; any other value is stored as given.
     */
    public void setPhoneToDial(String phoneToDial) {
        String phoneFromConfig = AuthProvider.getInstance().getPhoneNumber();

        if (phoneToDial == null || phoneFromConfig.equals(phoneToDial)) {
            this.phoneToDial = phoneFromConfig;
        } else {
            this.phoneToDial = phoneToDial;
        }
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * Locale.US keeps the fourteen digits (year first, down to seconds) in ASCII; the pattern is
     * formatted in the formatter's default time zone.
     */
    public String getDepartureTimeInStringFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date sourceTime;
        if (sourceTimeIso != null && !sourceTimeIso.isEmpty()) {
            sourceTime = DateUtils2.parseIsoDateTime(sourceTimeIso).getTime();
        } else {
            sourceTime = new Date();
        }

        return dateFormat.format(sourceTime);
    }

    /**
     * Same source as the string form: parsed sourceTimeIso, or the current time when it is missing
     * or empty.
     */
    public Date getDepartureTimeInDateFormat() {

        Date sourceTime;
        if (sourceTimeIso != null && !sourceTimeIso.isEmpty()) {
            sourceTime = DateUtils2.parseIsoDateTime(sourceTimeIso).getTime();
        } else {
            sourceTime = new Date();
        }

        return sourceTime;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public void setSourceTimeIso(String sourceTimeIso) {
        this.sourceTimeIso = sourceTimeIso;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * Gives -1 when no crew group is set, so callers get an int sentinel instead of null.
     */
    public int getSelectedCrewType() {
        return (crewGroupId != null) ? crewGroupId : -1;
    }

    public Boolean getSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public void setSourceTimeIsNow(Boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public List<RequirementState> getRequirementsStates() {
        return requirementsStates;
    }

    public void setRequirementsStates(List<RequirementState> requirementsStates) {
        this.requirementsStates = requirementsStates;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * Returns null, not an empty list, when there are no addresses; otherwise new copies of the
     * entries that are non-null and hold an address, in list order.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        List<AddressAfterCreating> nonEmptyAddresses = new ArrayList<>();

        for (AddressAfterCreating addressAfterCreating : addresses) {
            if (addressAfterCreating != null && addressAfterCreating.isNotEmptyAddress()) {
                nonEmptyAddresses.add(new AddressAfterCreating(addressAfterCreating));
            }
        }

        return nonEmptyAddresses;
    }

    /**
     * Always returns a list: empty for no addresses, otherwise every non-null entry converted,
     * blank ones included.
     */
    public List<AddressBeforeCreating> getUncreatedAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            return new ArrayList<>();
        }

        List<AddressBeforeCreating> uncreatedAddresses = new ArrayList<>();

        for (AddressAfterCreating addressAfterCreating : addresses) {
            if (addressAfterCreating != null) {
                uncreatedAddresses.add(new AddressBeforeCreating(addressAfterCreating));
            }
        }
        return uncreatedAddresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public void setPrior(boolean prior) {
        isPrior = prior;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public void setUseCashless(boolean useCashless) {
        this.useCashless = useCashless;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public void setSelectedArrivalIndex(int selectedArrivalIndex) {
        this.selectedArrivalIndex = selectedArrivalIndex;
    }

    public List<RequirementState> getAttrsAdded() {
        return attrsStatesAdded;
    }

    /**
     * New states are appended; one already present (by equals) has its boolean, string and number
     * values copied onto the first stored entry with the same id. In both cases it is then taken
     * off the removed list so a requirement is never pending as both added and removed.
     */
    public void addAddedTempAttr(RequirementState requirementState) {
        if (attrsStatesAdded == null) {
            attrsStatesAdded = new ArrayList<>();
        }
        if (requirementState != null) {
            if (!attrsStatesAdded.contains(requirementState)) {
                attrsStatesAdded.add(requirementState);
            } else if (attrsStatesAdded.contains(requirementState)) {
                for (RequirementState state : attrsStatesAdded) {
                    if (state != null && state.getId() == requirementState.getId()) {
                        state.setBooleanValue(requirementState.getBooleanValue());
                        state.setStringValue(requirementState.getStringValue());
                        state.setNumberValue(requirementState.getNumberValue());

                        break;
                    }
                }
            }

            if (attrsStatesRemoved != null) {
                attrsStatesRemoved.remove(requirementState);
            }
        }
    }

    /**
     * Only drops the pending addition; it does not mark the requirement as removed.
     */
    public void removeAddedTempAttr(RequirementState requirementState) {
        if (requirementState != null && attrsStatesAdded != null) {
            attrsStatesAdded.remove(requirementState);
        }
    }

    public List<RequirementState> getAttrsRemoved() {
        return attrsStatesRemoved;
    }

    /**
     * Ignores duplicates and requirements the order does not currently have, so removing something
     * never on the order is a no-op; an accepted removal also cancels a pending addition.
     */
    public void addRemovedTempAttr(RequirementState requirementState) {
        if (attrsStatesRemoved == null) {
            attrsStatesRemoved = new ArrayList<>();
        }

        if (requirementState != null && !attrsStatesRemoved.contains(requirementState)) {
            if (requirementsStates != null && requirementsStates.contains(requirementState)) {
                attrsStatesRemoved.add(requirementState);
                if (attrsStatesAdded != null) {
                    attrsStatesAdded.remove(requirementState);
                }
            }
        }
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public int getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(int currentRating) {
        this.currentRating = currentRating;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    /**
     * Clears the lists in place, which also empties them on any copy sharing them through the copy
     * constructor.
     */
    public void clearTempAttrs() {
        if (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) {
            attrsStatesAdded.clear();
        }
        if (attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty()) {
            attrsStatesRemoved.clear();
        }
    }

    /**
     * Does nothing without requirement states or a crew group. Otherwise it temporarily swaps the
     * repository's requirements for the used crew type to the valid set, writes this order's
     * values into matching requirements, marks states whose requirement is valid elsewhere but not
     * for this crew type as removed, then writes values into acceleration requirements too.
     */
    public void clearUnavailableAttrs() {

        if (requirementsStates == null || requirementsStates.isEmpty() || crewGroupId == null) {
            return;
        }

        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
        // Falls back to FakeCrewType when the group id is 0 or unknown, so the repository calls
        // below always get a crew type.
        CrewType uploadCrewType = getUsedCrewType();
        List<Requirement> validRequirements = requirementsRepository.getValidRequirements(uploadCrewType);

        // Backed up before clearing, because the next two calls replace the crew type's
        // requirements with the valid ones.
        List<Requirement> requirementsForTypeBackup = requirementsRepository.loadForCrewType(uploadCrewType);
        requirementsRepository.clearForCrewType(uploadCrewType);
        requirementsRepository.addRequirements(uploadCrewType, new ArrayList<>(validRequirements));

        List<Requirement> filteredRequirements = requirementsRepository.getRequirementsFor(uploadCrewType, false, false);

        if (filteredRequirements != null && !filteredRequirements.isEmpty()) {

            // The labelled loops let the ENUM, DATE and default cases skip to the next requirement
            // without setting a value when the state cannot be converted.
            allFilteredRequirementsLoop:
            for (Requirement allFilteredRequirement : filteredRequirements) {

                for (RequirementState requirementState : requirementsStates) {

                    if (allFilteredRequirement != null && requirementState != null) {

                        // Only the first matching state is applied: the break after the match
                        // stops scanning states for this requirement.
                        if (!allFilteredRequirement.isAcceleration() && requirementState.isTheSameRequirement(allFilteredRequirement)) {
                            Requirement.Value reqValue = allFilteredRequirement.getValue();

                            if (reqValue != null && reqValue.getValueType() != null) {
                                Object objectForInsert;

                                // Converts the stored state to the value type the requirement
                                // expects: booleans and numbers pass through, strings pass
                                // through, enums turn an index into a name, and dates become
                                // milliseconds.
                                switch (reqValue.getValueType()) {
                                    case BOOL:
                                        objectForInsert = requirementState.getBooleanValue();
                                        break;
                                    case NUM_LIST:
                                        objectForInsert = requirementState.getNumberValue();
                                        break;
                                    case NUM:
                                        objectForInsert = requirementState.getNumberValue();
                                        break;
                                    // The state's number is an index into the enum values; a null
                                    // number means index 0, and an index past the end skips the
                                    // requirement. With values [x, y], number 1 inserts y's name
                                    // and number 5 inserts nothing.
                                    case ENUM:
                                        List<Requirement.EnumValue> enumValuesList = reqValue.getTypeEnumValues();
                                        int indexOfValue;

                                        if (requirementState.getNumberValue() != null) {
                                            indexOfValue = requirementState.getNumberValue().intValue();
                                        } else {
                                            indexOfValue = 0;
                                        }

                                        if (indexOfValue < enumValuesList.size()) {
                                            objectForInsert = enumValuesList.get(indexOfValue).getName();
                                        } else {
                                            continue allFilteredRequirementsLoop;
                                        }
                                        break;
                                    case STR:
                                        objectForInsert = requirementState.getStringValue();
                                        break;
                                    case DATE:
                                    case DATE_TIME:
                                        if (requirementState.getNumberValue() != null) {
                                            // The state holds seconds including the departure UTC
                                            // offset; subtracting the offset and multiplying by
                                            // 1000 gives UTC milliseconds. For 7200 with an offset
                                            // of 3600 this gives 3600000.
                                            objectForInsert = (requirementState.getNumberValue().longValue() - DepartureTimeManager.getInstance().getUtcOffsetSeconds()) * 1000L;
                                        } else {
                                            continue allFilteredRequirementsLoop;
                                        }
                                        break;
                                    default:
                                        continue allFilteredRequirementsLoop;
                                }

                                reqValue.setCurrentValue(objectForInsert);
                            }

                            break;
                        }
                    }
                }
            }

            // States whose requirement exists among all valid non-acceleration requirements but
            // was filtered out for this crew type get queued as removed; this step runs only when
            // the filtered list is non-empty.
            List<Requirement> allRequirements = requirementsRepository.getValidRequirements(null);

            for (RequirementState requirementState : requirementsStates) {

                for (Requirement allRequirement : allRequirements) {

                    if (allRequirement != null && requirementState != null && !allRequirement.isAcceleration() && requirementState.isTheSameRequirement(allRequirement)
                                    && !filteredRequirements.contains(allRequirement)) {
                        addRemovedTempAttr(requirementState);

                        break;
                    }
                }
            }
        }

        // Puts the crew type list saved before the swap into the repository's pending set,
        // replacing whatever was pending.
        requirementsRepository.clearPending();
        requirementsRepository.addPendingRequirements(requirementsForTypeBackup);

        // Values are copied the same way as above, but there is no DATE or DATE_TIME case here, so
        // such acceleration requirements fall to the default and are skipped.
        List<Requirement> accelerationRequirements = requirementsRepository.getRequirements(false);

        if (accelerationRequirements != null && !accelerationRequirements.isEmpty()) {

            allAccelerationRequirementsLoop:
            for (Requirement allAccelerationRequirement : accelerationRequirements) {

                for (RequirementState requirementState : requirementsStates) {

                    if (allAccelerationRequirement != null && requirementState != null) {

                        if (allAccelerationRequirement.isAcceleration() && requirementState.isTheSameRequirement(allAccelerationRequirement)) {
                            Requirement.Value reqValue = allAccelerationRequirement.getValue();

                            if (reqValue != null && reqValue.getValueType() != null) {
                                Object objectForInsert;

                                switch (reqValue.getValueType()) {
                                    case BOOL:
                                        objectForInsert = requirementState.getBooleanValue();
                                        break;
                                    case NUM_LIST:
                                        objectForInsert = requirementState.getNumberValue();
                                        break;
                                    case NUM:
                                        objectForInsert = requirementState.getNumberValue();
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> enumValuesList = reqValue.getTypeEnumValues();
                                        int indexOfValue;

                                        if (requirementState.getNumberValue() != null) {
                                            indexOfValue = requirementState.getNumberValue().intValue();
                                        } else {
                                            indexOfValue = 0;
                                        }

                                        if (indexOfValue < enumValuesList.size()) {
                                            objectForInsert = enumValuesList.get(indexOfValue).getName();
                                        } else {
                                            continue allAccelerationRequirementsLoop;
                                        }
                                        break;
                                    case STR:
                                        objectForInsert = requirementState.getStringValue();
                                        break;
                                    default:
                                        continue allAccelerationRequirementsLoop;
                                }

                                reqValue.setCurrentValue(objectForInsert);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges pending edits over the loaded states. With states {1, 2}, removed {2} and added {1
     * with a new value, 3}, the result is {1 updated, 3}. Returns null when no states were loaded,
     * even if additions are pending.
     */
    public List<RequirementState> getUsedAttrs() {
        if (requirementsStates != null) {
            List<RequirementState> usedAttrs = new ArrayList<>();

            if (!requirementsStates.isEmpty()) {
                usedAttrs.addAll(requirementsStates);
            }

            if (attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty()) {
                usedAttrs.removeAll(attrsStatesRemoved);
            }

            if (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) {
                // The merged list holds the same objects as requirementsStates, so these setters
                // also change the loaded states themselves.
                for (RequirementState usedAttr : usedAttrs) {
                    for (RequirementState addedAttr : attrsStatesAdded) {

                        if (usedAttr.getId() == addedAttr.getId()) {
                            usedAttr.setBooleanValue(addedAttr.getBooleanValue());
                            usedAttr.setStringValue(addedAttr.getStringValue());
                            usedAttr.setNumberValue(addedAttr.getNumberValue());
                            break;
                        }
                    }
                }

                // Additions that are not already in the list by equals are appended after the
                // loaded ones.
                for (RequirementState requirementState : attrsStatesAdded) {
                    if (requirementState != null && !usedAttrs.contains(requirementState)) {
                        usedAttrs.add(requirementState);
                    }
                }
            }

            return usedAttrs;
        }

        return null;
    }

    /**
     * Returns only the addresses between the departure and the final destination, so a list of
     * four gives indexes 1 and 2; fewer than three addresses gives an empty list.
     */
    public List<AddressBeforeCreating> getStopsAddress() {
        List<AddressAfterCreating> linkedAddresses = addresses;
        ArrayList<AddressBeforeCreating> stopsAddresses = new ArrayList<>();
        if (linkedAddresses != null && linkedAddresses.size() > 2) {
            int destinationAddressesListSize = linkedAddresses.size() - 1;
            for (int i = 1; i < destinationAddressesListSize; i++) {
                if (addresses.get(i) != null) {
                    stopsAddresses.add(new AddressBeforeCreating(addresses.get(i)));
                }
            }
        }
        return stopsAddresses;
    }

    /**
     * A null or 0 id, or an id the manager does not know, yields a new FakeCrewType, so callers
     * always get a non-null crew type.
     */
    public CrewType getUsedCrewType() {
        if (crewGroupId != null && crewGroupId != 0) {
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
            if (crewType != null) {
                return crewType;
            }
        }
        return new FakeCrewType();
    }

    /**
     * Plain result holder; the string constants below name matching keys, and ATTR_ERROR and ERROR
     * are candidate codes.
     */
    @Keep
    static public final class UpdateResult {
        public int code;
        public String message;
        public String incorrectField;
        public boolean canCreateOrder;
    }

    /**
     * Not initialized, so it holds the int default 0; like ERROR and ATTR_ERROR it is not final
     * and can be reassigned.
     */
    static public int SUCCESS;
    static public int ERROR = -1;
    static public int ATTR_ERROR = 135;

    static public final String RESULT_MESSAGE_FIELD = "message";
    static public final String RESULT_MESSAGE_INCORRECT_FIELD = "incorrect_field";
    static public final String RESULT_MESSAGE_CAN_CREATE_ORDER = "can_create_order";

    /**
     * Drops null and blank entries but keeps the original order: the list is built backwards and
     * then reversed. Returns null for a null or empty input.
     */
    private List<AddressAfterCreating> getCorrectAddresses(List<AddressAfterCreating> addressesList) {
        if (addressesList != null && !addressesList.isEmpty()) {
            List<AddressAfterCreating> filteredAddresses = new ArrayList<>();

            for (int i = addressesList.size() - 1; i >= 0; i--) {
                AddressAfterCreating addressAfterCreating = addressesList.get(i);

                if (addressAfterCreating != null && addressAfterCreating.isNotEmptyAddress()) {
                    filteredAddresses.add(addressAfterCreating);
                }
            }

            Collections.reverse(filteredAddresses);
            return filteredAddresses;
        }

        return null;
    }

    /**
     * Every check looks up the active order from OrderController at call time and reports no
     * change when there is none.
     */
    public class OrderChangeChecker {
        /**
         * A null local group compares as 0, so an active group of 5 against an unset local group
         * counts as changed.
         */
        private boolean crewGroupChanged() {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

            if (createdOrder != null) {
                return createdOrder.getCrewGroupId() != (getCrewGroupId() != null ? getCrewGroupId() : 0);
            }

            return false;
        }

        /**
         * Compares the active order's cleaned addresses with this order's raw list. Differing
         * sizes, an address missing from either side, or the same addresses in another order all
         * count as changed: [A, B] against [B, A] passes both containment loops but fails the
         * position check. If either list is null it reports no change.
         */
        private boolean addressesChanged() {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

            if (createdOrder != null) {

                List<AddressAfterCreating> createdOrderCorrectAddresses =
                        getCorrectAddresses(createdOrder.getAddresses());
                List<AddressAfterCreating> updatedOrderAddresses = getAddresses();

                if (createdOrderCorrectAddresses != null && updatedOrderAddresses != null) {
                    if (createdOrderCorrectAddresses.size() != updatedOrderAddresses.size()) {
                        return true;
                    } else {
                        for (AddressAfterCreating addressAfterCreating : createdOrderCorrectAddresses) {
                            if (addressAfterCreating != null) {
                                if (!updatedOrderAddresses.contains(addressAfterCreating)) {
                                    return true;
                                }
                            }
                        }

                        for (AddressAfterCreating addressAfterCreating : updatedOrderAddresses) {
                            if (addressAfterCreating != null) {
                                if (!createdOrderCorrectAddresses.contains(addressAfterCreating)) {
                                    return true;
                                }
                            }
                        }

                        // Reached only with equal sizes, so indexing both lists is in range;
                        // createdAddress is never null because getCorrectAddresses drops nulls.
                        int numberOfCorrectAddresses = updatedOrderAddresses.size();

                        for (int i = 0; i < numberOfCorrectAddresses; i++) {
                            AddressAfterCreating createdAddress = createdOrderCorrectAddresses.get(i);
                            AddressAfterCreating updatingAddress = updatedOrderAddresses.get(i);

                            if (!createdAddress.equals(updatingAddress)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

        /**
         * ALL short-circuits in the order written and also includes the flight number, which has
         * no value of its own; a null field or no active order gives false.
         */
        public boolean isChanged(ChangedField changedField) {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

            if (changedField != null && createdOrder != null) {
                switch (changedField) {
                    case ALL:
                        return (crewGroupChanged() || addressesChanged() ||
                                checkComment() || checkCallBackPhone() ||
                                checkPayments() || checkDateTime() ||
                                checkRequirements() ||
                                checkFlightNumber());
                    case ADDRESSES:
                        return addressesChanged();
                    case CREW_GROUP:
                        return crewGroupChanged();
                    case PAYMENTS:
                        return checkPayments();
                    case REQUIREMENTS:
                        return checkRequirements();
                    case COMMENT:
                        return checkComment();
                    case PHONE:
                        return checkCallBackPhone();
                    case ORDER_TIME:
                        return checkDateTime();
                }
            }

            return false;
        }
    }

    /**
     * Changed when both phones are set and differ, or when a local passenger is set and differs
     * from the active order's ignoring case; a null local phone or passenger never counts as a
     * change.
     */
    private boolean checkCallBackPhone() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            String callBackPhone = createdOrder.getPhoneToDial();
            String createdOrderPassenger = createdOrder.getPassenger();

            if ((callBackPhone != null && phoneToDial != null &&
                    !callBackPhone.equals(phoneToDial)) ||
                    (passenger != null &&
                            !createdOrderPassenger.equalsIgnoreCase(passenger))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at pending added or removed requirement states and does not consult the active
     * order.
     */
    private boolean checkRequirements() {
        return (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) || (attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty());
    }

    /**
     * Compared only when both the active order and this one are prior orders; seconds and
     * milliseconds are zeroed so times within the same minute, such as 10:15:30 and 10:15:59,
     * count as unchanged.
     */
    private boolean checkDateTime() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null && createdOrder.isPrior() && isPrior) {
            Calendar startTimeCalendar = DateUtils2.parseIsoDateTime(createdOrder.getSourceTimeIso());
            startTimeCalendar.set(Calendar.SECOND, 0);
            startTimeCalendar.set(Calendar.MILLISECOND, 0);
            Calendar newTimeCalendar = DateUtils2.parseIsoDateTime(getSourceTimeIso());
            newTimeCalendar.set(Calendar.SECOND, 0);
            newTimeCalendar.set(Calendar.MILLISECOND, 0);
            return !startTimeCalendar.equals(newTimeCalendar);
        }

        return false;
    }

    /**
     * A null comment on either side counts as unchanged, so only a differing non-null pair reports
     * a change.
     */
    private boolean checkComment() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (createdOrder != null) {
            String orderComment = createdOrder.getComment();

            if (orderComment != null && comment != null && !orderComment.equals(comment)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the comment check, a null local flight number against a set active one counts as
     * changed; a null active number never does.
     */
    private boolean checkFlightNumber() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (createdOrder != null) {
            String flightNumber = createdOrder.getFlightNumber();
            return flightNumber != null && !flightNumber.equals(this.flightNumber);
        }
        return false;
    }

    /**
     * Always reports no payment change, so PAYMENTS and ALL never flag payment differences.
     */
    private boolean checkPayments() {
        return false;
    }
}
