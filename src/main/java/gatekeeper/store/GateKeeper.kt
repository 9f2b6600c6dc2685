/*
 * Holds one boolean flag under a name, the key GateKeeperRegistry uses.
 */
package gatekeeper.store

data class GateKeeper(
        val name: String,
        val value: Boolean
)
