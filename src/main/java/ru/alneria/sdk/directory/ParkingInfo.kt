package ru.alneria.sdk.directory

/**
 * Parking info
 *
 * @property type parking type (optional)
 *
 * @property purpose see [ParkingPurpose]
 *
 * @property access see [ParkingAccess]
 *
 * @property pavingType see [ParkingPavingType] (optional)
 *
 * @property isPaid parking paid or not
 *
 * @property isIncentive parking incentive or not
 *
 * @property forTrucks ParkingCar includes trucks or not
 *
 * @property levelCount parking level count (optional)
 *
 * @property capacity parking capacity (optional)
 *
 */
data class ParkingInfo(
    val type: ParkingType?,
    val purpose: ParkingPurpose,
    val access: ParkingAccess,
    val pavingType: ParkingPavingType?,
    val isPaid: Boolean,
    val isIncentive: Boolean,
    val forTrucks: Boolean,
    val levelCount: Short?,
    val capacity: ParkingCapacity?
) {
    /**
     * The companion is empty so that extension functions can be attached to ParkingInfo itself;
     * nullable fields mean the value is unknown.
     */
    companion object
}
