/*
 * Immutable record of one building entrance: its text fields and geometry may be null, but the
 * apartment range list is never null.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId

data class EntranceInfo(
    val id: DgisObjectId,
    val buildingNumber: String?,
    val porchName: String?,
    val porchNumber: String?,
    val apartmentRanges: List<ApartmentRange>,
    val geometry: EntranceGeometry?
) {
    companion object 

}
