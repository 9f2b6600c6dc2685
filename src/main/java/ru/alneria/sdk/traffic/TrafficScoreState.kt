/*
 * Marks a traffic score as pending, valid or expired.
 */
package ru.alneria.sdk.traffic

/**
 * Traffic score state.
 */
enum class TrafficScoreState(
    val value: Int
) {
    PENDING(0x0),
    VALID(0x1),
    EXPIRED(0x2);

    companion object
}
