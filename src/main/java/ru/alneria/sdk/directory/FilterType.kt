/*
 * Maps the two filter kinds, sorting and filtering, to the integer codes 0 and 1 stored in value.
 */
package ru.alneria.sdk.directory

enum class FilterType(val value: Int) {
    SORT(0),
    FILTER(1);
    companion object 

}
