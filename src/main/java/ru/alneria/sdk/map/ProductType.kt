/*
 * Enumerates two product types, each with a fixed integer code.
 */
package ru.alneria.sdk.map

/**
 * Тип продукта.
 */
enum class ProductType(val value: Int) {
    DGIS(0),

    URBI(1);

    companion object {}
}
