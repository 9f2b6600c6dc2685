package ru.alneria.sdk.platform

/**
 * Data class describing an http header.
 * */
public data class HttpHeader(val name: String, val value: String) {
    public companion object
}
