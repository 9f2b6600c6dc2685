/*
 * Reads an enum attribute stored as the constant's ordinal, falling back to defaultValue when the
 * attribute is unset.
 */
@file:JvmName("MapOptionsKt")

package ru.alneria.sdk.map

import android.content.res.TypedArray

internal inline fun <reified T : Enum<T>> TypedArray.getEnum(attr: Int, defaultValue: T): T {
    val index = getInt(attr, -1)
    return if (index >= 0) enumValues<T>()[index] else defaultValue
}
