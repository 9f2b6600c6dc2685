/*
 * Wraps an integer HTTP status code, zero when none is given.
 */
package ru.alneria.sdk.platform

public data class HttpStatusCode(val value: Int = 0) {

    public companion object
}
