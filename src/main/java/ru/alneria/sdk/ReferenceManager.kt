/*
 * Stores objects under increasing Long ids starting at 1, with all access synchronized on the
 * instance; getObject throws for an unknown id.
 */
package ru.alneria.sdk

internal class ReferenceManager {
    private var maxId: Long = 0L
    private val objects = HashMap<Long, Any>()

    @Synchronized
    fun addObject(value: Any): Long {
        maxId += 1L
        objects[maxId] = value
        return maxId
    }

    @Synchronized
    fun getObject(id: Long): Any {
        return objects[id]!!
    }

    @Synchronized
    fun removeObject(id: Long) {
        objects.remove(id)
    }
}
