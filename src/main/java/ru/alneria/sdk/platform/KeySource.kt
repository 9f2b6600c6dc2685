/*
 * Holds exactly one key source: an asset, a file or a string. The public constructors set a byte
 * tag (0, 1 or 2) for which variant value holds, and the is-, as- and match members all dispatch
 * on that tag, while equals and hashCode combine tag and value.
 */
package ru.alneria.sdk.platform

/**
 * Source of a key: an asset, a file or a string.
 */
public class KeySource private constructor(public val value: Any?, private val index: Byte) {

    public constructor(fromAsset: KeyFromAsset) : this(fromAsset, 0)

    public constructor(fromFile: KeyFromFile) : this(fromFile, 1)

    public constructor(fromString: KeyFromString) : this(fromString, 2)

    public val isFromAsset: Boolean
        get() = this.index == 0.toByte()

    public val isFromFile: Boolean
        get() = this.index == 1.toByte()

    public val isFromString: Boolean
        get() = this.index == 2.toByte()

    /**
     * Calls only the lambda for the stored variant and casts its result to T unchecked, so a wrong
     * T fails where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <T> match(
        fromAsset: (KeyFromAsset) -> Any?,
        fromFile: (KeyFromFile) -> Any?,
        fromString: (KeyFromString) -> Any?,
    ): T =
        when {
            this.index == 0.toByte() -> fromAsset.invoke(this.value as KeyFromAsset)
            this.index == 1.toByte() -> fromFile.invoke(this.value as KeyFromFile)
            this.index == 2.toByte() -> fromString.invoke(this.value as KeyFromString)
            else -> throw RuntimeException("Invalid variant index")
        } as T

    /**
     * Null unless the tag is 0, so a source built from a file yields null here.
     */
    public val asFromAsset: KeyFromAsset?
        get() = if (this.index == 0.toByte()) this.value as KeyFromAsset? else null

    public val asFromFile: KeyFromFile?
        get() = if (this.index == 1.toByte()) this.value as KeyFromFile? else null

    public val asFromString: KeyFromString?
        get() = if (this.index == 2.toByte()) this.value as KeyFromString? else null

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is KeySource -> false
            this.index != other.index -> false
            this.value != other.value -> false
            else -> true
        }

    /**
     * Example: an asset source whose value hashes to 5 gives 0*31+5 = 5, while a file source with
     * that hash gives 36.
     */
    override fun hashCode(): Int = this.index * 31 + (this.value?.hashCode() ?: 0)

    override fun toString(): String = "KeySource($value)"

    public companion object
}
