/*
 * Builds the JSON bodies for creating, updating, cancelling and bidding on taxi orders, and sends
 * them through ApiClient. Everything it needs is read from process-wide singletons: the current
 * order, crew type, client, payment, promotion and requirement state. Creation passes the
 * uncreated order through a chain of apply* steps, serializes the result and adds an
 * "attribute_values" array from toRequirementsArray. Update serializes the UpdatedOrder and may
 * attach a "requirements" array. Network methods read the response's integer "code": 0 is success,
 * and any other code becomes an exception, false, or a result object carrying the code.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import appstate.PaymentManager;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.client.ClientInfoRepository;

import app.order.OrderController;

import app.util3.DateUtils2;

import api.ApiClient;

import app.tracking.ReferralCode;

import app.garlavex.GarlaVexManager;

import app.prefs.PreferencesStore;

import app.promotion.PromotionRepository;

import app.log.AppLogger;

import app.order2.OrderConfig;

import analytics.AnalyticsTracker;

import app.util3.ArrayUtils;

import app.util3.NumberUtils;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import ordercancel.CancelReasonsRepository;

import auth.AuthProvider;

import retrofit2.Response;

/**
 * Has no fields of its own, so every call reads fresh state from the singletons it uses. Several
 * methods also write back into OrderController or PreferencesStore.
 */
