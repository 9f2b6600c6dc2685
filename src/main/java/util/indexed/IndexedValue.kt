/*
 * Holds one element together with its position, as the indexed iterator produces.
 */
package util.indexed

public data class IndexedValue<out T>(
    val index: Int, 
    val value: T
)
