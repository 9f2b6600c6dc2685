package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId

/**
 * Описание отрисовываемого объекта.
 * @property item Сам отрисовываемый объект
 * @property source Источник данных отрисовываемого объекта.
 * @property levelId идентификатор уровня этажа, к которому привязан объект.
 */
data class RenderedObject(
    val item: MapObject,
    val source: Source,
    val levelId: LevelId? = null,
) {
    /**
     * The empty companion is an attachment point for extension functions.
     */
    companion object
}
