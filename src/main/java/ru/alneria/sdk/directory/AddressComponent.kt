/*
 * Holds exactly one of three address parts (a street, a number or a location), tagged by a byte
 * that the public constructors set to 0, 1 or 2. The is-, as- and match members all pick the
 * variant by that tag.
 */
package ru.alneria.sdk.directory

/**
 * Компонент адреса
 */
class AddressComponent private constructor(
    val value: Any?,
    private val _index: Byte
) {
    val isStreetAddress: Boolean get() {
        return _index == 0.toByte()
    }
    val isNumber: Boolean get() {
        return _index == 1.toByte()
    }
    val isLocation: Boolean get() {
        return _index == 2.toByte()
    }
    /**
     * Returns null rather than throwing when the tag differs, so a number component gives null
     * here.
     */
    val asStreetAddress: AddressStreet? get() {
        return if (_index == 0.toByte()) {
            value as AddressStreet?
        } else {
            null
        }
    }
    val asNumber: AddressNumber? get() {
        return if (_index == 1.toByte()) {
            value as AddressNumber?
        } else {
            null
        }
    }
    val asLocation: AddressLocation? get() {
        return if (_index == 2.toByte()) {
            value as AddressLocation?
        } else {
            null
        }
    }
    fun <T> match(
        streetAddress: (value: AddressStreet) -> T,
        number: (value: AddressNumber) -> T,
        location: (value: AddressLocation) -> T,
    ): T {
        // The branches follow the constructor tags; the public constructors never leave the final
        // throw reachable.
        return if(_index == 0.toByte()) {
            streetAddress(value as AddressStreet)
        } else if(_index == 1.toByte()) {
            number(value as AddressNumber)
        } else if(_index == 2.toByte()) {
            location(value as AddressLocation)
        } else {
            throw RuntimeException("Invalid variant index")
        }
    }

    companion object {}

    constructor(streetAddress: AddressStreet): this(streetAddress as Any?, 0)

    constructor(number: AddressNumber): this(number as Any?, 1)

    constructor(location: AddressLocation): this(location as Any?, 2)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddressComponent) return false
        // Equality needs both the same tag and an equal wrapped value.
        if (this._index != other._index ||
            this.value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = _index.hashCode()
        // Mixes the tag hash with the value hash using the usual 31 multiplier, over the same
        // fields equals compares.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "AddressComponent($value)"
    }
}
