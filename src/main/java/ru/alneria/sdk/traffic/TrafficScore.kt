package ru.alneria.sdk.traffic

/**
 * Traffic score value to display.
 */
data class TrafficScore(
    val state: TrafficScoreState = TrafficScoreState.PENDING,
    val value: Int?
) {
    companion object
}
