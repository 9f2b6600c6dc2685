/*
 * Stateless marker value with no fields: every IsOpenNow instance equals every other one, and
 * hashCode comes from the class itself, so all instances hash alike.
 */
package ru.alneria.sdk.directory

class IsOpenNow {
    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is IsOpenNow) return false

        return true
    }

    override fun hashCode(): Int {
        return this::class.java.hashCode()
    }

    override fun toString(): String {
        return "IsOpenNow()"
    }

}
