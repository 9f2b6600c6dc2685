/*
 * Requirement models one configurable attribute as Gson reads it from JSON keys. It carries an id,
 * a name, crew group lists, flags for where it may be used (orders, bundles, feedback and each
 * feedback rating) and a nested Value. Value holds the value type, numeric and string limits, enum
 * choices, a default value and a current value, both as raw Objects. Its typed getters check
 * valueType and the runtime class and fall back to 0, false or null. isValueChanged and
 * isNeedToShowAttr compare the current value against the default. EnumValue names are localized
 * through Translatable.getSelectedLanguageCode(), and restoreDefault copies the default back into
 * the current value.
 */
package com.zenrenix.taxophone.provider.requirements_provider.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.departure.DepartureTimeManager;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.core.models.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.log.AppLogger;

@Keep
public class Requirement extends Translatable {
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;
    @SerializedName("crew_groups_for_client_feedback")
    private List<Integer> crewGroupsForFeedback;
    @SerializedName("index")
    private int index;
    @SerializedName("id")
    private long requirementId;
    @SerializedName("value")
    private Value value;
    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders;
    @SerializedName("can_use_for_order_bundles")
    private boolean canUseForOrderBundles;
    @SerializedName("can_use_for_client_feedback")
    private boolean canUseForFeedback;
    @SerializedName("car_search_acceleration")
    private boolean acceleration;
    @SerializedName("tips")
    private boolean tips;
    @SerializedName("use_for_client_feedback_rating_0")
    private boolean useForRating0;
    @SerializedName("use_for_client_feedback_rating_1")
    private boolean useForRating1;
    @SerializedName("use_for_client_feedback_rating_2")
    private boolean useForRating2;
    @SerializedName("use_for_client_feedback_rating_3")
    private boolean useForRating3;
    @SerializedName("use_for_client_feedback_rating_4")
    private boolean useForRating4;
    @SerializedName("use_for_client_feedback_rating_5")
    private boolean useForRating5;

    /**
     * Has no SerializedName, so Gson binds it by its field name. It is changed only through
     * setSelectedFeedback and is carried over by the copy constructor.
     */
    private boolean selectedFeedback;

    /**
     * Picks the drawable in getImageForFeedback.
     */
    @SerializedName("icon_index")
    private int iconIndex;

    /**
     * Formatted with iconIndex, so an iconIndex of 3 becomes the resource name ic_feedback_3.
     */
    private final static String FILE_NAME_PREFIX = "ic_feedback_%d";

    /**
     * Looks up a drawable by its built name in the application's own package. Locale.US keeps the
     * digits ASCII whatever the device locale is. getIdentifier returns 0 when no such drawable
     * exists, and the check then falls back to ic_answer_default.
     */
    public static int getImageForFeedback(Requirement requirement) {
        Context context   = TaxophoneApplication.instance();
        String  package_ = context.getPackageName();
        String  imageName = String.format(Locale.US, FILE_NAME_PREFIX, requirement.iconIndex);
        int     res_id    = context.getResources().getIdentifier(imageName, "drawable", package_);
        return res_id > 0 ? res_id : R.drawable.ic_answer_default;
    }

    public Requirement() {
    }

