/*
 * Gson deserializer that turns a server work-type JSON object into a WorkType and resolves its
 * requirements against RequirementsRepository. The four scalar fields are strict: if any is
 * missing or has the wrong type, the whole work type comes back as null. Requirements are lenient:
 * an entry that fails to parse is logged and dropped, an unknown id is dropped silently, and the
 * other entries are kept. Where the server sends a value, it is written as both the requirement's
 * current and default value, which is what resetRequirementValues in CrewTypeLookup restores.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import app.departure.DepartureTimeManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.log.AppLogger;

import requirements.RequirementsRepository;

public class WorkTypeDeserializer implements JsonDeserializer<WorkType> {

    /**
     * A missing field makes get return null, so the chained getAs call throws
     * NullPointerException. That exception is caught like a parse error: it is logged, and null is
     * returned instead of a half-filled WorkType.
     */
    @Override
    public WorkType deserialize(JsonElement  json, Type typeOfT, JsonDeserializationContext context) {
        WorkType workType = new WorkType();
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null) {
            return workType;
        }
        try {
            workType.setId(jsonObject.get("id").getAsInt());
            workType.setDefaultDuration(jsonObject.get("default_duration").getAsInt());
            workType.setName(jsonObject.get("name").getAsString());
            workType.setCanChangeDuration(jsonObject.get("can_change_duration").getAsBoolean());

            JsonElement requirements = jsonObject.get("requirements");
            workType.setRequirements(parseRequirements(requirements));
        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException err) {
            AppLogger.getInstance().logException(err);
            return null;
        }
        return workType;
    }

    /**
     * Reads a JSON array of requirement objects, and null input gives an empty list. A non-array
     * element makes getAsJsonArray throw IllegalStateException, which is logged, and the
     * still-empty list is returned. Entries for which parseRequirement returns null are left out,
     * so the result can be shorter than the array.
     */
    public static List parseRequirements(JsonElement jsonElement) {
        List<Requirement> requirementList = new ArrayList<>();
        if (jsonElement == null) {
            return requirementList;
        }
        try {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if (jsonArray == null || jsonArray.size() <= 0) {
                return requirementList;
            }
            Requirement requirement;
            for(JsonElement element: jsonArray) {
                requirement = parseRequirement(element);
                if(requirement!=null) {
                    requirementList.add(requirement);
                }
            }
        } catch (JsonParseException | NullPointerException | IllegalStateException err) {
            AppLogger.getInstance().logException(err);
        }
        return requirementList;
    }

    /**
     * Looks the requirement up by its id in RequirementsRepository and fills in its value
     * according to that requirement's value type. The JSON supplies only the id and one of
     * num_value, bool_value or str_value. Returns null for an unknown id or any read error, and
     * the requirement unchanged when the matching value field is absent.
     */
    private static Requirement parseRequirement(JsonElement jsonElement) {
        Requirement requirement = null;
        if (jsonElement == null) {
            return requirement;
        }
        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (jsonObject == null) {
                return requirement;
            }
            int id = jsonObject.get("id").getAsInt();

            requirement = RequirementsRepository.getInstance().getRequirementAt(id);
            if (requirement == null) {
                return null;
            }
            switch(requirement.getValue().getValueType()) {
                case DATE:
                case DATE_TIME:
                    // num_value holds seconds since the epoch, and only positive values are used.
                    // It is multiplied by 1000 into milliseconds before the offset shift:
                    // num_value 1000 gives 1,000,000 ms, and an offset of 10800 seconds then moves
                    // it back by 10,800,000 ms.
                    JsonElement element = jsonObject.get("num_value");
                    if (element != null && element.getAsLong() > 0) {
                        Long timestampFromServer = element.getAsLong() * 1000;
                        Date dateFromServer = new Date();
                        dateFromServer.setTime(timestampFromServer);

                        Calendar dateCalendar = Calendar.getInstance();
                        dateCalendar.setTime(dateFromServer);
                        // Subtract the UTC offset from the server timestamp
                        dateCalendar.add(Calendar.SECOND, -DepartureTimeManager.getInstance().getUtcOffsetSeconds());

                        requirement.getValue().setCurrentValue(dateCalendar.getTimeInMillis());
                        requirement.getValue().setDefaultValue(dateCalendar.getTimeInMillis());
                    }
                    break;
                case ENUM:
                    // num_value is an index into the requirement's string choices: index 2 with
                    // three choices selects the third string. An index equal to or past the list
                    // size leaves the value unset.
                    List<String> values = requirement.getValue().getTypeStrListValues();
                    JsonElement vEnumElement = jsonObject.get("num_value");
                    if (vEnumElement != null) {
                        int enumIndex = vEnumElement.getAsInt();
                        if (values != null && !values.isEmpty() && enumIndex < values.size()) {
                            requirement.getValue().setCurrentValue(values.get(enumIndex));
                            requirement.getValue().setDefaultValue(values.get(enumIndex));
                        }
                    }
                    break;
                case NUM:
                    // Whether the number is read as a double or a long follows the requirement's
                    // own decimal flag, not the form of the JSON number.
                    if (requirement.getValue().isDecimalValue()) {
                        JsonElement vDoubleElement = jsonObject.get("num_value");
                        if (vDoubleElement != null) {
                            requirement.getValue().setCurrentValue(vDoubleElement.getAsDouble());
                            requirement.getValue().setDefaultValue(vDoubleElement.getAsDouble());
                        }
                    } else {
                        JsonElement vLongElement = jsonObject.get("num_value");
                        if (vLongElement != null) {
                            requirement.getValue().setCurrentValue(vLongElement.getAsLong());
                            requirement.getValue().setDefaultValue(vLongElement.getAsLong());
                        }
                    }
                    break;
                case NUM_LIST:
                    // The number is accepted only if it is one of the allowed list values.
                    // contains compares boxed Double values with equals, so the server number must
                    // match an allowed value exactly: 2.5 is set only when 2.5 is in the list.
                    List<Double> numListValues = requirement.getValue().getTypeNumListValues();
                    JsonElement vDoubleListElement = jsonObject.get("num_value");
                    if (vDoubleListElement != null) {
                        double num = vDoubleListElement.getAsDouble();
                        if (numListValues != null && !numListValues.isEmpty() && numListValues.contains(num)) {
                            requirement.getValue().setCurrentValue(num);
                            requirement.getValue().setDefaultValue(num);
                        }
                    }
                    break;
                case BOOL:
                    // Booleans and strings come from their own fields, bool_value and str_value,
                    // rather than from num_value.
                    JsonElement vBoolElement = jsonObject.get("bool_value");
                    if (vBoolElement != null) {
                        requirement.getValue().setCurrentValue(vBoolElement.getAsBoolean());
                        requirement.getValue().setDefaultValue(vBoolElement.getAsBoolean());
                    }
                    break;
                case STR:
                    JsonElement vStringElement = jsonObject.get("str_value");
                    if (vStringElement !=null) {
                        requirement.getValue().setCurrentValue(vStringElement.getAsString());
                        requirement.getValue().setDefaultValue(vStringElement.getAsString());
                    }
                    break;
                default:
                    break;
            }

        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException | IllegalStateException err) {
            AppLogger.getInstance().logException(err);
            return null;
        }

        return requirement;
    }
}
