package ru.alneria.sdk.directory

/**
 * The int value is the numeric code used for each mode.
 */
enum class FormattingType(val value: Int) {
    /**
     * Building address only, without city and street part.
     */
    SHORT(0),
    /**
     * All elements of the full address.
     */
    FULL(1);
    companion object 

}
