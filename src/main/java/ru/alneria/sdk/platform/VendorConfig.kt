/*
 * A stateless class with no members besides an empty companion object.
 */
package ru.alneria.sdk.platform

/**
 * Vendor configuration handed to the native context when it is created.
 */
public class VendorConfig {
    public companion object
}
