/*
 * Holds weekly opening intervals as a list of lists, plus a flag for being open 24x7.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.WeekTimeInterval

data class OpeningHours(val weekOpeningHours: List<List<WeekTimeInterval>>, val isOpen24x7: Boolean) {
    companion object
}
