/*
 * Stores GateKeeper flags per app id. setGateKeepers swaps in a whole new map keyed by name, and
 * getGateKeepers returns that map's values as a list, or null for an unknown app.
 */
package gatekeeper.store

import java.util.concurrent.ConcurrentHashMap

class GateKeeperRegistry {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper?>>()

    fun getGateKeepers(appId: String): List<GateKeeper?>? {
        val gateKeepers = gateKeepersByApp[appId] ?: return null
        return gateKeepers.entries.map { (_, value) -> value }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeepers = ConcurrentHashMap<String, GateKeeper?>()
        // When names repeat, the last entry is kept.
        gateKeeperList.forEach { gateKeepers[it.name] = it }
        gateKeepersByApp[appId] = gateKeepers
    }
}
