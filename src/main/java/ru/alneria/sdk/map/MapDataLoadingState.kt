/*
 * Two data loading states, with integer codes 0 and 1.
 */
package ru.alneria.sdk.map

enum class MapDataLoadingState(val value: Int) {
    LOADING(0),
    LOADED(1),
    ;

    companion object
}
