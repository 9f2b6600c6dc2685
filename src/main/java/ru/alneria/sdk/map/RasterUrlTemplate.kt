/*
 * Holds exactly one of two raster URL template kinds, tagged by a private byte index: 0 for a
 * default source, 1 for a WMS source. Only the public constructors set the tag, so the is/as
 * accessors and match can dispatch on it safely. Equality and hashing combine the tag with the
 * wrapped value.
 */
package ru.alneria.sdk.map

class RasterUrlTemplate private constructor(val value: Any?, private val index: Byte) {

    constructor(defaultSource: DefaultRasterUrlTemplate) : this(defaultSource, 0.toByte())

    constructor(wmsSource: WmsRasterUrlTemplate) : this(wmsSource, 1.toByte())

    val isDefaultSource: Boolean
        get() = index == 0.toByte()

    val asDefaultSource: DefaultRasterUrlTemplate?
        get() = if (index == 0.toByte()) value as DefaultRasterUrlTemplate? else null

    val isWmsSource: Boolean
        get() = index == 1.toByte()

    val asWmsSource: WmsRasterUrlTemplate?
        get() = if (index == 1.toByte()) value as WmsRasterUrlTemplate? else null

    fun <T> match(defaultSource: (DefaultRasterUrlTemplate) -> T, wmsSource: (WmsRasterUrlTemplate) -> T): T {
        return when (index) {
            0.toByte() -> defaultSource.invoke(value as DefaultRasterUrlTemplate)
            1.toByte() -> wmsSource.invoke(value as WmsRasterUrlTemplate)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }

        if (other !is RasterUrlTemplate) {
            return false
        }

        // Both the tag and the value must match, so a default template and a WMS template never
        // compare equal, even if their values do.
        return index == other.index && value == other.value
    }

    override fun hashCode(): Int {
        return index * 31 + (value?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "RasterUrlTemplate(${value})"
    }

    companion object {}
}
