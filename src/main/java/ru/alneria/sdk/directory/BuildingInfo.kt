/*
 * Immutable building description whose name, purpose name, purpose code and level structure all
 * default to null.
 */
package ru.alneria.sdk.directory

/**
Additional information about building
*/
public data class BuildingInfo(
    public val buildingName: String? = null,
    public val purposeName: String? = null,
    public val purposeCode: PurposeCode? = null,
    public val buildingLevels: BuildingLevels? = null
) {
    public companion object
}
