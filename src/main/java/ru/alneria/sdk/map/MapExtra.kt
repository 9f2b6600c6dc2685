package ru.alneria.sdk.map

/**
 * Creates a new map instance from a clone of this map's native pointer
 */
fun Map.clone(): Map {
    // The result wraps a new native pointer, so it is a separate Map object that must be closed on
    // its own.
    return Map(cloneNativePtr())
}

/**
 * Remove attribute by name
 */
fun Map.removeAttribute(name: String) {
    // The attributes object is closed right after the call through use, so no handle leaks per
    // call.
    attributes.use { it.removeAttribute(name) }
}

/**
 * Set attribute
 */
fun Map.setAttribute(name: String, value: AttributeValue) {
    attributes.use { it.setAttributeValue(name, value) }
}
