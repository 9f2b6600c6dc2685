/*
 * Creates the standard map data source for an SDK context through DgisSource.
 */
package ru.alneria.sdk

import ru.alneria.sdk.map.DgisSource
import ru.alneria.sdk.map.Source

fun createDefaultSource(context: Context): Source {
    return DgisSource.createDgisSource(context)
}
