/*
 * Wraps a native directory entry, such as an organization or building, behind a handle kept by
 * NativeObject and exposes its data as read-only properties. Each property getter forwards to a
 * matching private external function, so every read goes to native code and nothing is stored in
 * Kotlin fields. formattedAddress is the only call that takes an argument.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Duration
import ru.alneria.sdk.LevelId
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * The constructor is internal, so instances come from SDK code that already holds a valid native
 * handle, not from callers outside the module.
 */
class DirectoryObject internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    companion object 

    /**
     * Reading this property twice makes two native calls and may build two Address objects, so
     * keep the value in a local variable when it is used repeatedly.
     */
    val address: Address
        get() = _address()

    private external fun _address(): Address

    val attributes: List<Attribute>
        get() = _attributes()

    private external fun _attributes(): List<Attribute>

    val buildingInfo: BuildingInfo
        get() = _buildingInfo()

    private external fun _buildingInfo(): BuildingInfo

    val buildingLevels: BuildingLevels
        get() = _buildingLevels()

    private external fun _buildingLevels(): BuildingLevels

    val chargingStation: ChargingStation
        get() = _chargingStation()

    private external fun _chargingStation(): ChargingStation

    val contactInfos: List<ContactInfo>
        get() = _contactInfos()

    private external fun _contactInfos(): List<ContactInfo>

    val contextAttributes: List<Attribute>
        get() = _contextAttributes()

    private external fun _contextAttributes(): List<Attribute>

    val description: String
        get() = _description()

    private external fun _description(): String

    val entrances: List<EntranceInfo>
        get() = _entrances()

    private external fun _entrances(): List<EntranceInfo>

    /**
     * The result depends on the argument: SHORT gives only the building part of the address, while
     * FULL gives every element, each as a nullable field of FormattedAddress.
     */
    external fun formattedAddress(formattingType: FormattingType): FormattedAddress

    val id: DgisObjectId
        get() = _id()

    private external fun _id(): DgisObjectId

    val levelId: LevelId
        get() = _levelId()

    private external fun _levelId(): LevelId

    val markerPosition: GeoPointWithElevation
        get() = _markerPosition()

    private external fun _markerPosition(): GeoPointWithElevation

    val openingHours: OpeningHours
        get() = _openingHours()

    private external fun _openingHours(): OpeningHours

    val parkingInfo: ParkingInfo
        get() = _parkingInfo()

    private external fun _parkingInfo(): ParkingInfo

    val reviews: Reviews
        get() = _reviews()

    private external fun _reviews(): Reviews

    val subtitle: String
        get() = _subtitle()

    private external fun _subtitle(): String

    val timeZoneOffset: Duration
        get() = _timeZoneOffset()

    private external fun _timeZoneOffset(): Duration

    val title: String
        get() = _title()

    private external fun _title(): String

    val titleAddition: String
        get() = _titleAddition()

    private external fun _titleAddition(): String

    val tradeLicense: TradeLicense
        get() = _tradeLicense()

    private external fun _tradeLicense(): TradeLicense

    val types: List<ObjectType>
        get() = _types()

    private external fun _types(): List<ObjectType>

    val workStatus: WorkStatus
        get() = _workStatus()

    private external fun _workStatus(): WorkStatus

}
