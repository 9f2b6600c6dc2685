package ru.alneria.sdk.platform

/**
 * Platform http object.
 *
 * @property host Proxy host address.
 * @property port Proxy host port. Defaults to `0`.
 */
public data class HttpProxyOptions(val host: String, val port: Int = 0) {

    /**
     * Empty companion so companion extension functions can be declared on this type.
     */
    public companion object
}
