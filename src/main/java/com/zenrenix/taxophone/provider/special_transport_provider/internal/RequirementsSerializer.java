/*
 * Converts a list of Requirement into the JSON array sent with a bundle request, one object per
 * requirement holding its "id" and a value key chosen by the value type. Null entries and entries
 * with unlisted value types are skipped. A requirement with no value or no value type makes the
 * whole result null.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

import app.util3.NumberUtils;

public abstract class RequirementsSerializer {
    public static JsonArray serialize(List requirements) {
        // Returns null rather than an empty array, so the caller leaves the key out.
        if ((requirements == null) || requirements.isEmpty()) {
            return null;
        }

        Requirement requirement;
        JsonObject jsonRequirement;
        Requirement.Value requirementValue;
        JsonArray jsonRequirements = new JsonArray();

        for (int i = 0; i < requirements.size(); i++) {
            requirement = (Requirement) requirements.get(i);

            if (requirement == null) {
                continue;
            }

            jsonRequirement = new JsonObject();

            jsonRequirement.addProperty("id", requirement.getRequirementId());

            requirementValue = requirement.getValue();

            // This discards entries already built: for [A with a value, B without] the method
            // returns null, not [A].
            if (requirementValue == null || requirementValue.getValueType() == null) {
                return null;
            }

            switch (requirementValue.getValueType()) {
                case BOOL: {
                    jsonRequirement.addProperty("bool_value", requirementValue.getBooleanValue());
                    break;
                }
                case NUM: {
                    // Decimal values go out as a Number and others as the integer value, both
                    // under "num_value".
                    if (requirementValue.isDecimalValue()) {
                        jsonRequirement.addProperty("num_value", (Number) requirementValue.getDecimalValue());
                    } else {
                        jsonRequirement.addProperty("num_value", requirementValue.getNumberValue());
                    }
                    break;
                }
                case NUM_LIST: {
                    double numListValue = requirementValue.getDecimalValue();

                    // The decimal value is narrowed to float only for the count. When the count is
                    // zero the int cast writes 3.0 as 3; otherwise the double is written.
                    int decimalPlaces = NumberUtils.countDecimalPlaces((float) numListValue);
                    if (decimalPlaces != 0) {
                        jsonRequirement.addProperty("num_value", (Number) numListValue);
                    } else {
                        jsonRequirement.addProperty("num_value", (int) numListValue);
                    }

                    // the current value, or else the first list value, replaces the one set above
                    if (requirementValue.getCurrentValue() != null) {
                        if (requirementValue.getCurrentValue() instanceof Number) {
                            jsonRequirement.addProperty("num_value", (Number) requirementValue.getCurrentValue());
                        } else {
                            // A current value that is not a Number is sent as 0.
                            jsonRequirement.addProperty("num_value", 0);
                        }
                    } else {
                        List numListValues = requirementValue.getTypeNumListValues();
                        // With neither a current value nor list values, the value written above
                        // stays.
                        if ((numListValues != null) && !numListValues.isEmpty()) {
                            jsonRequirement.addProperty("num_value", (Number) numListValues.get(0));
                        }
                    }
                    break;
                }
                case STR: {
                    jsonRequirement.addProperty("str_value", requirementValue.getStringValue());
                    break;
                }
                case DATE:
                case DATE_TIME: {
                    // Both date kinds send the timestamp under "num_value".
                    jsonRequirement.addProperty("num_value", requirementValue.getTimeStampValue());
                    break;
                }
                case ENUM: {
                    // Enums also go out as "num_value", taken from getValueByName.
                    jsonRequirement.addProperty("num_value", requirementValue.getValueByName());
                    break;
                }
                default:
                    // continue skips the add below, so unlisted value types produce no entry.
                    continue;
            }

            jsonRequirements.add(jsonRequirement);
        }

        return jsonRequirements;
    }
}
