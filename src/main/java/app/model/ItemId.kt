/*
 * Wraps an id string; equality and hash code depend only on that string, so equal ids match as map
 * keys.
 */
package app.model

class ItemId(
    val itemId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other is ItemId) itemId == other.itemId else false
    }

    override fun hashCode(): Int {
        return itemId.hashCode()
    }

    companion object
}