public class OrderManager {
    /**
     * Turns each Requirement into an object holding "id" and exactly one of num_value, str_value
     * or bool_value. isChange sends unchanged values as the NULL_VALUE marker. When isChange is
     * false, isChangeDefault sends unchanged values as their defaults. With both false, current
     * values are sent. It then appends NULL_VALUE entries for saved states whose requirement is no
     * longer in the list. It returns null for a null or empty list, or when any requirement lacks
     * a value or type.
     */
    @Nullable
    private static JsonArray toRequirementsArray(@Nullable final List requirements, @Nullable final List states, final boolean isChange, final boolean isChangeDefault) {
        // A null result makes addRequirements leave the property off the request entirely instead
        // of sending an empty array.
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();

        Requirement requirement;
        Requirement.Value value;

        for (final Object requirementTmp : requirements) {
            // The list is raw, so an element that is not a Requirement fails here with
            // ClassCastException. Null elements are skipped.
            requirement = (Requirement) requirementTmp;
            if (requirement == null) {
                continue;
            }
            final JsonObject requirementJson = new JsonObject();
            requirementJson.addProperty("id", requirement.getRequirementId());
            value = requirement.getValue();
            // One requirement without a value or type discards every entry already built, so the
            // whole array is dropped, not just this one.
            if (value == null || value.getValueType() == null) {
                return null;
            }
            switch (value.getValueType()) {
                case NUM:
                    // In change mode, a value the user did not touch is sent as the NULL_VALUE
                    // marker rather than any number.
                    if (isChange) {
                        if (!value.isValueChanged()) {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        // The decimal value is preferred, then the integer value, then 0. With
                        // decimal 2.5 the result is 2.5; with decimal 0 and number 3 it is 3; with
                        // both 0 it is 0.
                        requirementJson.addProperty("num_value",
                                value.getDecimalValue() != 0
                                        ? (Number) value.getDecimalValue()
                                        : value.getNumberValue() != 0
                                        ? (Number) value.getNumberValue() : (Number) 0
                        );
                    } else {
                        // In default mode, an untouched value is sent as its default, using the
                        // same decimal-then-integer-then-0 order. A touched value is sent as its
                        // current value.
                        if (isChangeDefault) {
                            if (!value.isValueChanged()) {
                                requirementJson.addProperty("num_value",
                                        value.getDecimalDefaultValue() != 0
                                                ? (Number) value.getDecimalDefaultValue()
                                                : value.getNumberDefaultValue() != 0
                                                ? (Number) value.getNumberDefaultValue() : (Number) 0
                                );
                                break;
                            }
                            requirementJson.addProperty("num_value",
                                    value.getDecimalValue() != 0
                                            ? (Number) value.getDecimalValue()
                                            : value.getNumberValue() != 0
                                            ? (Number) value.getNumberValue() : (Number) 0
                            );
                            break;
                        }
                        // Plain mode ignores isValueChanged and always sends the current value.
                        requirementJson.addProperty("num_value",
                                value.getDecimalValue() != 0
                                        ? (Number) value.getDecimalValue()
                                        : value.getNumberValue() != 0
                                        ? (Number) value.getNumberValue() : (Number) 0
                        );
                    }
                    break;
                case NUM_LIST:
                    if (isChange) {
                        if (!value.isValueChanged()) {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        // A whole decimal is sent as an int and a fractional one as a double: 3.0
                        // gives 3, 2.5 gives 2.5. The check goes through a float cast. The lines
                        // below may then replace this property, because JsonObject.addProperty
                        // overwrites an existing key.
                        requirementJson.addProperty("num_value",
                                NumberUtils.countDecimalPlaces((float) value.getDecimalValue()) != 0
                                        ? (Number) value.getDecimalValue()
                                        : (Number) (int) value.getDecimalValue()
                        );
                        // A current value, when present, replaces the decimal written above; a
                        // non-Number current value becomes 0. With no current value, the first
                        // list entry wins. If that list is empty, the decimal value written above
                        // stays.
                        if (value.getCurrentValue() != null) {
                            if (value.getCurrentValue() instanceof Number) {
                                requirementJson.addProperty("num_value", (Number) value.getCurrentValue());
                            } else {
                                requirementJson.addProperty("num_value", 0);
                            }
                        } else {
                            List<Double> list = value.getTypeNumListValues();
                            if (list != null && !list.isEmpty()) {
                                requirementJson.addProperty("num_value", list.get(0));
                            }
                        }
                    } else {
                        if (isChangeDefault) {
                            if (!value.isValueChanged()) {
                                // The same override order is used with defaults: the decimal
                                // default, then the default value, then the first list entry.
                                requirementJson.addProperty("num_value",
                                        NumberUtils.countDecimalPlaces((float) value.getDecimalDefaultValue()) != 0
                                                ? (Number) value.getDecimalDefaultValue()
                                                : (Number) (int) value.getDecimalDefaultValue()
                                );
                                if (value.getDefaultValue() != null) {
                                    if (value.getDefaultValue() instanceof Number) {
                                        requirementJson.addProperty("num_value", (Number) value.getDefaultValue());
                                    } else {
                                        requirementJson.addProperty("num_value", 0);
                                    }
                                } else {
                                    List<Double> list = value.getTypeNumListValues();
                                    if (list != null && !list.isEmpty()) {
                                        requirementJson.addProperty("num_value", list.get(0));
                                    }
                                }
                                break;
                            }
                            // The user changed the value, so current values are used exactly as in
                            // the change-mode branch above.
                            requirementJson.addProperty("num_value",
                                    NumberUtils.countDecimalPlaces((float) value.getDecimalValue()) != 0
                                            ? (Number) value.getDecimalValue()
                                            : (Number) (int) value.getDecimalValue()
                            );
                            if (value.getCurrentValue() != null) {
                                if (value.getCurrentValue() instanceof Number) {
                                    requirementJson.addProperty("num_value", (Number) value.getCurrentValue());
                                } else {
                                    requirementJson.addProperty("num_value", 0);
                                }
                            } else {
                                List<Double> list = value.getTypeNumListValues();
                                if (list != null && !list.isEmpty()) {
                                    requirementJson.addProperty("num_value", list.get(0));
                                }
                            }
                            break;
                        }
                        // Plain mode writes the decimal value first and then applies the same
                        // current-value and first-list-entry overrides.
                        requirementJson.addProperty("num_value",
                                NumberUtils.countDecimalPlaces((float) value.getDecimalValue()) != 0
                                        ? (Number) value.getDecimalValue()
                                        : (Number) (int) value.getDecimalValue()
                        );
                        if (value.getCurrentValue() != null) {
                            if (value.getCurrentValue() instanceof Number) {
                                requirementJson.addProperty("num_value", (Number) value.getCurrentValue());
                            } else {
                                requirementJson.addProperty("num_value", 0);
                            }
                        } else {
                            List<Double> list = value.getTypeNumListValues();
                            if (list != null && !list.isEmpty()) {
                                requirementJson.addProperty("num_value", list.get(0));
                            }
                        }
                    }
                    break;
                // Strings go under str_value. The same three modes apply: marker, default or
                // current.
                case STR:
                    if (isChange) {
                        if (!value.isValueChanged()) {
                            requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        requirementJson.addProperty("str_value", value.getStringValue());
                    } else {
                        if (isChangeDefault) {
                            if (!value.isValueChanged()) {
                                requirementJson.addProperty("str_value", value.getStringDefaultValue());
                                break;
                            }
                            requirementJson.addProperty("str_value", value.getStringValue());
                            break;
                        }
                        requirementJson.addProperty("str_value", value.getStringValue());
                    }
                    break;
                // Booleans are judged by the value itself, not isValueChanged. In change mode
                // false becomes the NULL_VALUE marker. In default mode false becomes the default
                // boolean. Only true is sent as-is in both modes.
                case BOOL:
                    if (isChange) {
                        if (!value.getBooleanValue()) {
                            requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        requirementJson.addProperty("bool_value", value.getBooleanValue());
                    } else {
                        if (isChangeDefault) {
                            if (!value.getBooleanValue()) {
                                requirementJson.addProperty("bool_value", value.getBooleanDefaultValue());
                                break;
                            }
                            requirementJson.addProperty("bool_value", value.getBooleanValue());
                            break;
                        }
                        requirementJson.addProperty("bool_value", value.getBooleanValue());
                    }
                    break;
                // Both date kinds are sent as the timestamp under num_value. In default mode an
                // untouched value sends the default only if it is a Number, and 0 otherwise.
                case DATE_TIME:
                case DATE:
                    if (isChange) {
                        if (!value.isValueChanged()) {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        requirementJson.addProperty("num_value", value.getTimeStampValue());
                    } else {
                        if (isChangeDefault) {
                            if (!value.isValueChanged()) {
                                if (value.getDefaultValue() instanceof Number) {
                                    requirementJson.addProperty("num_value", (Number) value.getDefaultValue());
                                } else {
                                    requirementJson.addProperty("num_value", 0);
                                }
                                break;
                            }
                            requirementJson.addProperty("num_value", value.getTimeStampValue());
                            break;
                        }
                        requirementJson.addProperty("num_value", value.getTimeStampValue());
                    }
                    break;
                // Enums are sent under num_value, using whatever getValueByName or
                // getDefaultValueByName returns.
                case ENUM:
                    if (isChange) {
                        if(!value.isValueChanged()) {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        requirementJson.addProperty("num_value", value.getValueByName());
                    } else {
                        if (isChangeDefault) {
                            if (!value.isValueChanged()) {
                                requirementJson.addProperty("num_value", value.getDefaultValueByName());
                                break;
                            }
                            requirementJson.addProperty("num_value", value.getValueByName());
                            break;
                        }
                        requirementJson.addProperty("num_value", value.getValueByName());
                    }
                    break;
            }
            // Added after the switch, so a value type with no matching case still yields an entry
            // that has only "id".
            jsonArray.add(requirementJson);
        }

        // Compares the saved states against the requirements sent above, so requirements the user
        // has dropped can be cleared on the server.
        if (states != null && !states.isEmpty()) {
            boolean isSaved;
            RequirementState saved;

            int size = requirements.size();
            for (final Object stateTmp : states) {
                // Each state is checked against every requirement, which costs states times
                // requirements comparisons. The first match ends the search.
                saved = (RequirementState) stateTmp;
                isSaved = false;
                for (int i = 0; i < size; i++) {
                    requirement = (Requirement) requirements.get(i);
                    if(requirement == null) {
                        continue;
                    }
                    if (saved.isTheSameRequirement(requirement)) {
                        isSaved = true;
                        break;
                    }
                }
                if (isSaved) {
                    continue;
                }

                // states that are no longer selected are sent with an empty value
                ListRequirements listRequirements = RequirementsRepository.getInstance().getDefaultRequirements();
                // If default requirements are unavailable or have no match for the state, the
                // stale state is skipped silently and nothing is cleared for it.
                if (listRequirements != null) {
                    List<Requirement> defaultRequirements = listRequirements.getRequirements();
                    requirement = saved.getTheSameRequirement(defaultRequirements);
                    if (requirement != null) {
                        value = requirement.getValue();
                        if (value != null && value.getValueType() != null) {
                            JsonObject emptyCommonRequirement  = new JsonObject();
                            emptyCommonRequirement.addProperty("id", requirement.getRequirementId());
                            // Unlike buildEmptyRequirementsArray, date kinds here are cleared
                            // under num_value rather than skipped.
                            switch (value.getValueType()) {
                                case NUM:
                                case NUM_LIST:
                                case ENUM:
                                case DATE:
                                case DATE_TIME:
                                    emptyCommonRequirement.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                                case STR:
                                    emptyCommonRequirement.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                                case BOOL:
                                    emptyCommonRequirement.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                            }
                            jsonArray.add(emptyCommonRequirement);
                        }
                    }
                }
            }
        }

        return jsonArray;
    }

    /**
     * Casts the element to JsonObject, so an array or primitive throws ClassCastException. It
     * mutates and returns that same object. The property is set only when
     * buildEmptyRequirementsArray has something to send; otherwise any existing property is left
     * as is.
     */
    @Nullable
    public static JsonObject addEmptyRequirements(@Nullable final JsonElement jsonElement, @NonNull final String requirementsName) {
        if (jsonElement != null) {
            JsonObject jsonObject = (JsonObject) jsonElement;
            JsonArray jsonArray = buildEmptyRequirementsArray();
            if (jsonArray != null) {
                jsonObject.add(requirementsName, jsonArray);
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Builds a clearing array: one NULL_VALUE entry for each default requirement that matches a
     * requirement state of the current updated order. It returns null at the first missing input:
     * no default list, no updated order, no states, or no matches.
     */
    @Nullable
    private static JsonArray buildEmptyRequirementsArray() {
        ListRequirements listRequirements = RequirementsRepository.getInstance().getDefaultRequirements();
        if (listRequirements == null) {
            return null;
        }

        List<Requirement> defaultRequirements = listRequirements.getRequirements();
        if (defaultRequirements == null || defaultRequirements.isEmpty()) {
            return null;
        }

        final UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        if (order == null) {
            return null;
        }

        List<RequirementState> currentRequirements = order.getRequirementsStates();
        if (currentRequirements == null || currentRequirements.isEmpty()) {
            return null;
        }

        List<Requirement> commonRequirements = new ArrayList<>();

        for (final RequirementState state: currentRequirements) {
            for (final Requirement requirement :
                    defaultRequirements) {
                if (state.isTheSameRequirement(requirement)) {
                    // Copies the default so changes here never touch the repository's object. The
                    // break keeps only the first default that matches each state.
                    commonRequirements.add(new Requirement(requirement));
                    break;
                }
            }
        }

        if (commonRequirements.isEmpty()) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();

        for (final Requirement common :
                commonRequirements) {
            Requirement.Value value = common.getValue();
            if (value == null) {
                continue;
            }

            if (value.getValueType() != null) {
                final JsonObject requirementJson = new JsonObject();
                requirementJson.addProperty("id", common.getRequirementId());

                String nullKey;

                // Each value type maps to the key the server reads it from. Types not listed, such
                // as the date kinds, fall to default.
                switch (value.getValueType()) {
                    case NUM:
                    case ENUM:
                    case NUM_LIST:
                        nullKey = "num_value";
                        break;
                    case BOOL:
                        nullKey = "bool_value";
                        break;
                    case STR:
                        nullKey = "str_value";
                        break;
                    // This continue moves to the next requirement in the for loop, so that
                    // requirement gets no entry at all.
                    default:
                        continue;
                }

                requirementJson.addProperty(nullKey, CreateOrderBundleRequest.NULL_VALUE);

                jsonArray.add(requirementJson);
            }
        }

        // An array that ends up empty, for example when every match was a date type, is reported
        // as null so the caller adds nothing.
        return jsonArray.size() > 0 ? jsonArray : null;
    }


    /**
     * Used by applyPayment to decide whether the family SBP option applies to the current client.
     */
    private boolean isFamilyAccount() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.isFamilyAccountForSimpleUser();
    }

    /**
     * Returns true when order editing is turned off, so buildUpdateOrderJson then treats the order
     * as editable. Only with the feature on does the controller's own check decide.
     */
    private boolean canEditOrder() {
        OrderController orderController = OrderController.getInstance();
        if (!orderController.isOrderEditingEnabled()) {
            return true;
        }
        return orderController.canEditOrder();
    }

    /**
     * Chat counts as available only while an active order exists and its state is in
     * CreatedOrder's chat-allowed set.
     */
    private boolean isChatAvailable() {
        CreatedOrder currentOrder = OrderController.getInstance().getActiveOrder();
        return currentOrder != null && CreatedOrder.userCanUseChatStates().contains((currentOrder.getState()));
    }

    /**
     * A positive cancel reason id wins over the free-text reason. With id 0 and an empty custom
     * text, only order_id and the penalty sum are sent. With no reason at all, those two fields
     * are sent as well.
     */
    @Nullable
    private JsonObject buildCancelOrderJson(@NonNull final CreatedOrder order, final double fee) {
        try {
            JsonObject data = new JsonObject();

            OrderCancelReason cancelReason = order.getOrderCancelReason();

            data.addProperty("order_id", order.getOrderId());
            data.addProperty("cancel_order_penalty_sum", fee);

            if (cancelReason == null) {
                return data;
            }
            if (cancelReason.getId() > 0) {
                data.addProperty("order_cancel_reason_id", cancelReason.getId());
            } else if (!TextUtils.isEmpty(cancelReason.getCustomReason())) {
                data.addProperty("client_comment", cancelReason.getCustomReason());
            }

            return data;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Shared by notifyDriver, cancelOrderById and connectToDriver; the body holds only order_id.
     */
    @Nullable
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("order_id", orderId);
            return data;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Runs ensureAddresses before the request object copies the order. The apply steps share one
     * OrderForCreatingRequest, and each step can overwrite fields set by an earlier one. applyCrew
     * may cut addresses, and applyBonus reads the preliminary cost the constructor set.
     */
    @Nullable
    private JsonObject buildCreateOrderJson(@NonNull final UncreatedOrder order) {
        ensureAddresses(order);

        OrderForCreatingRequest tmpForRequest = new OrderForCreatingRequest(order);
        tmpForRequest = applyReferral(tmpForRequest);
        tmpForRequest = applyCrew(order, tmpForRequest);
        tmpForRequest = applyPhoneToDial(tmpForRequest);
        tmpForRequest = applyPayment(tmpForRequest);
        tmpForRequest = applyBonus(tmpForRequest);
        tmpForRequest = applyCustomValidate(tmpForRequest);
        tmpForRequest = applyAuction(tmpForRequest);
        tmpForRequest = applyCombinedOrders(tmpForRequest);

        // The request is turned into a string and parsed back so the requirements array can be
        // added as a JSON tree. Passing null states and two false flags sends current values with
        // no clearing entries.
        Gson gson = new Gson();
        String jsonString = gson.toJson(tmpForRequest);
        try {
            JsonElement jsonElement = JsonParser.parseString(jsonString);
            if (jsonElement != null) {
                return addRequirements(jsonElement, getRequirements(), "attribute_values", null, false, false);
            }
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Holds only order_id; used by cancelOrderWithoutPenalty, which sends no reason or penalty.
     */
    @Nullable
    private JsonObject buildCreatedOrderIdJson(@NonNull final CreatedOrder order) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("order_id", order.getOrderId());
            return data;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Each of these three helpers logs one named analytics event with an empty bundle. The two
     * bonus helpers then make a different follow-up call on the tracker.
     */
    private void sendBonusActiveMainEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_bonus_active_main", new Bundle());
        AnalyticsTracker.getInstance().logStateSaved();
    }

    private void sendBonusActivePaymentsEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_bonus_active_payments", new Bundle());
        AnalyticsTracker.getInstance().resetSessionAndLog();
    }

    private void sendPenaltyOrderCancelEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_penalty_order_cancel", new Bundle());
    }

    /**
     * An explicit auction with a positive auction cost takes priority. Otherwise the auction flag
     * and cost come from the preliminary cost for the selected crew group. That path needs auction
     * enabled and both the crew type and the client allowing auction orders. If no preliminary
     * info exists, the request is left unchanged.
     */
    private OrderForCreatingRequest applyAuction(final OrderForCreatingRequest tmpForRequest) {
        final OrderController orderController = OrderController.getInstance();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        final double auctionCost = PaymentManager.getInstance().getAuctionCost();
        if (paymentManager.isAuction() && auctionCost > 0) {
            tmpForRequest.setAuction(true);
            tmpForRequest.setAuctionCost(auctionCost);
        } else if (orderController.isAuctionEnabled() && crewType != null && crewType.canUseAuctionOrders() && client != null && client.canUseAuctionOrders()) {
            OrderPreliminaryInfo info = orderController.getPreliminaryInfo();
            if (info != null && client.canUseAuctionOrders() && crewType.canUseAuctionOrders()) {
                final double preliminaryCost = info.getCostForCrewGroup(crewType).getCost();
                tmpForRequest.setAuction(true);
                tmpForRequest.setAuctionCost(preliminaryCost);
            }
        }
        return tmpForRequest;
    }

    /**
     * A bonus sum of exactly 0 only sets the client-use-bonus flag. A positive sum is capped at
     * the order cost: bonus 300 against a preliminary cost of 250 sends 250. The cost is the
     * auction cost when an auction is on, or when auction is enabled with a positive auction cost;
     * otherwise it is the request's preliminary cost.
     */
    private OrderForCreatingRequest applyBonus(final OrderForCreatingRequest tmpForRequest) {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        final double bonusSum = options.getBonusSum();
        if (options.useBonus()) {
            if (options.getBonusSum() == 0) {
                tmpForRequest.setClientUseBonus(true);
            } else if (options.getBonusSum() > 0) {
                final double optionsAuctionCost = PaymentManager.getInstance().getAuctionCost();
                final boolean isAuction = PaymentManager.getInstance().isAuction();
                final boolean auctionActive = OrderController.getInstance().isAuctionEnabled();
                final double cost = isAuction || (auctionActive && optionsAuctionCost > 0) ? optionsAuctionCost : tmpForRequest.getPreliminaryCost();
                tmpForRequest.setBonusSum(Math.min(bonusSum, cost));
            }
            // Only one of the two bonus analytics events is sent. A changed bonus takes precedence
            // over the re-auth case.
            if (PaymentManager.getInstance().isBonusChanged()) {
                sendBonusActivePaymentsEvent();
            } else if (PaymentManager.getInstance().isReAuthRequired()) {
                sendBonusActiveMainEvent();
            }
        }
        return tmpForRequest;
    }

    /**
     * When the order has no addresses, a blank address with source "map" is handed to
     * OrderController as the departure address.
     */
    private void ensureAddresses(final UncreatedOrder order) {
        if (order == null) {
            return;
        }
        final List<AddressBeforeCreating> addresses = order.getAddresses();
        if (addresses == null || addresses.size() == 0) {
            final SuggestedAddress suggestedAddress = new SuggestedAddress("");
            final AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress, "map");
            final OrderController orderController = OrderController.getInstance();
            orderController.setDepartureAddress(address);
        }
    }

    /**
     * The request is marked combinable only when four things all hold: a client exists, a crew
     * type is selected, both allow combined orders, and CrewTypeManager reports isVtm.
     */
    private OrderForCreatingRequest applyCombinedOrders(final OrderForCreatingRequest tmpForRequest) {
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        final CrewTypeManager manager = CrewTypeManager.getInstance();
        final boolean isVtm = manager.isVtm();

        if (client != null && crewType != null && client.isUseCombinedOrders() && crewType.isUseCombinedOrders() && isVtm) {
            tmpForRequest.setCanBeCombined(true);
        }

        return tmpForRequest;
    }

    /**
     * A fake crew type is first replaced by its real counterpart. If it is still fake and no
     * non-hidden, non-isJaldaTo type exists, the default type is used. Auto search sends crew id
     * 0; otherwise the selected crew's id is sent, and with neither, crew id stays unset.
     */
    private OrderForCreatingRequest applyCrew(final UncreatedOrder order, final OrderForCreatingRequest tmpForRequest) {
        CrewType orderCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (orderCrewType instanceof FakeCrewType) {
            orderCrewType = CrewTypeManager.getInstance().getRealCrewType(orderCrewType);
        }

        List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypeList(false);
        if (crewTypes != null && !crewTypes.isEmpty()) {
            if (orderCrewType instanceof FakeCrewType) {
                // falls back to the default type only when no visible regular type exists
                boolean hasVisibleType = false;
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && !crewType.isHidden() && !crewType.isJaldaTo()) {
                        hasVisibleType = true;
                        break;
                    }
                }
                if (!hasVisibleType) {
                    orderCrewType = CrewTypeManager.getInstance().getDefaultCrewType(crewTypes);
                }
            }
        }

        if (orderCrewType != null) {
            tmpForRequest.setCrewGroup(orderCrewType.getCrewTypeId());
        }

        if (order.isUseAutoSearch()) {
            tmpForRequest.setCrewId(0);
        } else if (order.getSelectedCrew() != null) {
            tmpForRequest.setCrewId(order.getSelectedCrew().getId());
        }

        // Delivery types send only the first address. subList returns a view backed by the
        // request's own list.
        if (orderCrewType != null && orderCrewType.isDeliveryType()) {
            List<AddressAfterCreating> addresses = tmpForRequest.getAddresses();
            if (!ArrayUtils.isListEmpty(addresses)) {
                tmpForRequest.setAddresses(addresses.subList(0, 1));
            }
        }

        return tmpForRequest;
    }

    /**
     * Sets the cashless flag. It sets the bank-card flag when any card-like method is usable. It
     * attaches at most one auto-payment, checked in the order SberPay, SBP, saved card, Google
     * Pay, QR. A card counts only if the chosen key appears in the client's card list (family
     * cards for family accounts).
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private OrderForCreatingRequest applyPayment(final OrderForCreatingRequest tmpForRequest) {
        final PaymentManager manager = PaymentManager.getInstance();
        tmpForRequest.setCashless(manager.getPaymentOptions().useCashless());

        final String cardPaymentKey = manager.getPaymentOptions().getUseCard();
        final boolean useCard = manager.getPaymentOptions().useCard();
        final boolean hasCard = useCard && !TextUtils.isEmpty(cardPaymentKey) && containsCard(cardPaymentKey, getPaymentCards());
        final boolean useGooglePay = manager.getPaymentOptions().useGooglePay() && manager.isGpayEnabled();
        final boolean useQrPay = manager.getPaymentOptions().useQR() && manager.isQrPaymentUsed();
        final boolean useSberPay = manager.getPaymentOptions().useSberPay() && manager.isCardPaymentEnabled();
        // The && binds tighter than ?:, so the family SBP option is read only when SBP is enabled
        // and the account is a family one. In every other case the plain SBP option is used as it
        // is.
        final boolean useSbpPay = manager.isSbpEnabled() && isFamilyAccount() ?
                manager.getPaymentOptions().useFamilySbpPay() : manager.getPaymentOptions().useSbpPay();


        tmpForRequest.setClientUseBankCard(hasCard || useGooglePay || useQrPay || useSberPay || useSbpPay);

        // SberPay still needs a stored card. Its id is sent only when SberPay itself is enabled;
        // otherwise the auto-payment carries a null card id.
        if (useSberPay && !TextUtils.isEmpty(cardPaymentKey) && hasCard) {
            String cardId = manager.isSberPayEnabled() ? cardPaymentKey : null;
            tmpForRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardId, manager.getPaymentCurrency(), "sber_pay"));
        } else if (useSbpPay && !TextUtils.isEmpty(cardPaymentKey) && hasCard) {
            // SBP sends no card id when SBP is disabled or needs confirmation. Otherwise the
            // stored card key is sent.
            String cardId = !manager.isSbpEnabled() || manager.isSbpConfirmationRequired() ? null : cardPaymentKey;
            tmpForRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardId, manager.getPaymentCurrency(), "sbp"));
        } else if (hasCard && !useSberPay && !useQrPay && !useGooglePay && !useSbpPay && manager.isCardUsed() && !TextUtils.isEmpty(cardPaymentKey)) {
            tmpForRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardPaymentKey, manager.getPaymentCurrency(), "card"));
        } else if (manager.isGpayFlagSet() && useGooglePay) {
            GpayTransaction transaction = manager.getPaymentOptions().getGPayTransaction();
            if (transaction != null && !TextUtils.isEmpty(transaction.getCardId())) {
                tmpForRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(transaction.getCardId(), manager.getPaymentCurrency(), "gpay"));
            }
        } else if (useQrPay) {
            tmpForRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(null, manager.getPaymentCurrency(), "qr"));
        }

        return tmpForRequest;
    }

    /**
     * The phone is attached only when it is non-empty and matches the phone pattern AuthProvider
     * checks. An invalid number is dropped without an error.
     */
    private OrderForCreatingRequest applyPhoneToDial(final OrderForCreatingRequest tmpForRequest) {
        final String phoneToDial = OrderController.getInstance().getPhoneToDial();
        if (!TextUtils.isEmpty(phoneToDial) && AuthProvider.getInstance().isPhoneRegexpValid(phoneToDial)) {
            tmpForRequest.setPhoneToDial(phoneToDial);
        }
        return tmpForRequest;
    }

    /**
     * The referral code is taken from the first non-empty source: the promotion repository, then
     * the processed code, then the install referrer. It may be set to null or empty when all three
     * are absent. A compare-taxi link is applied after a partner link, so it overwrites both
     * partner fields when both exist.
     */
    private OrderForCreatingRequest applyReferral(final OrderForCreatingRequest tmpForRequest) {
        String referralRaw = PromotionRepository.getInstance().getReferralRaw();

        if (referralRaw == null || referralRaw.isEmpty()) {
            referralRaw = AuthProvider.getInstance().getProcessedCode();
        }

        if (referralRaw == null || referralRaw.isEmpty()) {
            ReferralCode code = AuthProvider.getInstance().getInstallReferrer();

            if (code != null) {
                referralRaw = code.getCode();
            }
        }

        tmpForRequest.setReferralCode(referralRaw);

        String promoCode = PromotionRepository.getInstance().getSelectedPromoCode();
        if (promoCode != null && !promoCode.isEmpty()) {
            tmpForRequest.setPromoCode(promoCode);
        }

        if (PromotionRepository.getInstance().isPartnerLinkInitialized()) {
            PartnerLink partnerLink = PromotionRepository.getInstance().getPartnerLink();
            tmpForRequest.setPartnerId(partnerLink.getPartnerId());
            tmpForRequest.setPartnerInternalCode(partnerLink.getPartnerCode());
        }

        if (PromotionRepository.getInstance().isCompareLinkInitialized()) {
            CompareTaxiLink compareTaxiLink = PromotionRepository.getInstance().getCompareTaxiLink();
            tmpForRequest.setPartnerId(compareTaxiLink.getPartnerId());
            tmpForRequest.setPartnerInternalCode(compareTaxiLink.getPartnerCode());
        }

        return tmpForRequest;
    }

    /**
     * Reads the flag from the controller's current uncreated order, not from the order passed to
     * buildCreateOrderJson.
     */
    private OrderForCreatingRequest applyCustomValidate(final OrderForCreatingRequest tmpForRequest) {
        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            tmpForRequest.setNeedCustomValidate(uncreatedOrder.isNeedCustomValidate());
        }
        return tmpForRequest;
    }

    /**
     * Returns false for a null order or no requirements. It returns true when the order has no
     * crew group, whether null or at most 0. Otherwise it is true if any requirement lists that
     * group: crew group 5 with groups [3, 5] gives true.
     */
    private boolean hasMatchingCrewGroup(final UpdatedOrder order, final @Nullable List requirements) {
        if (requirements == null || requirements.isEmpty() || order == null) {
            return false;
        }

        int selectedCrewGroupId = -1;

        if (order.getCrewGroupId() != null) {
            selectedCrewGroupId = order.getCrewGroupId();
        }

        if (selectedCrewGroupId <= 0) {
            return true;
        }

        for (final Object tmpRequirement : requirements) {
            Requirement requirement = (Requirement) tmpRequirement;
            if (requirement == null) {
                continue;
            }

            List<Integer> crewGroupIds = requirement.getCrewGroups();
            if (crewGroupIds == null || crewGroupIds.isEmpty()) {
                continue;
            }

            for (final Integer groupId : crewGroupIds) {
                if (groupId == selectedCrewGroupId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain concatenation with no separator: guid "abc" and cost "100" give "current_acceleration"
     * + "abc100". Save, get and remove all build the key this way.
     */
    private String buildAccelerationKey(@NonNull final String orderGuid, @NonNull final String defaultCost) {
        return "current_acceleration" + orderGuid + defaultCost;
    }

    /**
     * Cards of the signed-in client, used by applyPayment. With no client, a new empty list is
     * returned.
     */
    private List getPaymentCards() {
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            if (client.isFamilyAccountForSimpleUser()) {
                String thisClientGroupOwnerId = client.getPaymentGateOwnerId();
                return PaymentManager.getInstance().getCardsForFamily(thisClientGroupOwnerId);
            } else {
                return PaymentManager.getInstance().getCards();
            }
        }
        return new ArrayList();
    }

    /**
     * Requirements for the currently selected crew type; this is the list buildCreateOrderJson
     * sends.
     */
    @NonNull
    public static List getRequirements() {
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return RequirementsRepository.getInstance().getRequirementsFor(crewType, false, false);
    }

    /**
     * Builds the requirement list shown for an updated order. It copies server-added values into
     * matching user states by id, adds server-added states the list lacks and removes
     * server-removed ones. Each remaining state is then matched against the crew and common
     * requirements. Returns null for a null order or when no states remain.
     */
    @Nullable
    public static List mergeRequirements(final UpdatedOrder updatedOrder) {
        if (updatedOrder != null) {
            List<Requirement> requirements;
            final CrewType selectedCrew = updatedOrder.getUsedCrewType();
            List<RequirementState> selectedRequirementStatesByUser = updatedOrder.getRequirementsStates();
            List<RequirementState> selectedRequirementStatesFromServer = updatedOrder.getAttrsAdded();
            List<RequirementState> selectedRequirementStatesRemoveFromServer = updatedOrder.getAttrsRemoved();

            if (selectedRequirementStatesByUser != null &&
                    !selectedRequirementStatesByUser.isEmpty() &&
                    selectedRequirementStatesFromServer != null &&
                    !selectedRequirementStatesFromServer.isEmpty()) {
                // This changes the order's own state objects in place, so the server's values stay
                // on the UpdatedOrder after this call.
                for (RequirementState userState : selectedRequirementStatesByUser) {
                    for (RequirementState serverState : selectedRequirementStatesFromServer) {
                        if (userState.getId() == serverState.getId()) {
                            userState.setBooleanValue(serverState.getBooleanValue());
                            userState.setNumberValue(serverState.getNumberValue());
                            userState.setStringValue(serverState.getStringValue());
                        }
                    }
                }
            }

            // Common requirements are appended into the list returned for the crew when that list
            // exists; the merged pool is then searched for every state.
            List<Requirement> requirementsForCrew = RequirementsRepository.getInstance().getValidRequirements(selectedCrew);
            List<Requirement> commonRequirements = RequirementsRepository.getInstance().loadForCrewType(selectedCrew);
            if (requirementsForCrew != null) {
                if (commonRequirements != null && !commonRequirements.isEmpty()) {
                    requirementsForCrew.addAll(commonRequirements);
                }
                requirements = requirementsForCrew;
            } else if (commonRequirements != null && !commonRequirements.isEmpty()) {
                requirements = commonRequirements;
            } else {
                requirements = requirementsForCrew;
            }

            List<Requirement> mergedRequirementList = new ArrayList<>();

            // A fresh state list is created only when the user list is null and the server added
            // or removed something. For example, null user states with one server addition give a
            // list holding just that addition.
            if (selectedRequirementStatesByUser == null && ((selectedRequirementStatesFromServer != null && !selectedRequirementStatesFromServer.isEmpty()) || (selectedRequirementStatesRemoveFromServer != null && !selectedRequirementStatesRemoveFromServer.isEmpty()))) {
                selectedRequirementStatesByUser = new ArrayList<>();
            }

            if (selectedRequirementStatesFromServer != null && !selectedRequirementStatesFromServer.isEmpty()) {
                for (RequirementState item : selectedRequirementStatesFromServer) {
                    // contains and remove use RequirementState equality, while the copy above
                    // matched on getId.
                    if (item != null && !selectedRequirementStatesByUser.contains(item)) {
                        selectedRequirementStatesByUser.add(item);
                    }
                }
            }

            if (selectedRequirementStatesRemoveFromServer != null && !selectedRequirementStatesRemoveFromServer.isEmpty()) {
                for (RequirementState item : selectedRequirementStatesRemoveFromServer) {
                    if (item != null) {
                        selectedRequirementStatesByUser.remove(item);
                    }
                }
            }

            if (selectedRequirementStatesByUser != null && !selectedRequirementStatesByUser.isEmpty()) {
                Requirement.Value requirementValue;

                for (RequirementState item : selectedRequirementStatesByUser) {
                    if (item == null || requirements == null || requirements.isEmpty()) {
                        continue;
                    }

                    // Every matching requirement in the pool adds its own copy. A state that
                    // matches entries in both lists therefore appears twice in the result.
                    for (Requirement itemTotal : requirements) {
                        if (itemTotal != null && item.isTheSameRequirement(itemTotal)) {
                            Requirement itemCopy = new Requirement(itemTotal);

                            requirementValue = itemCopy.getValue();
                            if (requirementValue != null && requirementValue.getValueType() != null) {
                                switch (requirementValue.getValueType()) {
                                    case BOOL:
                                        requirementValue.setCurrentValue(item.getBooleanValue());
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        requirementValue.setCurrentValue(item.getNumberValue());
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> mEnumValues = requirementValue.getTypeEnumValues();
                                        if (mEnumValues != null && !mEnumValues.isEmpty()) {
                                            // The enum's number is used as an index into its
                                            // values. A missing number is treated as 0. An index
                                            // at or past the end leaves the current value unset.
                                            int position = item.getNumberValue() != null ? item.getNumberValue().intValue() : 0;
                                            if (position < mEnumValues.size()) {
                                                requirementValue.setCurrentValue(mEnumValues.get(position).getName());
                                            }
                                        }
                                        break;
                                    case STR:
                                        requirementValue.setCurrentValue(item.getStringValue());
                                        break;
                                }
                            }

                            mergedRequirementList.add(itemCopy);
                        }
                    }
                }

                return mergedRequirementList;
            }
        }

        return null;
    }

    /**
     * Casts the element to JsonObject and adds the array under requirementsName in place. When
     * toRequirementsArray returns null, the object is returned unchanged.
     */
    @Nullable
    public static JsonObject addRequirements(@Nullable final JsonElement jsonElement, @Nullable final List requirements, @NonNull final String requirementsName, @Nullable final List states, final boolean isChange, final boolean isChangeDefault) {
        if (jsonElement != null) {
            JsonObject jsonObject = (JsonObject) jsonElement;
            JsonArray jsonArray = toRequirementsArray(requirements, states, isChange, isChangeDefault);
            if (jsonArray != null) {
                jsonObject.add(requirementsName, jsonArray);
            }

            return jsonObject;
        }
        return null;
    }

    /**
     * Thrown by connectToDriver for result code 179. It extends ConnectDriverException, so a
     * caller must catch it first to tell the two cases apart.
     */
    public static class DriverUnavailableException extends ConnectDriverException {
    }

    /**
     * Unchecked, so connectToDriver can throw it alongside its declared IOException.
     */
    public static class ConnectDriverException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    /**
     * Checks only intermediate stops, skipping the first and last addresses. With 3 addresses,
     * size is 2 and only index 1 is checked. With 2 or fewer addresses, nothing is checked and the
     * result is false.
     */
    public boolean hasEmptyAddressTitle() {
        final List<AddressBeforeCreating> uncreatedOrderAddresses = Collections.unmodifiableList(OrderController.getInstance().getUncreatedOrder().getAddresses());
        AddressBeforeCreating address;
        final int size = uncreatedOrderAddresses.size() - 1;
        if (size > 1) {
            for (int i = 1; i < size; i++) {
                address = uncreatedOrderAddresses.get(i);
                if (address == null) {
                    continue;
                }
                if (address.isEmptyTitle()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or fake crew type falls back to the app-wide setting in OrderConfig.
     */
    public boolean isEstimateFinal() {
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null || crewType instanceof FakeCrewType) {
            return OrderConfig.isEstimateFinal();
        }
        return crewType.isEstimateIsFinal();
    }

    /**
     * Same rule as isEstimateFinal, but for a given crew type instead of the selected one.
     */
    public boolean isEstimateFinalFor(final CrewType crewType) {
        if (crewType == null || crewType instanceof FakeCrewType) {
            return OrderConfig.isEstimateFinal();
        }
        return crewType.isEstimateIsFinal();
    }

    /**
     * Google Pay is offered only when four things hold: it is chosen, bonuses are not in use, no
     * Google Pay confirmation is pending, and the controller is in online mode.
     */
    public boolean canPayWithGooglePay() {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        return paymentManager.getPaymentOptions().useGooglePay() &&
                !paymentManager.getPaymentOptions().useBonus() &&
                !paymentManager.isGpayConfirmationRequired() &&
                OrderController.getInstance().isOnlineMode();
    }

    /**
     * Both ends must exist and carry coordinates; intermediate stops are not checked here.
     */
    public boolean hasRouteCoordinates() {
        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return false;
        }
        final AddressBeforeCreating departureAddress = OrderController.getInstance().getUncreatedOrder().getDepartureAddress();
        final AddressBeforeCreating destinationAddress = OrderController.getInstance().getUncreatedOrder().getDestinationAddress();

        return departureAddress != null && destinationAddress != null && departureAddress.withCoordinates() && destinationAddress.withCoordinates();
    }

    /**
     * Unlike the intermediate check below, this also covers the departure and destination; null
     * entries are skipped.
     */
    public boolean hasAddressWithoutCoordinates() {
        AddressBeforeCreating address;
        final List<AddressBeforeCreating> uncreatedOrderAddresses = Collections.unmodifiableList(OrderController.getInstance().getUncreatedOrder().getAddresses());

        final int size = uncreatedOrderAddresses.size();
        for (int i = 0; i < size; i++) {
            address = uncreatedOrderAddresses.get(i);
            if (address == null) {
                continue;
            }

            if (!address.withCoordinates()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same index range as hasEmptyAddressTitle: from 1 up to, but not including, the last
     * address.
     */
    public boolean hasIntermediateWithoutCoordinates() {
        final List<AddressBeforeCreating> uncreatedOrderAddresses = Collections.unmodifiableList(OrderController.getInstance().getUncreatedOrder().getAddresses());
        final int size = uncreatedOrderAddresses.size() - 1;
        if (size > 1) {
            AddressBeforeCreating address;
            for (int i = 1; i < size; i++) {
                address = uncreatedOrderAddresses.get(i);
                if (address == null) {
                    continue;
                }

                if (!address.withCoordinates()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The match is an exact equals on card id. Empty ids, empty lists and null entries never
     * match.
     */
    public boolean containsCard(final String strCardId, final List cardInfoList) {
        if (TextUtils.isEmpty(strCardId)) {
            return false;
        }

        if (cardInfoList == null || cardInfoList.isEmpty()) {
            return false;
        }

        for (Object cardInfo : cardInfoList) {
            CardForStorage card = (CardForStorage) cardInfo;
            if (card == null) {
                continue;
            }

            if (card.getCardId().equals(strCardId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a non-positive order id, so the caller can tell that no request should be
     * sent.
     */
    @Nullable
    public JsonObject buildAuctionCostJson(final long orderId, final double cost) {
        if (orderId <= 0) {
            return null;
        }

        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("auction_cost", cost);

        return data;
    }

    /**
     * Uses the controller's updated order if there is one, or a new one built from orderId. It
     * rewrites the source time from ISO to yyyyMMddHHmmss in the US locale on that same object. It
     * then serializes only Expose fields and may attach a requirements array.
     */
    @Nullable
    public JsonObject buildUpdateOrderJson(final long orderId, final int crewGroupId) {
        if (orderId <= 0) {
            return null;
        }

        OrderController orderController = OrderController.getInstance();

        UpdatedOrder updatedOrder = orderController.getUpdatedOrder();
        UpdatedOrder copyUpdatedOrder = updatedOrder != null ? updatedOrder : new UpdatedOrder(
                orderId
        );

        Calendar tmp = DateUtils2.parseIsoDateTime(copyUpdatedOrder.getSourceTimeIso());
        copyUpdatedOrder.setSourceTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(tmp.getTime()));

        boolean isChat = isChatAvailable();
        boolean canEdit = canEditOrder();

        // When chat or editing applies, the order is wrapped by the copy constructor with the
        // canEdit flag. Only when neither applies are nulls serialized, so unset fields go out as
        // explicit nulls.
        if (isChat || canEdit) {
            copyUpdatedOrder = new UpdatedOrder(copyUpdatedOrder, canEdit);
        }

        GsonBuilder gson = new GsonBuilder();
        gson.excludeFieldsWithoutExposeAnnotation();
        if (!isChat && !canEdit) {
            gson.serializeNulls();
        }

        String json = gson.create().toJson(copyUpdatedOrder);

        try {
            JsonElement jsonElement = JsonParser.parseString(json);
            if (jsonElement != null) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject != null) {
                    // The ISO field is removed so only the reformatted source_time reaches the
                    // server.
                    jsonObject.remove("source_time_iso8601");
                    jsonElement = jsonObject;
                }

                // With chat available, the body goes out without any requirements array.
                if (isChat) {
                    return jsonElement.isJsonObject() ? (JsonObject) jsonElement : null;
                }

                List<Requirement> mRequirements;
                if (orderController.isOrderEditingEnabled()) {
                    mRequirements = RequirementsRepository.getInstance().getAllRequirements(copyUpdatedOrder.getUsedCrewType(), false);
                } else {
                    mRequirements = RequirementsRepository.getInstance().getRequirements(false);
                }

                JsonObject changed;

                if (mRequirements != null && !mRequirements.isEmpty()) {
                    // isChange is true only when the crew group changed. Then untouched values are
                    // sent as NULL_VALUE; otherwise they are sent as defaults.
                    changed = addRequirements(
                            jsonElement,
                            mRequirements,
                            "requirements",
                            copyUpdatedOrder.getRequirementsStates(),
                            orderController.isFieldChanged(UpdatedOrder.ChangedField.CREW_GROUP),
                            true
                    );
                } else {
                    changed = addEmptyRequirements(
                            jsonElement,
                            "requirements"
                    );
                }

                // This runs after serialization, so the id reaches only the hasMatchingCrewGroup
                // check below, not the JSON being sent.
                if (copyUpdatedOrder.getCrewGroupId() == null) {
                    copyUpdatedOrder.setCrewGroupId(crewGroupId);
                }

                // Only the first array entry is inspected. The array is removed when that entry
                // has no keys, or when no requirement belongs to the order's crew group.
                if (changed != null) {
                    final JsonElement requirementsElement = changed.get("requirements");
                    if (requirementsElement != null && requirementsElement.isJsonArray()) {
                        final JsonArray jsonArray = requirementsElement.getAsJsonArray();
                        if (jsonArray != null && !jsonArray.isEmpty() && jsonArray.get(0) != null) {
                            final JsonObject requirement = (JsonObject) jsonArray.get(0);
                            if (requirement != null) {
                                final Set<String> keys = requirement.keySet();
                                if (keys == null || keys.isEmpty() || !hasMatchingCrewGroup(copyUpdatedOrder, mRequirements)) {
                                    changed.remove("requirements");
                                }
                            }
                        }
                    }
                }

                return changed;
            }
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * True if any order option would be shown: cash, delivery, phone, comment, or valid
     * requirements for the selected crew type.
     */
    public boolean hasOrderOptions() {
        final boolean hasCash = PaymentManager.getInstance().isCashAllowedNow();
        final boolean hasDelivery = OrderController.getInstance().isDelivery();
        final boolean hasPhone = OrderController.getInstance().isPhoneAllowed();
        final boolean hasMessage = OrderController.getInstance().isCommentEnabled();
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        boolean hasRequirements = false;

        if (crewType != null) {
            List<Requirement> validRequirements = RequirementsRepository.getInstance().getValidRequirements(crewType);
            if (validRequirements != null && !validRequirements.isEmpty()) {
                hasRequirements = true;
            }
        }

        return hasCash || hasDelivery || hasPhone || hasMessage || hasRequirements;
    }

    /**
     * Does nothing when either part of the key is empty.
     */
    public void removeAcceleration(@NonNull final String currentOrderGuid, @NonNull final String defaultCost) {
        if (currentOrderGuid == null || currentOrderGuid.isEmpty() || defaultCost == null || defaultCost.isEmpty()) {
            return;
        }
        PreferencesStore.removeKey(buildAccelerationKey(currentOrderGuid, defaultCost));
    }

    /**
     * Writes under the same key that getAcceleration and removeAcceleration use; no empty check is
     * made here.
     */
    public void saveAcceleration(@NonNull final String accelerationCost, @NonNull final String currentOrderGuid, @NonNull final String defaultCost) {
        PreferencesStore.putString(buildAccelerationKey(currentOrderGuid, defaultCost), accelerationCost);
    }

    /**
     * Checks the param before the token. The param is sent as Gson's default serialization.
     * Success needs an HTTP success, a body and code 0. A code that cannot be read is logged and
     * gives false.
     */
    public boolean requestAuction(@NonNull final String token, @NonNull final AuctionRequestParam param) {
        if (param == null || !param.isValid()) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        final JsonObject jsonAuction = JsonParser
                .parseString(new Gson().toJson(param))
                .getAsJsonObject();
        final Response<JsonObject> response = ApiClient.getInstance().acceptAuction(token, jsonAuction);

        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject jsonObject = response.body();
            int resultCode;

            try {
                resultCode = jsonObject.get("code").getAsInt();
                return resultCode == 0;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        return false;
    }

    /**
     * Returns normally only when the body's code is 0. A missing token, missing body, non-zero
     * code or unreadable code each end in IOException. The HTTP status is not checked.
     */
    public void notifyDriver(final long orderId) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        final JsonObject jsonOrderId = buildOrderIdJson(orderId);

        if (jsonOrderId == null) {
            throw new IOException();
        }

        final Response<JsonObject> response = ApiClient.getInstance().setClientIsComing(authToken, jsonOrderId);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            int resultCode;

            try {
                resultCode = body.get("code").getAsInt();
                if (resultCode != 0) {
                    // The catch below handles only JSON errors, so this IOException reaches the
                    // caller directly.
                    throw new IOException();
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        } else {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
        }

        throw new IOException();
    }

    /**
     * A null body or missing token throws IllegalStateException. Otherwise the result carries the
     * server code, and on a non-zero code also message, incorrect_field and can_create_order from
     * "data". No body or an unreadable code gives ATTR_ERROR with an empty message.
     */
    @NonNull
    public UpdatedOrder.UpdateResult updateOrder(@Nullable final JsonObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        final String authToken = AuthProvider.getInstance().getAccessToken();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        final Response<JsonObject> response = ApiClient.getInstance().updateOrder(authToken, jsonObject);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            int resultCode;
            try {
                resultCode = body.get("code").getAsInt();

                UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
                result.code = resultCode;

                if (resultCode != 0) {
                    final JsonElement data = body.get("data");

                    if (data != null && data.isJsonObject()) {
                        JsonElement messageElement = data.getAsJsonObject().get("message");
                        JsonElement incorrectFieldElement = data.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrderElement = data.getAsJsonObject().get("can_create_order");

                        if (messageElement != null) {
                            result.message = messageElement.getAsString();
                        }

                        if (incorrectFieldElement != null) {
                            result.incorrectField = incorrectFieldElement.getAsString();
                        }

                        if (canCreateOrderElement != null) {
                            result.canCreateOrder = canCreateOrderElement.getAsBoolean();
                        }
                    }
                }

                return result;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        AppLogger.getInstance().debug(OrderManager.class, "Не удалось выполнить метод обновления заказа, response или response.body null");

        UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
        result.code = UpdatedOrder.ATTR_ERROR;
        result.message = "";
        return result;
    }

    /**
     * Same checks and success rule as requestAuction, but sent to the cancel-auction endpoint.
     */
    public boolean cancelAuction(@NonNull final String token, @NonNull final AuctionRequestParam param) {
        if (param == null || !param.isValid()) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        final JsonObject jsonAuction = JsonParser
                .parseString(new Gson().toJson(param))
                .getAsJsonObject();
        final Response<JsonObject> response = ApiClient.getInstance().cancelAuction(token, jsonAuction);

        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject jsonObject = response.body();
            int resultCode;
            try {
                resultCode = jsonObject.get("code").getAsInt();
                return resultCode == 0;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * The fee is read before the token check and sent as the penalty sum. A code equal to
     * CancelOrderException.ERROR_CODE throws that exception, and other non-zero codes throw
     * IOException. The penalty event is logged only on success with a positive fee.
     */
    public void cancelOrder(@NonNull final CreatedOrder order) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        final double fee = CancelReasonsRepository.getInstance().getFee();
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        final JsonObject data = buildCancelOrderJson(order, fee);
        if (data == null) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        final Response<JsonObject> response = ApiClient.getInstance().cancelOrder(authToken, data);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            int resultCode;
            try {
                resultCode = body.get("code").getAsInt();
                if (resultCode == CancelOrderException.ERROR_CODE) {
                    throw new CancelOrderException();
                } else if (resultCode != 0) {
                    throw new IOException();
                }

                if (fee > 0.0) {
                    sendPenaltyOrderCancelEvent();
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        } else {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, response или response.body null");
        }

        throw new IOException("request param error");
    }

    /**
     * Cancels an order known only by its id: the cancel request carries the order id alone.
     */
    public void cancelOrderById(final long orderId) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        final JsonObject data = buildOrderIdJson(orderId);
        if (authToken == null || authToken.isEmpty() || data == null) {
            throw new IOException("request param error");
        }

        final Response<JsonObject> response = ApiClient.getInstance().cancelOrder(authToken, data);
        // The has("code") check turns a body without a code into IOException instead of a failure
        // on getAsInt. No penalty, reason or analytics event goes with this cancel.
        if (response == null || response.body() == null || !response.body().has("code")
                || response.body().get("code").getAsInt() != 0) {
            throw new IOException("request unsuccessful");
        }
    }

    /**
     * Sends only the order id to the client-finish endpoint instead of the cancel endpoint. A
     * non-zero code throws IOException with a different message from the missing-body case.
     */
    public void cancelOrderWithoutPenalty(@NonNull final CreatedOrder order) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        final JsonObject data = buildCreatedOrderIdJson(order);
        if (data == null) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        final Response<JsonObject> response = ApiClient.getInstance().clientFinishOrder(authToken, data);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                if (body.get("code").getAsInt() != 0) {
                    throw new IOException("request unsuccessful");
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        } else {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, response или response.body null");
        }

        throw new IOException("request param error");
    }

    /**
     * The token is checked before the order id, so a missing token yields IOException even for an
     * invalid id. Code 179 maps to DriverUnavailableException and other non-zero codes to
     * ConnectDriverException. Both pass through the JSON-only catch.
     */
    public void connectToDriver(final long orderId) throws IOException {
        final String authToken = AuthProvider.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        if(orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }

        // Build client/driver connect request
        final JsonObject data = buildOrderIdJson(orderId);
        if (data == null) {
            throw new IOException();
        }

        final Response<JsonObject> response = ApiClient.getInstance().connectClientAndDriver(authToken, data);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            int resultCode;

            try {
                resultCode = body.get("code").getAsInt();
                if (resultCode != 0) {
                    if(resultCode == 179) {
                        throw new DriverUnavailableException();
                    } else {
                        throw new ConnectDriverException();
                    }
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        } else {
            AppLogger.getInstance().debug(OrderManager.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
        }

        throw new IOException();
    }

    /**
     * The order's guid is sent as a string alongside the body. The response is parsed with a Gson
     * that also skips final fields. A missing body or a parse failure returns a response with code
     * -1 instead of throwing.
     */
    @NonNull
    public OrderForCreatingResponse createOrder(@NonNull final String authToken, @NonNull final UncreatedOrder uncreatedOrder) {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (uncreatedOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if(uncreatedOrder.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        // Build order relevant create object
        final JsonObject orderJson = buildCreateOrderJson(uncreatedOrder);
        if (orderJson == null) {
            throw new IllegalStateException("request param error");
        }

        final Response<JsonObject> response = ApiClient.getInstance()
                .createOrder(authToken, uncreatedOrder.getCurrentGuid().toString(), orderJson);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();

            try {
                final GsonBuilder builder = new GsonBuilder();
                builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                final Gson gson = builder.create();

                return gson.fromJson(body, OrderForCreatingResponse.class);
            } catch (JsonSyntaxException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        AppLogger.getInstance().debug(OrderManager.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderForCreatingResponse response_ = new OrderForCreatingResponse();

        response_.setCode(-1);
        return response_;
    }

    /**
     * Returns null for empty arguments; otherwise it returns whatever PreferencesStore holds under
     * the acceleration key.
     */
    public String getAcceleration(final String currentOrderGuid, final String defaultCost) {
        if (currentOrderGuid == null || currentOrderGuid.isEmpty() || defaultCost == null || defaultCost.isEmpty()) {
            return null;
        }

        return PreferencesStore.getString(buildAccelerationKey(currentOrderGuid, defaultCost));
    }

    /**
     * Unlike getPaymentCards, this uses the client of the active order, looked up by id. A missing
     * order, a non-positive id or an unknown client gives an empty list.
     */
    public List getClientPaymentCards() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo client = ClientInfoRepository.getInstance().findClientById(clientId);
                if (client != null) {
                    if (client.isFamilyAccountForSimpleUser()) {
                        String thisClientGroupOwnerId = client.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().getCardsForFamily(thisClientGroupOwnerId);
                    } else {
                        return PaymentManager.getInstance().getCards();
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /***
     * @param orderId
     * @return non-empty String representing client agreement for a given order
     * @throws IOException
     */
    public String getClientAgreement(@NonNull final String authToken, final long orderId) throws IOException {
        // Bad arguments throw IllegalArgumentException, while server failures throw IOException. A
        // non-zero code uses that code as the message. An empty agreement falls through to the
        // generic IOException below.
        if(orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }
        if(authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }
        Response<JsonObject> response = ApiClient.getInstance().fetchClientAgreement(authToken, orderId);

        if(response!= null && response.isSuccessful() && response.body() != null) {
            JsonObject body = response.body();
            int resultCode;

            try {
                resultCode = body.get("code").getAsInt();
                if (resultCode != 0) {
                    throw new IOException(String.valueOf(resultCode));
                }
                final JsonObject data = body.get("data").getAsJsonObject();
                String agreement = data.get("client_agreement").getAsString();
                if(agreement != null && !agreement.isEmpty()) {
                    return agreement;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException("client agreement empty error");
    }

    /**
     * Sets the track on the given response object and returns that same object. Errors from
     * getOrderTrack reach the caller unchecked.
     */
    public OrderForStateResponse withOrderTrack(final OrderForStateResponse response) {

        ArrayList<MapGeoPosition> mTrack = getOrderTrack(response.getOrderId());
        response.setOrderTrack(mTrack);
        return response;
    }

    /**
     * Every exception in the body, including checked IOException, is rethrown through sneakyThrow,
     * so callers can get IOException although it is not declared. Code 0 parses the route into
     * positions. Code 116 and ORDER_NOT_FOUND_ERROR_CODE give an empty list, and any other code
     * throws.
     */
    public ArrayList getOrderTrack(final long orderId) {
        String authToken;

        JsonElement
                data,
                route;

        Response<JsonObject> response;

        JsonObject body;

        Integer resultCode;

        try {
            authToken = AuthProvider.getInstance().getAccessToken();

            if (orderId <= 0) {
                throw new IllegalArgumentException("order id cannot be empty");
            }

            if (TextUtils.isEmpty(authToken)) {
                throw new IllegalArgumentException("unauthorized access");
            }

            // The selected key from GarlaVexManager is passed with every route request.
            String garlaVex = GarlaVexManager.getInstance().getSelectedVtmKey();

            response = ApiClient.getInstance().fetchFactOrderRoute(orderId, authToken, garlaVex);

            if (response != null && response.body() != null) {
                body = response.body();

                try {
                    resultCode = body.get("code").getAsInt();

                    if (resultCode == 0) {
                        data = body.get("data").getAsJsonObject();
                        route = data.getAsJsonObject().get("route").getAsJsonArray();

                        final GsonBuilder builder = new GsonBuilder();
                        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                        final Gson gson = builder.create();

                        return gson.fromJson(route, new TypeToken<ArrayList<MapGeoPosition>>() {
                        }.getType());
                    } else if (resultCode != 116 && resultCode != CreatedOrder.ORDER_NOT_FOUND_ERROR_CODE) {
                        throw new IOException("unsuccessful request");
                    }

                    return new ArrayList<MapGeoPosition>();
                } catch (JsonParseException | IllegalStateException e) {
                    // A parse failure is logged and then reported by the IOException after this
                    // block, so the result is never an empty list.
                    AppLogger.getInstance().logException(e);
                }
            }

            throw new IOException("request body = null");
        } catch (Throwable throwable) {
            // rethrows checked exceptions without declaring them
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The group key comes from a string resource, and an empty key is rejected before any request.
     * Only code 0 returns the URL; everything else ends in IOException.
     */
    public String getOrderFrameUrl(final long orderId) throws IOException {
         if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
         }

        final String authToken = AuthProvider.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        final String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if(groupKey.isEmpty()) {
            throw new IllegalArgumentException("group key cannot be null");
        }

        final Response<JsonObject> response = ApiClient.getInstance().fetchOrderFrameUrl(String.valueOf(orderId), authToken, groupKey);

        if(response != null && response.body() != null) {
            final JsonObject body = response.body();

            try {
                int resultCode = body.get("code").getAsInt();
                if (resultCode == 0) {
                    final JsonObject data = body.get("data").getAsJsonObject();
                    return data.get("order_frame_url").getAsString();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }

    /**
     * The unchecked cast to T is erased, and T is inferred as RuntimeException at the call site,
     * so the compiler demands no throws clause. The method never returns; writing throw before the
     * call tells the compiler that path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
