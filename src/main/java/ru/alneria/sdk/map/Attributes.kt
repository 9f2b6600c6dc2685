package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

/**
 * Basic attribute object interface to ensure unified handling.
 */
class Attributes(handle: Long) : NativeObject(handle) {
    /**
     * Obtain all attributes with key-value pairs.
     */
    val attributeNames: List<String>
        get() = _attributeNames()
    /**
     * Retrieves an observable channel that notifies an event when a set of attributes changes.
     */
    val changed: Channel<List<String>>
        get() = _changed()
    /**
     * Gets the value of a specific attribute.
     *
     * @param name Attribute name.
     * @return The attribute’s value or the default value if the attribute is not specified.
     */
    external fun getAttributeValue(name: String): AttributeValue
    /**
     * Removes the specified attribute.
     *
     * @param name Attribute name.
     */
    external fun removeAttribute(name: String)
    /**
     * Sets a single attribute.
     *
     * @param name Attribute name.
     * @param value The value of the attribute.
     */
    external fun setAttributeValue(name: String, value: AttributeValue)
    /**
     * Sets a batch of attributes.
     *
     * @param changes Attributes to update or add.
     * @param removedKeys Attribute names to remove (optional parameter).
     */
    external fun setAttributeValues(changes: kotlin.collections.Map<String, AttributeValue>, removedKeys: List<String> = emptyList())

    /**
     * Called on every read of attributeNames. Nothing is cached on the Kotlin side.
     */
    private external fun _attributeNames(): List<String>
    /**
     * Called on every read of changed. The property does not hold on to the channel it returns.
     */
    private external fun _changed(): Channel<List<String>>

    /**
     * Empty, but it lets extensions be declared on Attributes.Companion.
     */
    companion object {
    }
}
