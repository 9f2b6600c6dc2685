package ru.alneria.sdk.map

/**
 * Tagged union. The index records which constructor built the value and fixes the runtime type of
 * value. Only the constructors in this class can set the index, so the two always stay in step.
 */
class AttributeValue private constructor(val value: Any?, private val index: Byte) {
    /**
     * The empty variant is index 0 with Unit as its payload, so all empty values compare equal.
     */
    constructor() : this(value = Unit, index = 0)

    /**
     * Pattern matching operation.
     *
     * Accepts a set of lambdas and invokes the appropriate one depending on the option type.
     */
    fun <T> match(
        empty: () -> T,
        boolean: (kotlin.Boolean) -> T,
        number: (kotlin.Double) -> T,
        integer: (kotlin.Long) -> T,
        string: (kotlin.String) -> T,
        data: (kotlin.ByteArray) -> T,
        array: (List<AttributeValue>) -> T,
        item: (kotlin.collections.Map<kotlin.String, AttributeValue>) -> T
    ): T {
        // Each branch casts value to the type that its index was built with. The constructors
        // never produce an index outside 0..7, so the else branch cannot be reached through them.
        return when (index) {
            0.toByte() -> { empty() }
            1.toByte() -> { boolean(value as kotlin.Boolean) }
            2.toByte() -> { number(value as kotlin.Double) }
            3.toByte() -> { integer(value as kotlin.Long) }
            4.toByte() -> { string(value as kotlin.String) }
            5.toByte() -> { data(value as kotlin.ByteArray) }
            // Generic element types are erased, so at runtime this cast only checks that value is
            // a List.
            6.toByte() -> { array(value as List<AttributeValue>) }
            7.toByte() -> { item(value as kotlin.collections.Map<kotlin.String, AttributeValue>) }
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    /**
     * The index numbers given in these constructors must match the branches in match and the isX
     * and asX accessors.
     */
    constructor(boolean: kotlin.Boolean) : this(value = boolean, index = 1)

    constructor(number: kotlin.Double) : this(value = number, index = 2)

    constructor(integer: kotlin.Long) : this(value = integer, index = 3)

    constructor(string: kotlin.String) : this(value = string, index = 4)

    constructor(data: kotlin.ByteArray) : this(value = data, index = 5)

    constructor(array: List<AttributeValue>) : this(value = array, index = 6)

    constructor(item: kotlin.collections.Map<kotlin.String, AttributeValue>) : this(value = item, index = 7)

    /**
     * Checks if the option is empty.
     */
    val isEmpty
        get() = index == 0.toByte()

    /**
     * Checks if the option is of boolean type.
     */
    val isBoolean
        get() = index == 1.toByte()

    /**
     * Checks if the option is of numeric type.
     */
    val isNumber
        get() = index == 2.toByte()

    /**
     * Checks if the option is of integer type.
     */
    val isInteger
        get() = index == 3.toByte()

    /**
     * Checks if the option is a string.
     */
    val isString
        get() = index == 4.toByte()

    /**
     * Checks if the option is a binary array.
     */
    val isData
        get() = index == 5.toByte()

    /**
     * Checks if the option is an array.
     */
    val isArray
        get() = index == 6.toByte()

    /**
     * Checks if the option is an object (dictionary).
     */
    val isObject
        get() = index == 7.toByte()

    /**
     * Geta boolean value if the option is of that type, otherwise -- **null**.
     */
    val asBoolean
        get() = if (index == 1.toByte()) value as kotlin.Boolean? else null

    /**
     * Gets a numeric value if the option is of that type, otherwise -- **null**.
     */
    val asNumber
        get() = if (index == 2.toByte()) value as kotlin.Double? else null

    /**
     * Gets an integer value if the option is of that type, otherwise -- **null**.
     */
    val asInteger
        get() = if (index == 3.toByte()) value as kotlin.Long? else null

    /**
     * Gets a string value if the option is a string, otherwise -- **null**.
     */
    val asString
        get() = if (index == 4.toByte()) value as kotlin.String? else null

    /**
     * Gets a binary array value if the option is of that type, otherwise -- **null**.
     */
    val asData
        get() = if (index == 5.toByte()) value as kotlin.ByteArray? else null

    /**
     * Gets an array value if the option is of that type, otherwise -- null.
     */
    val asArray
        get() = if (index == 6.toByte()) value as List<AttributeValue>? else null

    /**
     * Gets an object (dictionary) value if the option is of that type, otherwise -- **null**.
     */
    val asObject
        get() = if (index == 7.toByte()) value as kotlin.collections.Map<kotlin.String, AttributeValue>? else null

    /**
     * Both the variant index and the payload must match. For example, AttributeValue(1L) and
     * AttributeValue(1.0) differ because their indices are 3 and 2.
     */
    override fun equals(other: Any?): kotlin.Boolean =
        if (this === other) {
            true
        } else if (other !is AttributeValue) {
            false
        } else if (index != other.index || value != other.value) {
            false
        } else {
            true
        }

    /**
     * Uses the same two fields as equals, so equal values get equal hashes. For example, index 3
     * with payload hash h gives 93 + h.
     */
    override fun hashCode(): kotlin.Int =
        index.hashCode() * 31 + (
            value?.hashCode() ?: 0
        )

    /**
     * Prints only the payload, not the variant. The empty variant prints as
     * AttributeValue(kotlin.Unit).
     */
    override fun toString(): kotlin.String {
        return "AttributeValue($value)"
    }

    /**
     * Empty, but it lets extensions be declared on AttributeValue.Companion.
     */
    companion object {
    }
}
