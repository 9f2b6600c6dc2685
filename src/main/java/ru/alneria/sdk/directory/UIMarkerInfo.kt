package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId

/**
 * 2D marker data.
 */
public data class UIMarkerInfo(
    /**
     * Object identifier.
     */
    val objectId: DgisObjectId,

    /**
     * Object name.
     */
    val label: String?,
) {
    /**
     * label is nullable, so callers need a fallback when an object has no name.
     */
    public companion object
}
