package ru.alneria.sdk.platform

/**
 * Http requests methods.
 *
 * @see GET
 * @see POST
 * */
public enum class HttpMethod(public val value: Int) {
    /**
     * The numeric values are passed to native code and must stay fixed.
     */
    GET(0),
    POST(1);

    public companion object
}
