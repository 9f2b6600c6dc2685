/*
 * Overloads of setObjectAttribute for plain Kotlin values on the geometry map object builder.
 */
package ru.alneria.sdk.map

/**
 * Each overload wraps its value in the matching AttributeValue constructor and forwards to the
 * member setObjectAttribute. Kotlin always prefers a member over an extension with the same
 * signature, so these overloads are reached only because their value types differ from
 * AttributeValue.
 */
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: String) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Double) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Float) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Int) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Long) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Color) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Boolean) = setObjectAttribute(name, AttributeValue(value))
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: ByteArray) = setObjectAttribute(name, AttributeValue(value))
