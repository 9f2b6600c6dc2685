package ru.alneria.sdk.directory

import ru.alneria.sdk.Meter

// Kilometers with one fractional digit, separated by a comma.
public fun Meter.getFormattedKm(): String {
    // Splits the decimal string of value / 1000, so 1234 m gives "1.234" and then "1,2". The digit
    // is truncated, not rounded. Values large enough for scientific notation would not split into
    // two parts.
    val (km, cm) = (value.toDouble() / 1000).toString().split('.')
    return "$km,${cm.take(1)}"
}
