/*
 * Turns a data request into its result, possibly suspending while it loads.
 */
package data

/**
 * Produces the data asked for by a request; may suspend while it loads.
 */
interface DataSource {
    suspend fun produce(request: DataRequest): Any
}
