/*
 * Data class holding a vendor application's name and version strings.
 */
package ru.alneria.sdk

public data class VendorAppInfo(
    val name: String,
    val version: String
) {
    public companion object {

    }
}
