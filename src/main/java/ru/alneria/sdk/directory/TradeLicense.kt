package ru.alneria.sdk.directory

/**
 * Trade licenses.
 */
public data class TradeLicense(
    /**
     * Type.
     */
    val type: String,

    /**
     * License.
     */
    val license: String,

    /**
     * Legal form.
     */
    val legalForm: String,

    /**
     * End date.
     */
    val endDate: String,
) {
    /**
     * All fields, including endDate, are plain strings that are passed through without parsing.
     */
    public companion object
}
