/*
 * Tagged union over three certificate sources: each public constructor stores the source with a
 * fixed index, 0 system, 1 file, 2 asset, and the is-properties, match, equality and hashing all
 * dispatch on or include that index.
 */
package ru.alneria.sdk.platform

/**
 * Certificate variant.
 * @see SystemCertificate
 * @see CertificateFromFile
 * @see CertificateFromAsset
 * */
public class Certificate private constructor(public val value: Any?, private val index: Byte) {
    constructor(system: SystemCertificate) : this(system, 0)

    constructor(fromFile: CertificateFromFile) : this(fromFile, 1)

    constructor(fromAsset: CertificateFromAsset) : this(fromAsset, 2)

    public val isSystem: Boolean
        get() = index == 0.toByte()
    public val isFromFile: Boolean
        get() = index == 1.toByte()
    public val isFromAsset: Boolean
        get() = index == 2.toByte()

    /**
     * Each returns null when the stored value belongs to another variant.
     */
    public val asSystem: SystemCertificate?
        get() = value as? SystemCertificate
    public val asFromFile: CertificateFromFile?
        get() = value as? CertificateFromFile
    public val asFromAsset: CertificateFromAsset?
        get() = value as? CertificateFromAsset

    /**
     * Calls exactly the branch for the stored index; the public constructors give no index that
     * reaches the else branch.
     */
    public fun <T> match(
        system: (SystemCertificate) -> T,
        fromFile: (CertificateFromFile) -> T,
        fromAsset: (CertificateFromAsset) -> T
    ): T = when (index) {
        0.toByte() -> system(value as SystemCertificate)
        1.toByte() -> fromFile(value as CertificateFromFile)
        2.toByte() -> fromAsset(value as CertificateFromAsset)
        else -> throw RuntimeException("Invalid variant index")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Certificate) return false

        if (index != other.index) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Combines index and value hash, e.g. index 1 and value hash 5 give 36; a null value
     * contributes 0.
     */
    override fun hashCode(): Int {
        return index * 31 + (value?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "Certificate($value)"
    }

    public companion object
}
