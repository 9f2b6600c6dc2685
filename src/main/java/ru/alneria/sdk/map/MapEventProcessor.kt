package ru.alneria.sdk.map

/**
 * Obtain events and forward them to map
 */
class MapEventProcessor(private val map: Map) {
    /**
     * Every event is passed straight to the map; this class keeps no state of its own.
     */
    fun processEvent(event: Event) {
        map.`$processEvent`(event)
    }
}
