/*
 * Holds either a successfully added RoadEvent or an AddEventError, tagged by a private index: 0
 * for an event and 1 for an error. The two constructors are the only places that set the index,
 * and match, asEvent, asError, isEvent and isError all branch on it, so the cast in each branch
 * fits the value that was stored.
 */
package ru.alneria.sdk.road_events

/**
 * Результат добавления дорожного события.
 */
class AddEventResult {
    val value: Any
    private val index: Int

    /**
     * Паттерн-матчинг результата добавления дорожного события.
     * @param event Дорожное событие, если оно было добавлено успешно.
     * @param error Ошибка при добавлении дорожного события.
     */
    fun <T> match(event: (event: RoadEvent) -> T, error: (error: AddEventError) -> T): T =
        when (index) {
            0 -> event(value as RoadEvent)
            1 -> error(value as AddEventError)
            else -> throw RuntimeException("Invalid variant index")
        }
    
    public constructor(error: AddEventError) {
        this.value = error
            this.index = 1
    }
    
    public constructor(event: RoadEvent) {
        this.value = event
            this.index = 0
    }
    
    public companion object {}
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AddEventResult) {
            return false
        }
        
        // Both the tag and the payload must match, so a result holding an event never equals one
        // holding an error.
        return index == other.index && value == other.value
    }
    
    public val asError: AddEventError?
        get() = if (index == 1) value as AddEventError else null
    public val asEvent: RoadEvent?
        get() = if (index == 0) value as RoadEvent else null
    override fun hashCode(): Int {
        // Mixes the tag into the hash in line with equals; an error result adds 31 to its error's
        // own hash, an event result adds nothing.
        return index * 31 + value.hashCode()
    }
    public val isError: Boolean
        get() = index == 1
    public val isEvent: Boolean
        get() = index == 0
    override fun toString(): String {
        return "AddEventResult($value)"
    }
}
