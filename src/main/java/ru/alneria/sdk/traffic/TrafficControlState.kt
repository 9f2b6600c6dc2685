package ru.alneria.sdk.traffic

/**
 * State for traffic control button
 */
data class TrafficControlState(
    val status: TrafficControlStatus = TrafficControlStatus.HIDDEN,
    val score: Int?
) {
    companion object
}