    /**
     * Makes a shallow copy. name and crewGroups share references with src, while
     * crewGroupsForFeedback and translations get new lists holding the same elements. translations
     * is never null afterwards. src.value must be non-null, because Value's copy constructor
     * dereferences it.
     */
    public Requirement(Requirement src) {
        this.requirementId = src.requirementId;
        this.name = src.name;
        this.crewGroups = src.crewGroups;
        this.acceleration = src.acceleration;
        this.canUseInOrders = src.canUseInOrders;
        this.canUseForOrderBundles = src.canUseForOrderBundles;
        this.canUseForFeedback = src.canUseForFeedback;
        if (src.crewGroupsForFeedback != null) {
            this.crewGroupsForFeedback = new ArrayList<>(src.crewGroupsForFeedback);
        }
        this.value = new Value(src.value);
        this.index = src.index;
        this.tips = src.tips;
        this.useForRating0 = src.useForRating0;
        this.useForRating1 = src.useForRating1;
        this.useForRating2 = src.useForRating2;
        this.useForRating3 = src.useForRating3;
        this.useForRating4 = src.useForRating4;
        this.useForRating5 = src.useForRating5;
        this.selectedFeedback = src.selectedFeedback;
        this.iconIndex = src.iconIndex;
        if (src.translations != null) {
            translations = new ArrayList<>(src.translations);
        } else {
            translations = new ArrayList<>();
        }
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public List<Integer> getCrewGroupsForFeedback() {
        // A null field yields a fresh empty list, so adding to that result does not store anything
        // in this object.
        return crewGroupsForFeedback == null ? new ArrayList<>() : crewGroupsForFeedback;
    }

    public int getIndex() {
        return index;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Value getValue() {
        return value;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isCanUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    public boolean isRequirement() {
        // Only positive ids count, so an id of 0 or any negative id returns false.
        return requirementId > 0;
    }

    public boolean isTips() {
        return tips;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both id and getName() match. The argument's getName() is the receiver of
        // equals, so it must be non-null.
        return obj instanceof Requirement &&
               ((Requirement) obj).requirementId == this.requirementId &&
               ((Requirement) obj).getName().equals(this.getName());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because equal objects share an id. Ids beyond the int range wrap:
        // 4294967297 hashes to 1.
        return (int) this.requirementId;
    }

    @Override
    public String toString() {
        return requirementId + " " + getName() + " " + (value == null ? "" : value);
    }

    public void restoreDefault() {
        // Assigns the default object itself to the current value, without copying it. Does nothing
        // when there is no Value.
        if (this.value != null)
            Value.assignCurrentValue(this.value, Value.extractDefaultValue(this.value));
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public boolean isUseAttrForRating(Rating rating) {
        // Maps each Rating constant to its own use_for_client_feedback_rating flag. A null rating
        // returns false.
        if (rating == null) {
            return false;
        }
        switch (rating) {
            case RATING_0:
                return this.useForRating0;
            case RATING_1:
                return this.useForRating1;
            case RATING_2:
                return this.useForRating2;
            case RATING_3:
                return this.useForRating3;
            case RATING_4:
                return this.useForRating4;
            case RATING_5:
                return this.useForRating5;
        }
        return false;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @Keep
    public static class Value {
        public static final String EMPTY_STRING_LIST_VALUE = "\u2014";

        @SerializedName("value_type")
        private ValueType        valueType;
        @SerializedName("type_num_frac_len")
        private int              typeNumFracLen;
        @SerializedName("type_num_increment")
        private double           typeNumIncrement;
        @SerializedName("type_num_min_value")
        private double           typeNumMinValue;
        @SerializedName("type_num_max_value")
        private double           typeNumMaxValue;
        @SerializedName("type_numlist_values")
        private List<Double>     typeNumListValues;
        @SerializedName("type_str_max_len")
        private int              typeStrMaxLen;
        @SerializedName("type_enum_values")
        private List<EnumValue>  typeStrListValues;
        @SerializedName("default_value")
        private Object           defaultValue;
        @SerializedName("type_date_time_use_seconds")
        private boolean          useSecondsForDateTime;
        /**
         * Has no SerializedName, so Gson binds it by its field name. Holds whatever object
         * setCurrentValue or restoreDefault last stored, and the typed getters inspect its runtime
         * class.
         */
        private Object           currentValue;

        /**
         * typeNumListValues, currentValue and defaultValue share references with src.
         * typeStrListValues gets a new list holding the same EnumValue objects.
         */
        Value(Value src) {
            this.valueType = src.valueType;
            this.typeNumFracLen = src.typeNumFracLen;
            this.typeNumIncrement = src.typeNumIncrement;
            this.typeNumMinValue = src.typeNumMinValue;
            this.typeNumMaxValue = src.typeNumMaxValue;
            this.typeNumListValues = src.typeNumListValues;
            this.typeStrMaxLen = src.typeStrMaxLen;
            if (src.typeStrListValues != null) {
                this.typeStrListValues = new ArrayList<>(src.typeStrListValues);
            }
            this.currentValue = src.currentValue;
            this.defaultValue = src.defaultValue;
            this.useSecondsForDateTime = src.useSecondsForDateTime;
        }

        /**
         * Reverse lookup. It finds the EnumValue whose translation for the selected language
         * equals currentValue's text and returns that entry's base name. The language match
         * ignores case, but the text match does not. It returns null when there are no choices, no
         * language or no match.
         */
        private Object getInnerCurrentValue() {
            if (typeStrListValues == null || typeStrListValues.isEmpty()) {
                return null;
            }
            final String currentLanguage = Translatable.getSelectedLanguageCode();
            if (currentLanguage == null || currentLanguage.isEmpty()) {
                return null;
            }
            for (EnumValue enumValue : typeStrListValues) {
                if (enumValue.translations != null && !enumValue.translations.isEmpty()) {
                    for (Translation translation : enumValue.translations) {
                        if (translation.languageCode.equalsIgnoreCase(currentLanguage)) {
                            if ((currentValue != null) && translation.name.equals(currentValue.toString())) {
                                return enumValue.name;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The float literal widens to 1.0. It is the step returned when no increment was supplied.
         */
        final private static double MINIMUM_INCREMENT = 1f;

        /**
         * Package-level accessor used by Requirement.restoreDefault.
         */
        static Object extractDefaultValue(Value value) {
            return value.defaultValue;
        }

        static void assignCurrentValue(Value value, Object currentValue) {
            value.currentValue = currentValue;
        }

        public boolean getBooleanDefaultValue() {
            // Returns false unless the type is BOOL and the default really is a Boolean.
            if (valueType == ValueType.BOOL && defaultValue instanceof Boolean) {
                try {
                    return (Boolean) defaultValue;
                } catch (ClassCastException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            return false;
        }

        public boolean getBooleanValue() {
            if (valueType == ValueType.BOOL && currentValue instanceof Boolean) {
                try {
                    return (Boolean) currentValue;
                } catch (ClassCastException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            return false;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        public double getDecimalDefaultValue() {
            // Only Double or Float defaults are read. A Long default of 5 on a NUM value therefore
            // yields 0.0, while a Double 2.5 yields 2.5.
            if (valueType != ValueType.NUM && valueType != ValueType.NUM_LIST) {
                return 0f;
            }
            try {
                if (defaultValue instanceof Double) {
                    return (Double) defaultValue;
                } else if (defaultValue instanceof Float) {
                    return (Float) defaultValue;
                } else {
                    return 0f;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
                return 0f;
            }
        }

        public double getDecimalValue() {
            // Same rules as getDecimalDefaultValue, applied to the current value.
            if (this.valueType != ValueType.NUM && this.valueType != ValueType.NUM_LIST) {
                return 0f;
            }
            try {
                if (currentValue instanceof Double) {
                    return (Double) currentValue;
                } else if (currentValue instanceof Float) {
                    return (Float) currentValue;
                } else {
                    return 0f;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
                return 0f;
            }
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public int getDefaultValueByName() {
            // Compares the trimmed string default with each EnumValue.getName(), ignoring case,
            // and returns the first match's int value. getName() is localized, so the default must
            // equal the translated name wherever a translation exists. A null default matches
            // nothing and gives 0.
            if (valueType != ValueType.ENUM || typeStrListValues == null || typeStrListValues.isEmpty()) {
                return 0;
            }
            final String defaultString = getStringDefaultValue();
            for (EnumValue enumValue : typeStrListValues) {
                if (enumValue != null && enumValue.getName().equalsIgnoreCase(defaultString)) {
                    return enumValue.value;
                }
            }
            return 0;
        }

        /**
         * Fallback result of getNumberValue.
         */
        public static final int INTEGER = 0;
        public static final int GROUP_SIZE = 3;

        public long getNumberDefaultValue() {
            // Only a Long default is read, so a Double default of 3.0 yields 0.
            if (valueType != ValueType.NUM && valueType != ValueType.NUM_LIST) {
                return 0;
            }
            try {
                if (defaultValue instanceof Long) {
                    return (Long) defaultValue;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
            }
            return 0;
        }

        /**
         * DATE and DATE_TIME also accept any Number, taking its longValue.
         */
        public long getNumberValue() {
            // For NUM and NUM_LIST only a Long is read, so a Double of 3.0 yields 0. For DATE and
            // DATE_TIME a Double of 1.5E12 becomes the long 1500000000000.
            if (valueType != ValueType.NUM && valueType != ValueType.NUM_LIST && valueType != ValueType.DATE && valueType != ValueType.DATE_TIME) {
                return INTEGER;
            }
            try {
                if (currentValue instanceof Long) {
                    return (Long) currentValue;
                } else if (currentValue instanceof Number && (valueType == ValueType.DATE || valueType == ValueType.DATE_TIME)) {
                    return ((Number) currentValue).longValue();
                } else {
                    return INTEGER;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
                return INTEGER;
            }
        }

        public String getStringDefaultValue() {
            // Returns the default trimmed, and only for STR or ENUM with a String default.
            // Otherwise it returns null.
            if (valueType != ValueType.STR && valueType != ValueType.ENUM) {
                return null;
            }
            try {
                if (defaultValue instanceof String) {
                    return ((String) defaultValue).trim();
                } else {
                    return null;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
                return null;
            }
        }

        public String getStringValue() {
            // Same rules as getStringDefaultValue, applied to the current value.
            if (valueType != ValueType.STR && valueType != ValueType.ENUM) {
                return null;
            }
            try {
                if (currentValue instanceof String) {
                    return ((String) currentValue).trim();
                } else {
                    return null;
                }
            } catch (ClassCastException e) {
                AppLogger.getInstance().logException(e);
                return null;
            }
        }

        public long getTimeStampValue() {
            // Treats the number as epoch milliseconds, adds the UTC offset in seconds from
            // DepartureTimeManager and returns whole seconds. For example, 1,000,000 ms with an
            // offset of 3600 gives 1000 + 3600 = 4600. A missing or non-positive value returns 0.
            long dateTimeValue = getNumberValue();
            if (dateTimeValue <= 0) {
                return 0;
            }
            Date timeToConvert = new Date();
            timeToConvert.setTime(dateTimeValue);
            Calendar date = Calendar.getInstance();
            date.setTime(timeToConvert);
            date.add(Calendar.SECOND, DepartureTimeManager.getInstance().getUtcOffsetSeconds());
            return (date.getTimeInMillis() / 1000L);
        }

        public String getTranslatedCurrentValue() {
            // Forward lookup. It finds the EnumValue whose base name equals currentValue and
            // returns its translation for the selected language.
            if (this.typeStrListValues == null || this.typeStrListValues.isEmpty()) {
                return null;
            }
            final String currentLanguage = Translatable.getSelectedLanguageCode();
            if (currentLanguage == null || currentLanguage.isEmpty()) {
                return null;
            }
            for (EnumValue enumValue : typeStrListValues) {
                if (enumValue.translations != null && !enumValue.translations.isEmpty()) {
                    for (Translation translation : enumValue.translations) {
                        if (translation.languageCode.equalsIgnoreCase(currentLanguage)) {
                            if ((currentValue != null) && enumValue.name.equals(currentValue.toString())) {
                                return translation.name;
                            }
                        }
                    }
                } else if (currentValue instanceof String) {
                    return currentValue.toString();
                }
            }
            return null;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeStrListValues;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public double getTypeNumIncrement() {
            // A zero increment from the server means the step of 1.0.
            if (typeNumIncrement == 0) {
                return MINIMUM_INCREMENT;
            } else {
                return typeNumIncrement;
            }
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public double getTypeNumMaxValue() {
            // Both limits at zero mean no range, so the limits widen to Integer.MAX_VALUE and
            // Integer.MIN_VALUE. A range of 0 to 10 is kept as given.
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MAX_VALUE;
            } else {
                return typeNumMaxValue;
            }
        }

        public double getTypeNumMinValue() {
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MIN_VALUE;
            } else {
                return typeNumMinValue;
            }
        }

        public List<String> getTypeStrListValues() {
            // Builds a new list of localized names on each call and skips null entries and null
            // names. Returns null unless the value is a non-empty ENUM.
            if ((valueType != ValueType.ENUM) || (typeStrListValues == null) || typeStrListValues.isEmpty()) {
                return null;
            }
            List<String> typeStrListValuesLocal = new ArrayList<String>();
            for (EnumValue enumValue : typeStrListValues) {
                if ((enumValue != null) && (enumValue.getName() != null)) {
                    typeStrListValuesLocal.add(enumValue.getName());
                }
            }
            return typeStrListValuesLocal;
        }

        public int getTypeStrMaxLen() {
            // Zero means no length limit.
            return (typeStrMaxLen != 0) ? typeStrMaxLen : Integer.MAX_VALUE;
        }

        public int getValueByName() {
            // Same matching as getDefaultValueByName, applied to the trimmed current string.
            if (this.valueType != ValueType.ENUM || this.typeStrListValues == null || this.typeStrListValues.isEmpty()) {
                return 0;
            }
            final String currentString = getStringValue();
            for (EnumValue enumValue : typeStrListValues) {
                if (enumValue != null && enumValue.getName().equalsIgnoreCase(currentString)) {
                    return enumValue.value;
                }
            }
            return 0;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public boolean isDecimalValue() {
            // True when fractional digits are configured or the current value is a non-zero Double
            // or Float. A Long current value with fracLen 0 counts as whole.
            return typeNumFracLen > 0 || getDecimalValue() != 0;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public boolean isNeedToShowAttr() {
            // Both current and default must be set before anything is shown.
            if (valueType == null) {
                return false;
            }
            if (currentValue == null || defaultValue == null) {
                return false;
            }
            switch (valueType) {
                case BOOL: {
                    // BOOL is shown only when it is true.
                    return getBooleanValue();
                }
                case NUM:
                case NUM_LIST:
                case ENUM: {
                    return true;
                }
                case DATE:
                case DATE_TIME: {
                    // Dates are shown only when the stored time is positive.
                    return getNumberValue() > 0;
                }
                case STR: {
                    // Strings are shown only when they are non-empty after trimming.
                    return !TextUtils.isEmpty(getStringValue());
                }
            }
            return false;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        public boolean isValueChanged() {
            // Without a type or either value, nothing counts as changed.
            if (this.valueType == null) {
                return false;
            }
            if (currentValue == null || defaultValue == null) {
                return false;
            }
            switch (valueType) {
                case BOOL: {
                    // Unboxes both sides, so each must be a Boolean or a ClassCastException is
                    // thrown.
                    return (boolean) currentValue != (boolean) defaultValue;
                }
                case NUM:
                case NUM_LIST:
                case DATE:
                case DATE_TIME: {
                    if (currentValue instanceof Double && defaultValue instanceof Double) {
                        return (double) currentValue != (double) defaultValue;
                    } else if (currentValue instanceof Long && defaultValue instanceof Long) {
                        return (long) currentValue != (long) defaultValue;
                    } else if (currentValue instanceof Long && defaultValue instanceof Double) {
                        // Long and Double are compared as doubles, so 5L against 5.0 is unchanged.
                        return (double) (long) currentValue != (double) defaultValue;
                    } else if (currentValue instanceof Double && defaultValue instanceof Long) {
                        return (double) currentValue != (long) defaultValue;
                    }
                }
                // A numeric pair that no branch above covers, such as Float, falls through to
                // here. It then compares only if both sides are Strings, and otherwise reaches
                // default and returns false.
                case STR:
                case ENUM: {
                    // A current value held as a translated label is first mapped back to its base
                    // name. For example, if default "A" and current are A's translation, the
                    // lookup returns "A" and nothing has changed. Without a match the raw current
                    // string is compared, ignoring case.
                    Object currentValueInner = this.getInnerCurrentValue();
                    if (currentValueInner != null) {
                        if (currentValueInner instanceof String && defaultValue instanceof String) {
                            return !((String) currentValueInner).equalsIgnoreCase((String) defaultValue);
                        }
                    } else if (currentValue instanceof String && defaultValue instanceof String) {
                        return !((String) currentValue).equalsIgnoreCase((String) defaultValue);
                    }
                }
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return (this.getValueType() == null ? "" : this.getValueType()) + " " + (this.getCurrentValue() == null ? "" : this.getCurrentValue().toString());
        }

        public boolean negativeValuesAllowed() {
            // Only NUM and NUM_LIST can be negative.
            if (valueType != ValueType.NUM && valueType != ValueType.NUM_LIST) {
                return false;
            }
            if (isDecimalValue()) {
                // With both limits at zero the minimum becomes Integer.MIN_VALUE, so this returns
                // true.
                double minValue = getTypeNumMinValue();
                double maxValue = getTypeNumMaxValue();
                return (minValue < 0) || (maxValue < 0);
            } else {
                // Whole-number limits are truncated toward zero, so a minimum of -0.5 becomes 0
                // and does not count as negative.
                long minValue = (long) getTypeNumMinValue();
                long maxValue = (long) getTypeNumMaxValue();
                return (minValue < 0) || (maxValue < 0);
            }
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setUseSecondsForDateTime(boolean useSecondsForDateTime) {
            this.useSecondsForDateTime = useSecondsForDateTime;
        }
    }

    @Keep
    public static class EnumValue {
        @SerializedName("name")
        private String name;

        @SerializedName("value")
        public int value;

        @SerializedName("translations")
        private List<Translation> translations;

        /**
         * Returns the raw base name and skips the localization that getName applies.
         */
        static String nameOf(EnumValue enumValue) {
            return enumValue.name;
        }

        /**
         * Returns the raw, untyped translations list.
         */
        static List translationsOf(EnumValue enumValue) {
            return enumValue.translations;
        }

        public String getName() {
            // The language code must match exactly, case included, unlike the case-insensitive
            // matching in Value. The first non-empty translation wins, and the base name is used
            // otherwise.
            if (translations != null) {
                final String currentLanguage = Translatable.getSelectedLanguageCode();
                if (currentLanguage != null && !currentLanguage.isEmpty()) {
                    for (Translation translation : translations) {
                        final String translationLocalCode = translation.languageCode;
                        if (translationLocalCode != null && translationLocalCode.equals(currentLanguage)) {
                            final String translatedValue = translation.name;
                            if (translatedValue != null && !translatedValue.isEmpty()) {
                                return translatedValue;
                            }
                        }
                    }
                }
            }
            return name;
        }
    }

    @Keep
    public enum Rating {
        RATING_0,
        RATING_1,
        RATING_2,
        RATING_3,
        RATING_4,
        RATING_5;

        public static Rating fromInteger(int rating) {
            switch (rating) {
                // The default label shares RATING_0's branch, so any integer outside 0 to 5, such
                // as -1 or 7, maps to RATING_0.
                default:
                case 0:
                    return RATING_0;
                case 1:
                    return RATING_1;
                case 2:
                    return RATING_2;
                case 3:
                    return RATING_3;
                case 4:
                    return RATING_4;
                case 5:
                    return RATING_5;
            }
        }
    }

    /**
     * The lowercase JSON strings map onto these constants. Any other string leaves valueType null
     * with Gson's enum handling, and isNeedToShowAttr and isValueChanged then return false.
     */
    @Keep
    public enum ValueType {
        @SerializedName("bool")
        BOOL,
        @SerializedName("num")
        NUM,
        @SerializedName("num_list")
        NUM_LIST,
        @SerializedName("str")
        STR,
        @SerializedName("enum")
        ENUM,
        @SerializedName("date")
        DATE,
        @SerializedName("date_time")
        DATE_TIME
    }
}
