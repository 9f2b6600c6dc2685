/*
 * Holds one requirement's chosen value keyed by id, in one of three nullable fields (boolean,
 * number, string), filled by Gson or built from a Requirement. Identity is the id alone: equals,
 * hashCode and the lookup methods compare only id. isValueChanged compares values, which lets
 * callers tell a changed selection from an unchanged one for the same requirement.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.io.Serializable;
import java.util.List;

@Keep
public class RequirementState implements Serializable {

    /**
     * No-argument constructor that Gson can use before setting fields from JSON.
     */
    public RequirementState() {
    }

    /**
     * Copies the id, then fills only the field matching the value's type and leaves the other two
     * null; a null requirement leaves id 0, and a null value leaves only the id set.
     */
    public RequirementState(Requirement requirement) {
        if (requirement == null) return;
        this.id = requirement.getRequirementId();
        if (requirement.getValue() == null) return;
        double decimalValue = 0;
        switch (requirement.getValue().getValueType()) {

            case BOOL:
                booleanValue = requirement.getValue().getBooleanValue();
                break;
            case NUM:
            case NUM_LIST:
                // For NUM types the decimal value wins if non-zero, otherwise the number value,
                // otherwise 0; an unchanged value always gives 0.0. Example: decimal 0 and number
                // 3 give 3.0.
                if (requirement.getValue().isValueChanged()) {
                    if (requirement.getValue().getDecimalValue() != 0) {
                        decimalValue = requirement.getValue().getDecimalValue();
                    } else if (requirement.getValue().getNumberValue() != 0) {
                        decimalValue = requirement.getValue().getNumberValue();
                    }
                }
                numberValue = decimalValue;
                break;
            case STR:
                stringValue = requirement.getValue().getStringValue();
                break;
            case ENUM:
                List<Requirement.EnumValue> enumValues = requirement.getValue().getTypeEnumValues();
                // An empty enum list leaves numberValue null, and a chosen name matching no entry
                // also leaves it null.
                if (enumValues.isEmpty()) return;
                // the number value is set only when an enum value with the selected name exists
                for(Requirement.EnumValue value : enumValues){
                    if (value.getName().equals(requirement.getValue().getStringValue())) {
                        decimalValue = value.value;
                        numberValue = decimalValue;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Copies all four fields; the Boolean, Double and String values are immutable, so the two
     * objects share no mutable state.
     */
    public RequirementState(RequirementState requirementState) {
        if (requirementState == null) return;
        this.id = requirementState.id;
        this.booleanValue = requirementState.booleanValue;
        this.numberValue = requirementState.numberValue;
        this.stringValue = requirementState.stringValue;
    }

    @SerializedName("id")
    private long id;

    @SerializedName("bool_value")
    private Boolean booleanValue;

    @SerializedName("num_value")
    private Double numberValue;

    @SerializedName("str_value")
    private String stringValue;

    public long getId() {
        return id;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the first non-null requirement whose id equals this id, or null for a null or empty
     * list or no match.
     */
    public Requirement getTheSameRequirement(List<Requirement> stateRequirements) {
        if (stateRequirements == null || stateRequirements.isEmpty()) {
            return null;
        }
        for (Requirement requirement : stateRequirements) {
            if (requirement == null) {
                continue;
            }
            if (isTheSameRequirement(requirement)) {
                return requirement;
            }
        }
        return null;
    }

    public boolean isTheSameRequirement(Requirement requirement) {
        if (requirement == null) return false;
        return requirement.getRequirementId() == id;
    }

    /**
     * Equal when ids match regardless of values, so a set or map keeps one entry per id.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        RequirementState that = (RequirementState) object;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int by the same steps as Long.hashCode, keeping it consistent
        // with equals.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Only the first non-null field of this object is compared, in the order boolean, number,
     * string; if all three are null the result is false. Example: numberValue 2.0 against
     * that.numberValue null gives true.
     */
    public boolean isValueChanged(RequirementState that) {
        if (that == null) return false;
        if (booleanValue != null) return booleanValue != that.booleanValue;
        // Double.compare treats two NaNs as equal and 0.0 and -0.0 as different.
        if (numberValue != null) return that.numberValue == null || Double.compare(numberValue, that.numberValue) != 0;
        if (stringValue != null) return !stringValue.equals(that.stringValue);
        return false;
    }

    @Override
    public String toString() {
        return "RequirementState{" +
                "id=" + id +
                ", booleanValue=" + booleanValue +
                ", numberValue=" + numberValue +
                ", stringValue='" + stringValue + '\'' +
                '}';
    }
}
