/*
 * Gson-serialized body of the available-vehicles query, carrying the work type, ISO start time,
 * duration, addresses, requested crew groups, client id and requirements. The constructor stores
 * most arguments as given. It converts Requirement objects into the flat RequestRequirement form,
 * where each entry carries its id and at most one of a string, number or boolean value, chosen by
 * the requirement's value type.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Запрос на получение доступных машин для заказа
 */

@Keep
public class CarsForOrderBundleRequest {
    @SerializedName("order_bundle_type_id") private int workTypeId;
    @SerializedName("start_time_iso8601") private String startTime;
    @SerializedName("duration") private int duration;
    @SerializedName("addresses") private List<AddressAfterCreating> addresses;
    @SerializedName("vehicles") private List<RequestedGroup> vehicles;
    /**
     * Boxed so that null can be passed when there is no client id.
     */
    @SerializedName("client_id") private Integer clientId;
    @SerializedName("requirements") private List<RequestRequirement> requirements;

    public CarsForOrderBundleRequest(int workTypeId, String startTime, int duration,
                                     List<AddressAfterCreating> addresses, List<RequestedGroup> vehicles,
                                     Integer clientId, List<Requirement> requirements) {

        this.workTypeId = workTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
        this.clientId = clientId;
        this.requirements = initRequirementsList(requirements);
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Requirements that are null, have
     * no value or have no value type are left out. Every other requirement is added, even when its
     * type matches no case below and all three value fields stay null.
     */
    private List<RequestRequirement> initRequirementsList(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) return null;

        List<RequestRequirement> list = new ArrayList<>();

        for (Requirement requirement : requirements) {
            if (requirement == null) continue;

            Requirement.Value value = requirement.getValue();
            if (value == null) continue;

            Requirement.ValueType valueType = value.getValueType();
            if (valueType == null) continue;

            RequestRequirement requestRequirement = new RequestRequirement();

            requestRequirement.id = requirement.getRequirementId();

            // ENUM, DATE and DATE_TIME all fill num_value: an enum sends the number looked up by
            // its name, and both date types send their timestamp.
            switch (valueType) {
                case BOOL:
                    requestRequirement.booleanValue = value.getBooleanValue();
                    break;
                case NUM:
                    requestRequirement.numberValue = value.getCurrentValue();
                    break;
                case STR:
                    requestRequirement.stringValue = value.getStringValue();
                    break;
                case ENUM:
                    requestRequirement.numberValue = value.getValueByName();
                    break;
                case DATE:
                case DATE_TIME:
                    requestRequirement.numberValue = value.getTimeStampValue();
                    break;
                // Prefers the current value and otherwise falls back to the first list element.
                // For example, a null current value with the list [5.0, 7.0] sends 5.0. An empty
                // or null list leaves num_value null.
                case NUM_LIST:
                    if (value.getCurrentValue() != null) {
                        requestRequirement.numberValue = value.getCurrentValue();
                    } else {
                        List<Double> numList = value.getTypeNumListValues();
                        if (numList != null && !numList.isEmpty()) {
                            requestRequirement.numberValue = numList.get(0);
                        }
                    }
            }

            list.add(requestRequirement);
        }

        return list;
    }

    /**
     * The value fields are typed Object so each one serializes whatever type the requirement value
     * supplies and stays null when unused.
     */
    @Keep
    public static class RequestRequirement {
        @SerializedName("id") long id;
        @SerializedName("str_value") Object stringValue;
        @SerializedName("num_value") Object numberValue;
        @SerializedName("bool_value") Object booleanValue;
    }
}
