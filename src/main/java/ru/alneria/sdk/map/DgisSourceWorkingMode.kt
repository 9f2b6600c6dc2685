/*
 * Source working modes with integer codes; only ONLINE, code 0, exists.
 */
package ru.alneria.sdk.map

enum class DgisSourceWorkingMode(val value: Int) {
    ONLINE(0);

    companion object
}
