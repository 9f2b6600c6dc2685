/*
 * Turns a backend JSON response into a ListRequirements by reading an optional timestamp and the
 * array under data.crew_props. Each array element becomes a Requirement through a plain Gson
 * instance, and its current and default values are then filled from value.default_value. That
 * default may arrive as an object holding str_value, bool_value or num_value, or as a bare
 * primitive. The primitive form is first rebuilt into the object form, so a single switch handles
 * both. Requirements with no value type or no recoverable default, or with a value type the switch
 * does not handle, are left out of the result.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

public class ListRequirementsDeserializer implements JsonDeserializer<ListRequirements>
{
  @Override
  public ListRequirements deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context)
  {
    JsonObject jsonObject = json.getAsJsonObject();
    // A missing timestamp becomes -1. The data object and its crew_props array, by contrast, must
    // be present, because they are dereferenced directly.
    long timestamp = (jsonObject.get(KEY_BACKEND_TIMESTAMP) != null)
            ? jsonObject.get(KEY_BACKEND_TIMESTAMP).getAsLong()
            : -1;
    JsonArray jsonRequirementsArray = jsonObject.get(KEY_BACKEND_DATA)
            .getAsJsonObject().get("crew_props").getAsJsonArray();
    ListRequirements listRequirements = new ListRequirements();
    listRequirements.setTimestamp(timestamp);
    listRequirements.setRequirements(parseRequirements(jsonRequirementsArray));
    return listRequirements;
  }

  private List<Requirement> parseRequirements(JsonArray jsonRequirementsArray)
  {
    List<Requirement> requirements = new ArrayList<>();
    try
    {
      // A null or empty array gives an empty list.
      if (jsonRequirementsArray != null && jsonRequirementsArray.size() > 0)
      {
        // One Gson instance serves every element. It skips final, transient and static fields, and
        // it has no custom adapters registered.
        Type requirementType = new TypeToken<Requirement>() {}.getType();
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        for (JsonElement jsonRequirementObject : jsonRequirementsArray)
        {
          if (jsonRequirementObject == null)
            continue;
          // Parse requirement
          Requirement requirement = gson.fromJson(jsonRequirementObject, requirementType);
          // Set default value and current value
          Requirement.ValueType valueType = requirement.getValue().getValueType();
          // Stays null when value has no default_value, and a null here later drops the
          // requirement.
          JsonObject jsonDefaultValueObject = null;
          // We need to handle different cases (when default_value as object or as primitive)
          try
          {
            // This works when default_value is an object or is missing. When default_value is a
            // primitive, the cast inside getAsJsonObject throws ClassCastException, which sends
            // control to the catch below.
            jsonDefaultValueObject = jsonRequirementObject.getAsJsonObject()
                    .getAsJsonObject(KEY_VALUE)
                    .getAsJsonObject(KEY_DEFAULT_VALUE);
          }
          catch (ClassCastException castException)
          {
            // Rebuilds the primitive in the object form, under the key the second switch reads for
            // this type. For example, a BOOL default of true becomes {"bool_value": true}.
            switch (valueType)
            {
              case BOOL:
              {
                jsonDefaultValueObject = new JsonObject();
                boolean boolValue = jsonRequirementObject
                    .getAsJsonObject()
                    .getAsJsonObject(KEY_VALUE)
                    .getAsJsonPrimitive(KEY_DEFAULT_VALUE)
                    .getAsBoolean();
                jsonDefaultValueObject.addProperty(KEY_BOOL_VALUE, boolValue);
                break;
              }

              // Number lists and both date types share num_value with NUM, so the primitive is
              // read as a double here and converted per type later.
              case NUM:
              case NUM_LIST:
              case DATE:
              case DATE_TIME:
              {
                jsonDefaultValueObject = new JsonObject();
                double numValue = jsonRequirementObject
                    .getAsJsonObject()
                    .getAsJsonObject(KEY_VALUE)
                    .getAsJsonPrimitive(KEY_DEFAULT_VALUE)
                    .getAsDouble();
                jsonDefaultValueObject.addProperty(KEY_NUM_VALUE, numValue);
                break;
              }

              case ENUM:
                // A primitive ENUM default is a name. It is looked up among the type's enum
                // values, and the matching numeric value is stored as num_value. For example, the
                // name "b" among [{a,0},{b,1}] gives num_value 1. If no name matches, the object
                // stays empty and the requirement is kept with no default set.
                String enumName = jsonRequirementObject
                    .getAsJsonObject()
                    .getAsJsonObject(KEY_VALUE)
                    .getAsJsonPrimitive(KEY_DEFAULT_VALUE)
                    .getAsString();
                jsonDefaultValueObject = new JsonObject();
                // Parse ENUM by name
                List<Requirement.EnumValue> typeEnumValues = requirement.getValue().getTypeEnumValues();
                if (typeEnumValues != null && !typeEnumValues.isEmpty())
                {
                  for (Requirement.EnumValue enumValue : typeEnumValues)
                  {
                    if (enumValue.getName() != null && enumValue.getName().equals(enumName))
                    {
                      jsonDefaultValueObject.addProperty(KEY_NUM_VALUE, enumValue.value);
                      break;
                    }
                  }
                }
                break;

              case STR:
              {
                jsonDefaultValueObject = new JsonObject();
                String strValue = jsonRequirementObject
                    .getAsJsonObject()
                    .getAsJsonObject(KEY_VALUE)
                    .getAsJsonPrimitive(KEY_DEFAULT_VALUE)
                    .getAsString();
                jsonDefaultValueObject.addProperty(KEY_STR_VALUE, strValue);
                break;
              }
            }
          }

          // Skipping here means the requirement is never added to the result.
          if (valueType == null || jsonDefaultValueObject == null
              || !jsonDefaultValueObject.isJsonObject())
          {
            continue;
          }

          // Each case below sets both the current and the default value, so a requirement starts
          // with its current value equal to its default.
          switch (valueType)
          {
            case BOOL:
            {
              JsonElement defaultValue = jsonDefaultValueObject.get(KEY_BOOL_VALUE);
              // We can use |defaultValue| only if it's non-null
              if (defaultValue != null)
              {
                requirement.getValue().setCurrentValue(defaultValue.getAsBoolean());
                requirement.getValue().setDefaultValue(defaultValue.getAsBoolean());
              }
              break;
            }

            case STR:
            {
              JsonElement defaultValue = jsonDefaultValueObject.get(KEY_STR_VALUE);
              if (defaultValue != null)
              {
                requirement.getValue().setCurrentValue(defaultValue.getAsString());
                requirement.getValue().setDefaultValue(defaultValue.getAsString());
              }
              break;
            }

            case DATE:
            case DATE_TIME:
            {
              // Dates are stored as longs. A double num_value is truncated, so 1.5e9 becomes
              // 1500000000.
              JsonElement dateValue = jsonDefaultValueObject.get(KEY_NUM_VALUE);
              if (dateValue != null)
              {
                requirement.getValue().setCurrentValue(dateValue.getAsLong());
                requirement.getValue().setDefaultValue(dateValue.getAsLong());
              }
              // The seconds flag is read from the value object independently of the default, and
              // it is applied only when present.
              JsonPrimitive primitiveUseSeconds =
                  jsonRequirementObject
                      .getAsJsonObject()
                      .getAsJsonObject(KEY_VALUE)
                      .getAsJsonPrimitive(KEY_DATE_USE_SECONDS);
              if (primitiveUseSeconds != null)
              {
                requirement
                    .getValue()
                    .setUseSecondsForDateTime(primitiveUseSeconds.getAsBoolean());
              }
              break;
            }

            case ENUM:
              // The ENUM default is used as an index into the type's string list. For example,
              // num_value 1 with the list ["x","y"] selects "y". The index must be below the list
              // size, otherwise no value is set.
              List<String> typeStrListValues = requirement.getValue().getTypeStrListValues();
              JsonElement enumValueIndex = jsonDefaultValueObject.get(KEY_NUM_VALUE);
              // Parse ENUM by index
              if (enumValueIndex != null)
              {
                try
                {
                  int index = enumValueIndex.getAsInt();
                  // Check if values exists and set value
                  if (typeStrListValues != null && !typeStrListValues.isEmpty()
                      && index < typeStrListValues.size())
                  {
                    requirement.getValue().setCurrentValue(typeStrListValues.get(index));
                    requirement.getValue().setDefaultValue(typeStrListValues.get(index));
                  }
                }
                catch (ClassCastException exception)
                {
                  AppLogger.getInstance().logException(exception);
                }
              }
              break;

            case NUM:
            {
              // Decimal requirements keep the fraction. Integral ones go through getAsLong, so a
              // default of 2.7 becomes 2.
              if (requirement.getValue().isDecimalValue())
              {
                JsonElement defaultValue = jsonDefaultValueObject.get(KEY_NUM_VALUE);
                // We can use |defaultValue| only if it's non-null
                if (defaultValue == null)
                  break;
                requirement.getValue().setCurrentValue(defaultValue.getAsDouble());
                requirement.getValue().setDefaultValue(defaultValue.getAsDouble());
              }
              else
              {
                JsonElement defaultValue = jsonDefaultValueObject.get(KEY_NUM_VALUE);
                // We can use |defaultValue| only if it's non-null
                if (defaultValue == null)
                  break;
                requirement.getValue().setCurrentValue(defaultValue.getAsLong());
                requirement.getValue().setDefaultValue(defaultValue.getAsLong());
              }
              break;
            }

            case NUM_LIST:
            {
              // The default is accepted only if the list contains it, compared through
              // Double.equals. For example, 5.0 matches a list holding 5.0. Otherwise the
              // requirement is kept with no default set.
              List<Double> typeNumListValues = requirement.getValue().getTypeNumListValues();
              JsonElement numValueElement = jsonDefaultValueObject.get(KEY_NUM_VALUE);
              if (numValueElement != null)
              {
                double numValue = numValueElement.getAsDouble();
                if (typeNumListValues != null && !typeNumListValues.isEmpty()
                        && typeNumListValues.contains(numValue))
                {
                  requirement.getValue().setCurrentValue(numValue);
                  requirement.getValue().setDefaultValue(numValue);
                }
              }
              break;
            }

            default:
              // Unhandled value types skip the add below.
              continue;
          }
          // Only requirements that reach this point after one of the handled cases appear in the
          // result.
          requirements.add(requirement);
        }
      }
    }
    catch (JsonParseException | NullPointerException exception)
    {
      // One failing element ends the loop, and the requirements collected before it are still
      // returned.
      AppLogger.getInstance().logException(exception);
    }
    return requirements;
  }

  /**
   * These keys must match the backend response and ListRequirementsSerializer, which writes
   * timestamp and data under the same names.
   */
  private static final String KEY_BACKEND_TIMESTAMP = "timestamp";
  private static final String KEY_BACKEND_DATA = "data";
  private static final String KEY_VALUE = "value";
  private static final String KEY_DEFAULT_VALUE = "default_value";
  private static final String KEY_STR_VALUE = "str_value";
  private static final String KEY_BOOL_VALUE = "bool_value";
  private static final String KEY_NUM_VALUE = "num_value";
  private static final String KEY_DATE_USE_SECONDS = "type_date_time_use_seconds";
}
