/*
 * Widen Float, Int and Color into the Double or Long forms that AttributeValue stores.
 */
package ru.alneria.sdk.map

fun AttributeValue(value: Float): AttributeValue {
    return AttributeValue(value.toDouble())
}

fun AttributeValue(value: Int): AttributeValue {
    return AttributeValue(value.toLong())
}

@Suppress("unused")
fun AttributeValue(value: Color): AttributeValue {
    // The mask keeps only the low 32 bits of argb.toLong(), so a sign-extended -1 becomes
    // 4294967295.
    return AttributeValue(value.argb.toLong() and 0xffffffff)
}
