/*
 * Copies a past order from history into the order being built so the client can reorder it. Each
 * public step reads an OrdersHistoryItem and writes into shared singletons: OrderController's
 * uncreated order and departure address, CrewTypeManager's selected crew type, PaymentManager's
 * payment options, ClientInfoRepository's selected client and RequirementsRepository's stored
 * requirements. restoreDepartureDetails edits the departure address already on the uncreated
 * order, so it has an effect only after fillAddressesFromHistory or other code has set one.
 * OrderConfig and OrderController flags decide which addresses and address details are kept.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import appstate.PaymentManager;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.client.ClientInfoRepository;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.util3.NumberUtils;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import address.model.AddressFocus;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrdersHistoryReorderHelper {

    /**
     * Picks the crew type to restore: the catalogue entry whose id matches the history item's crew
     * group. A FakeCrewType placeholder is returned when the item has no crew group or the
     * catalogue is missing or empty.
     */
    @NonNull
    private CrewType findCrewType(@NonNull OrdersHistoryItem ordersHistoryItem) {
        CrewType result = new FakeCrewType();
        CrewType crewGroup = ordersHistoryItem.getCrewGroup();
        if (crewGroup == null) {
            return result;
        }

        final int crewTypeId = crewGroup.getCrewTypeId();
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // Without a current client the filter is off and every id match is accepted.
        boolean useCrewTypeFilterDispatch = clientInfo != null && clientInfo.isUseCrewGroupsFilter();
        //noinspection ConstantConditions
        List<Integer> crewTypesFilter = clientInfo != null ? clientInfo.getCrewGroupsFilter() : new ArrayList<>();

        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getListCrewTypes();
        if (crewTypes == null) {
            return result;
        }

        List<CrewType> crewTypeList = Collections.unmodifiableList(crewTypes.getCrewTypes());
        if (crewTypeList.isEmpty()) {
            return result;
        }

        for (CrewType crewType : crewTypeList) {
            if (!crewType.getCrewTypeId().equals(crewTypeId)) {
                continue;
            }

            // With the filter off, the first id match is taken at once.
            if (!useCrewTypeFilterDispatch) {
                result = crewType;
                break;
            }

            // With the filter on, a match outside the filter leaves result unchanged. The loop
            // keeps scanning, so if several entries match, the last accepted one wins.
            if (crewTypesFilter != null && crewTypesFilter.contains(crewTypeId)) {
                result = crewType;
            }
        }

        // If no entry was accepted, the first catalogue entry is used, so a real crew type is
        // chosen even when the old one is gone or filtered out.
        if (result instanceof FakeCrewType && !crewTypeList.isEmpty()) {
            result = crewTypeList.get(0);
        }

        return result;
    }

    /**
     * A history order may be shared when the company shows the share order button
     * (enable_share_order_button).
     */
    public boolean isShareAllowed() {
        return OrderConfig.isShareOrderButtonEnabled();
    }

    public boolean isCrewTypeSelectionDisabled() {
        return !CrewTypeManager.getInstance().isCrewTypeSelectionEnabled();
    }

    /**
     * Counts as unset when the manager reports a reset or still holds the FakeCrewType
     * placeholder.
     */
    public boolean isCrewTypeUnset() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return CrewTypeManager.getInstance().isCrewTypeReset() || currentCrewType instanceof FakeCrewType;
    }

    /**
     * In combined mode the setting for required addresses applies, otherwise the one for optional
     * addresses. The result decides whether stop and destination addresses without coordinates may
     * be reused.
     */
    public boolean isAddressInputAllowed() {
        return OrderController.getInstance().isCombinedEnabled() ?
                OrderConfig.isAllowUnrecognizedRequiredAddresses() :
                OrderConfig.isAllowUnrecognizedOptionalAddresses();
    }

    /**
     * Simple mode lets fillAddressesFromHistory reuse a departure address that has no coordinates.
     */
    public boolean isSimpleAddressMode() {
        return OrderConfig.isAllowUnrecognizedRequiredAddresses();
    }

    /**
     * Returns the requirement list with values restored from a past order's states. Each state
     * whose id matches a requirement yields a modified copy of it, unless the requirement is an
     * acceleration one. The copies come first, then each original requirement that the result
     * doesn't already contain according to equals(). Raw lists are taken and cast. If either list
     * is null or empty, the requirements are returned as given.
     */
    public List mergeRequirementStates(List requirements, List requirementStates) {
        if (requirements == null || requirements.isEmpty() || requirementStates == null || requirementStates.isEmpty()) {
            return requirements;
        }

        List<Requirement> updatedRequirementsStates = new ArrayList<>(requirements.size());

        //находим требования, по которым прислали состояния
        for (Requirement requirementResult : (List<Requirement>) requirements) {
            for (RequirementState requirementState : (List<RequirementState>) requirementStates) {
                //если найдено состояние, которое соответствует требованию
                if (requirementResult != null && requirementState != null && !requirementResult.isAcceleration() && requirementResult.getRequirementId() == requirementState.getId()) {
                    // Changes are made on a copy built from the requirement, not on the list
                    // element itself.
                    Requirement localRequirement = new Requirement(requirementResult);
                    Requirement.Value value = localRequirement.getValue();
                    if (value == null || value.getValueType() == null) {
                        // With no value or value type the copy is dropped, and the original is
                        // added later by the second loop.
                        continue;
                    }

                    switch (value.getValueType()) {
                        case STR:
                            if (requirementState.getStringValue() != null) {
                                String stringValue = requirementState.getStringValue();
                                // The current value is set only when the stored string differs
                                // from the requirement's string value.
                                if (!stringValue.equals(value.getStringValue())) {
                                    value.setCurrentValue(stringValue);
                                }
                            }
                            break;

                        case NUM:
                            if (requirementState.getNumberValue() != null) {
                                // In both numeric branches a server value outside [min, max] is
                                // ignored.
                                double minValue = value.getTypeNumMinValue();
                                double maxValue = value.getTypeNumMaxValue();

                                if (value.isDecimalValue()) {
                                    //округляем значение, полученное с сервера
                                    //если количество знаков после запятой больше чем установлено в настройках
                                    int decimalsInServerValueCount = NumberUtils.countDecimalPlaces(requirementState.getNumberValue().floatValue());
                                    int decimalsInRequirementValueCount = value.getTypeNumFracLen();
                                    double serverValue;
                                    if (decimalsInServerValueCount > decimalsInRequirementValueCount) {
                                        serverValue = NumberUtils.roundTo(requirementState.getNumberValue(), decimalsInRequirementValueCount);
                                    } else {
                                        serverValue = requirementState.getNumberValue();
                                    }
                                    if (value.getDecimalValue() != serverValue) {
                                        if (serverValue <= maxValue && serverValue >= minValue) {
                                            value.setCurrentValue(serverValue);
                                        }
                                    }
                                } else {
                                    // For a Double, longValue() drops any fraction, so 4.9 gives 4
                                    // before the compare and the range check.
                                    long serverValue = requirementState.getNumberValue().longValue();
                                    if (value.getNumberValue() != serverValue) {
                                        if (serverValue <= maxValue && serverValue >= minValue) {
                                            value.setCurrentValue(serverValue);
                                        }
                                    }
                                }
                            }
                            break;

                        case NUM_LIST:
                            if (requirementState.getNumberValue() != null) {
                                double numValue = 0;
                                if (requirementState.getNumberValue() != null) {
                                    numValue = requirementState.getNumberValue().doubleValue();
                                }

                                // Only a value exactly equal to one of the allowed list entries is
                                // set; any other value is ignored.
                                List<Double> doubleList = value.getTypeNumListValues();
                                if (doubleList != null && !doubleList.isEmpty()) {
                                    for (Double num : doubleList) {
                                        if (num != null && num == numValue) {
                                            value.setCurrentValue(numValue);
                                        }
                                    }
                                }
                            }
                            break;

                        case ENUM:
                            if (requirementState.getNumberValue() != null) {
                                int index = 0;
                                if (requirementState.getNumberValue() != null) {
                                    // The number is an index into the string options, so 2 selects
                                    // the third. An index at or past the list size is ignored.
                                    index = requirementState.getNumberValue().intValue();
                                }

                                List<String> valueStringList = value.getTypeStrListValues();
                                if (valueStringList != null && valueStringList.size() > index) {
                                    value.setCurrentValue(valueStringList.get(index));
                                }
                            }
                            break;

                        case BOOL:
                            if (requirementState.getBooleanValue() != null) {
                                boolean booleanValue = requirementState.getBooleanValue();
                                value.setCurrentValue(booleanValue);
                            }
                            break;
                    }

                    // A copy is added even when nothing changed, for example when the state's
                    // value is null.
                    updatedRequirementsStates.add(localRequirement);
                }
            }
        }

        //исключаем повторящиеся состояния
        for (Requirement requirement : (List<Requirement>) requirements) {
            if (!updatedRequirementsStates.contains(requirement)) {
                updatedRequirementsStates.add(requirement);
            }
        }

        return updatedRequirementsStates;
    }

    @Nullable
    public ClientInfo getClientInfo(@NonNull OrdersHistoryItem ordersHistoryItem) {
        // A client id of 0 means no client and gives null; any other id is looked up in the
        // repository.
        final int clientId = ordersHistoryItem != null ? ordersHistoryItem.getHistoryItemDetails().getClientId() : 0;
        return clientId != 0 ? ClientInfoRepository.getInstance().findClientById(clientId) : null;
    }

    @Nullable
    public AddressBeforeCreating toAddressBeforeCreating(@Nullable AddressAfterCreating address) {
        if (address == null) {
            return null;
        }

        OrderController orderController = OrderController.getInstance();
        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);

        String entrance = addressBeforeCreating.unParsedEntrance(address.getTmAddress());
        String entranceNumber = AddressBeforeCreating.parseEntrance(entrance);
        String apartmentNumber = AddressBeforeCreating.parseApartment(entrance);
        String comment = AddressBeforeCreating.parseComment(entrance);

        if ((entranceNumber == null || entranceNumber.isEmpty())
                && (apartmentNumber == null || apartmentNumber.isEmpty())
                && (comment == null || comment.isEmpty())) {

            if (entrance != null && !entrance.isEmpty()) {
                if (orderController.isCashAllowed() || orderController.isDepartureFlagSet()) {
                    addressBeforeCreating.setComment(entrance);
                }
            }
        } else {

            // A value counts as numeric when parseIntSafe doesn't return -1 for it.
            if (NumberUtils.parseIntSafe(entranceNumber) != -1 && orderController.isCashAllowed()) {
                addressBeforeCreating.setEntranceNumber(entranceNumber);
            }

            if (NumberUtils.parseIntSafe(apartmentNumber) != -1 && orderController.isDepartureFlagSet()) {
                addressBeforeCreating.setApartmentNumber(apartmentNumber);
            }

            if (comment != null && !comment.isEmpty()) {
                addressBeforeCreating.setComment(comment);
            }
        }

        return addressBeforeCreating;
    }

    @NonNull
    public String getCrewGroupName(int position) {
        // The raw list element is cast to String, and position must be a valid index into the crew
        // group names.
        return (String) CrewTypeManager.getInstance().getCrewGroupNames().get(position);
    }

    /**
     * Strips all square brackets and splits on commas, so "[2,15,ring]" gives {"2","15","ring"}.
     * The -1 limit keeps trailing empty fields, so "[2,,]" gives three elements, which lets
     * restoreDepartureDetails see a length of 3. Null or empty input gives null.
     */
    public String[] parseBracketList(@Nullable String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        return string.replaceAll("\\[", "")
                .replaceAll("\\]", "")
                .split(",", -1);
    }

    /**
     * Rebuilds the uncreated order's route from a history item. With sameRoute the old departure
     * stays the departure, the stops keep their order and the old arrival becomes the destination.
     * Otherwise the route is reversed: the old arrival becomes the departure, the stops run
     * backwards and the old departure becomes the destination. Every address needs a non-empty
     * title, and one without coordinates is dropped unless the matching setting allows it.
     * Preliminary info is cleared first and unread messages at the end.
     */
    public void fillAddressesFromHistory(@Nullable final OrdersHistoryItem ordersHistoryItem, boolean sameRoute) {
        if (ordersHistoryItem == null) {
            return;
        }

        OrderController orderController = OrderController.getInstance();
        final UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();

        // The existing list is cleared in place, or a new one is made; either way it is stored
        // back on the order at the end.
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        if (addresses == null) {
            addresses = new ArrayList<>();
        } else {
            addresses.clear();
        }

        AddressBeforeCreating addressBeforeCreating;
        AddressAfterCreating addressAfterCreating;

        if (sameRoute) {

            OrderController.getInstance().setPreliminaryInfo(null);

            addressAfterCreating = ordersHistoryItem.getDepartureAddress();
            if (addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                // Once isSimpleAddressMode() is false the second operand only needs coordinates,
                // so this reads as: simple mode, or the address has coordinates.
                if (isSimpleAddressMode() || (!isSimpleAddressMode() && addressAfterCreating.withCoordinates())) {
                    orderController.setDepartureAddress(toAddressBeforeCreating(addressAfterCreating));
                    SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
                }
            }

            final List<AddressAfterCreating> stopAddresses = ordersHistoryItem.getStopsAddress();
            // Intermediate stops are copied only when multi-address ordering is on.
            if (OrderController.getInstance().isMultiAddressEnabled() && !stopAddresses.isEmpty()) {
                for (AddressAfterCreating address : stopAddresses) {
                    if (address == null) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(address.getTitle())) {
                        if (isAddressInputAllowed() || (!isAddressInputAllowed() && address.withCoordinates())) {
                            addresses.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            addressAfterCreating = ordersHistoryItem.getArrivalAddress();

            if (OrderController.getInstance().isDepartureAllowed() && addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                if (isAddressInputAllowed() || (!isAddressInputAllowed() && addressAfterCreating.withCoordinates())) {
                    addressAfterCreating.removeAutoDetectArrivalAddress();
                    addressBeforeCreating = new AddressBeforeCreating(addressAfterCreating);
                    // The choice looks at the history's stop list, not at what was added. With no
                    // stops the arrival becomes the destination; otherwise it is appended after
                    // the stops as the last address.
                    if (stopAddresses.isEmpty()) {
                        uncreatedOrder.setDestinationAddress(addressBeforeCreating);
                    } else {
                        addresses.add(addressBeforeCreating);
                    }
                }
            }

        } else {

            OrderController.getInstance().setPreliminaryInfo(null);

            addressAfterCreating = ordersHistoryItem.getArrivalAddress();
            if (addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                if (isSimpleAddressMode() || (!isSimpleAddressMode() && addressAfterCreating.withCoordinates())) {
                    // removeAutoDetectArrivalAddress is called on the history item's own address
                    // object before it becomes the new departure.
                    addressAfterCreating.removeAutoDetectArrivalAddress();
                    orderController.setDepartureAddress(toAddressBeforeCreating(addressAfterCreating));
                    SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
                }
            }

            final List<AddressAfterCreating> stopAddresses = new ArrayList<>(ordersHistoryItem.getStopsAddress()); //чтобы не изменить исходный лист
            if (OrderController.getInstance().isMultiAddressEnabled() && !stopAddresses.isEmpty()) {
                // Reversing the copy makes the stops run backwards, so stops A, B, C become C, B,
                // A.
                Collections.reverse(stopAddresses);
                for (AddressAfterCreating address : stopAddresses) {
                    if (address == null) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(address.getTitle())) {
                        if (isAddressInputAllowed() || (!isAddressInputAllowed() && address.withCoordinates())) {
                            addresses.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            addressAfterCreating = ordersHistoryItem.getDepartureAddress();

            if (OrderController.getInstance().isDepartureAllowed() && addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                // Unlike the other branches, the old departure is reused as the destination only
                // when it has coordinates, whatever the input setting says.
                if (addressAfterCreating.withCoordinates() && (isAddressInputAllowed() || (!isAddressInputAllowed() && addressAfterCreating.withCoordinates()))) {
                    addressBeforeCreating = new AddressBeforeCreating(addressAfterCreating);
                    // No entrance number is carried over when the old departure becomes the
                    // destination.
                    addressBeforeCreating.setEntranceNumber(null);
                    if (stopAddresses.isEmpty()) {
                        uncreatedOrder.setDestinationAddress(addressBeforeCreating);
                    } else {
                        addresses.add(addressBeforeCreating);
                    }
                }
            }

        }

        // Stored back because a new list may have been created above.
        uncreatedOrder.setAddresses(addresses);
        OrderController.getInstance().clearUnreadMessages();
    }

    /**
     * Bonus use is turned on only when the past order spent bonuses (a sum above 0) and tips are
     * enabled; otherwise it is turned off. In both cases the bonus sum is reset to 0. Nothing
     * changes when the history item has no payment options.
     */
    public void applyBonusOptions(@NonNull final OrdersHistoryItem ordersHistoryItem) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (ordersHistoryItem.getPaymentOptions() != null) {
            boolean applyBonuses = ordersHistoryItem.getPaymentOptions().getBonusSum() > 0.0d;
            boolean tipsEnabled = paymentManager.isTipsEnabled();

            if (applyBonuses && tipsEnabled) {
                paymentOptions.setUseBonus(true);
            } else {
                paymentOptions.setUseBonus(false);
            }

            paymentOptions.setBonusSum(0.0d);
        }
    }

    public void saveClientInfo(@NonNull final OrdersHistoryItem ordersHistoryItem) {
        // Makes the client who placed the past order current, if the repository finds that id.
        ClientInfo clientInfo = getClientInfo(ordersHistoryItem);
        if (clientInfo != null) {
            ClientInfoRepository.getInstance().selectClient(clientInfo);
        }
    }

    /**
     * Stores whatever findCrewType returns, which may be a fallback catalogue entry or a
     * FakeCrewType placeholder.
     */
    public void selectCrewType(@NonNull final OrdersHistoryItem ordersHistoryItem) {
        CrewType currentCrewType = findCrewType(ordersHistoryItem);
        CrewTypeManager.getInstance().setSelectedCrewType(currentCrewType);
    }

    /**
     * Copies entrance, apartment and comment onto the departure already on the uncreated order.
     * They are read from the part of the history departure title after its first '*'. For example,
     * "Main St 5*[2,15,ring]" gives entrance "2", apartment "15" and comment "ring". A title
     * without '*', or whose tail doesn't split into exactly three fields, leaves the order
     * unchanged.
     */
    public void restoreDepartureDetails(@Nullable final OrdersHistoryItem ordersHistoryItem) {
        if (ordersHistoryItem == null) {
            return;
        }

        OrderController orderController = OrderController.getInstance();
        final UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
        AddressAfterCreating addressAfterCreating = ordersHistoryItem.getDepartureAddress();

        if (addressAfterCreating == null || !addressAfterCreating.isNotEmptyAddress()) {
            return;
        }

        String tmAddress = addressAfterCreating.getTitle();
        if (tmAddress != null && !tmAddress.isEmpty()) {
            if (!tmAddress.contains("*")) {
                return;
            }

            int posAlter = tmAddress.indexOf("*");
            String tmpStringTailChangedAddress = tmAddress.substring(posAlter + 1);
            String[] alterList = parseBracketList(tmpStringTailChangedAddress);
            if (alterList == null || alterList.length != 3) {
                return;
            }

            String enter = alterList[0];
            String apt = alterList[1];
            String comment = alterList[2];

            AddressBeforeCreating newDepartureAddress = uncreatedOrder.getDepartureAddress();
            if (newDepartureAddress != null) {
                // The same gates as in toAddressBeforeCreating apply: the entrance needs cash
                // allowed and the apartment needs the departure flag.
                if (NumberUtils.isInteger(enter) && orderController.isCashAllowed()) {
                    newDepartureAddress.setEntranceNumber(enter);
                }

                if (NumberUtils.isInteger(apt) && orderController.isDepartureFlagSet()) {
                    newDepartureAddress.setApartmentNumber(apt);
                }

                // The comment is written when it is non-empty and cash is allowed, or whenever the
                // departure flag is set; in the second case an empty comment is written too.
                if ((comment != null && !comment.isEmpty() && orderController.isCashAllowed()) || orderController.isDepartureFlagSet()) {
                    newDepartureAddress.setComment(comment);
                }
            }

            // The controller is handed the same departure object, possibly null, after its fields
            // were edited.
            orderController.setDepartureAddress(newDepartureAddress);
        }
    }

    /**
     * Chooses the reorder's payment method from the past order's payment type, after first
     * adjusting that type to what the current client may use. Several card and cashless cases fall
     * back to cash. Unknown types leave the payment options unchanged, and so does a "cash" type
     * that is emptied below.
     */
    public void applyPaymentOptions(@NonNull final OrdersHistoryItem ordersHistoryItem) {
        if (ordersHistoryItem == null) {
            return;
        }

        if (ordersHistoryItem.getPaymentOptions() == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        boolean cashOrderDenied = PaymentManager.getInstance().isCashDenied();

        String paymentTypeName = ordersHistoryItem.getPaymentOptions().getPaymentType();
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        boolean cashNotAllowed = PaymentManager.getInstance().isCashNotAllowed();
        // Family member orders use the cards of the current client's payment gate owner; other
        // orders use the client's own cards.
        List<CardForStorage> cards = ordersHistoryItem.isFamilyMemberOrder() && currentClient != null ? PaymentManager.getInstance().getCardsForFamily(currentClient.getPaymentGateOwnerId()) : PaymentManager.getInstance().getCards();

        // Emptying the name sends a "cash" order to the default case, so the payment stays as it
        // is whenever isCashNotAllowed() is false and a client is selected.
        if (paymentTypeName.equalsIgnoreCase("cash") && !cashNotAllowed && currentClient != null) {
            paymentTypeName = "";
        }

        // A family cashless order switches to card when the family account may not use cashless
        // but family cards exist.
        if (ordersHistoryItem.isFamilyMemberOrder() && currentClient != null && paymentTypeName.equalsIgnoreCase("cashless") && !currentClient.isFamilyAccountUseCashless()) {
            if (!paymentManager.getCardsForFamily(currentClient.getPaymentGateOwnerId()).isEmpty()) {
                paymentTypeName = "card";
            }
        }

        // The reverse rule: a family card order switches to cashless when bank cards are off for
        // the family or there are no family cards, and the account allows cashless. This reads the
        // name as already changed above.
        if (ordersHistoryItem.isFamilyMemberOrder() && currentClient != null && paymentTypeName.equalsIgnoreCase("card")
                && (!currentClient.isFamilyAccountUseBankCard() || paymentManager.getCardsForFamily(currentClient.getPaymentGateOwnerId()).isEmpty())) {
            if (currentClient.isFamilyAccountUseCashless()) {
                paymentTypeName = "cashless";
            }
        }

        switch (paymentTypeName) {

            default:
                break;

            case "cash": {
                if (!cashOrderDenied) {
                    paymentOptions.setUseCash();
                }
            }
            break;

            case "card":

                // If the history wallet flag is set but the payment manager reports the wallet not
                // enabled or not ready, control drops to setUseCash below.
                if (ordersHistoryItem.isGooglePayUsed()) {
                    boolean googlePayAvailable = paymentManager.isGpayEnabled() && paymentManager.isReadyToPay();

                    if (googlePayAvailable) {
                        paymentOptions.setUseGooglePay();
                        break;
                    }
                } else {

                    if (ordersHistoryItem.isApplePayUsed()) {
                        // Apple Pay orders fall back to cash
                    } else {
                        // If cash is denied, the card case stops here without choosing a card or
                        // cash.
                        if (cashOrderDenied) {
                            break;
                        }
                        String selectedCardId = ordersHistoryItem.getPaymentOptions().getSelectedCardId();

                        // The saved card id is looked up among the available cards. If it is gone
                        // the first card is used, and with no cards at all control reaches
                        // setUseCash.
                        CardForStorage selectedCard = null;
                        for (CardForStorage card : cards) {
                            if (card.getCardId().equals(selectedCardId)) {
                                selectedCard = card;
                                break;
                            }
                        }
                        if (selectedCard == null) {
                            if (!cards.isEmpty()) {
                                selectedCard = cards.get(0);
                            }
                        }

                        if (selectedCard != null) {
                            paymentOptions.setUseCard(selectedCard.getCardId());
                            break;
                        }
                    }
                }

                paymentOptions.setUseCash();

                break;

            case "cashless":
            case "cashless_n_cash": {
                // By operator precedence this reads: (a limit account with a cashless balance
                // above 0) or (no limit and a client selected). For example, a limit account with
                // 0 available pays cash.
                boolean isCashlessAccount = currentClient != null && currentClient.useCashlessMinLimit();
                if (isCashlessAccount && paymentManager.getCashlessAvailable() > 0 || !isCashlessAccount && currentClient != null) {
                    paymentOptions.setUseCashless();
                } else {
                    paymentOptions.setUseCash();
                }
            }
            break;

            case "qr": {
                paymentOptions.setUseQR();
            }
            break;

        }
    }

    /**
     * Restores the past order's requirement values for the crew type that findCrewType picks. The
     * states are merged into that type's requirement list and the result is stored back. Nothing
     * is stored when either list is null or empty.
     */
    public void applyRequirements(@NonNull final OrdersHistoryItem ordersHistoryItem) {

        List<RequirementState> requirementStates = ordersHistoryItem.getRequirements();

        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();

        CrewType crewType = findCrewType(ordersHistoryItem);
        List<Requirement> requirementsList = requirementsRepository.getRequirementsList(crewType);

        if (requirementsList == null || requirementsList.isEmpty()) {
            return;
        }

        if (requirementStates == null || requirementStates.isEmpty()) {
            return;
        }

        List updatedRequirements = mergeRequirementStates(requirementsList, requirementStates);
        //noinspection ConstantConditions
        if (updatedRequirements != null) {
            requirementsRepository.storeForCrewType(crewType, updatedRequirements);
        }
    }

}
