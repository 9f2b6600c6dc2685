/*
 * Has no state: every instance equals every other, and all share the hash 0.
 */
package ru.alneria.sdk.platform

/**
 * The certificates of the system store.
 */
public class SystemCertificate {
    override fun equals(other: Any?): Boolean = other is SystemCertificate

    override fun hashCode(): Int = 0

    override fun toString(): String = "SystemCertificate"

    public companion object
}
