package ru.alneria.sdk.map

import java.util.EnumSet
import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.StatefulChannel

/**
 * Источник дорожных знаков.
 * Позволяет отображать на карте сообщения от пользователей о различных событиях:
 * авариях, ДТП, дорожных работах и т.п.
 */
class RoadEventSource internal constructor(handle: Long) : Source(handle) {
    /**
     * The native constructor returns a handle, which becomes the handle of the base Source.
     */
    constructor(context: Context) : this(_constructor(context))

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }


    /**
     * Производит подсветку или снятие подсветки объектов.
     * Источник дорожных событий умеет выполнять автоматическую подсветку объектов
     * при взаимодействии с ними пользователя.
     * Такого же поведения можно добиться принудительно задав состояние для любых из объектов,
     * добавленных в данный источник дорожных событий.
     * @param objects Идентификаторы объектов источника для применения изменения подсветки.
     * @param highlighted Признак подсветки - включена/выключена.
     */
    external fun setHighlighted(objects: List<DgisObjectId>, highlighted: Boolean)


    /**
     * Подсвеченные объекты.
     */
    val highlightedObjects: List<DgisObjectId>
        get() = _highlightedObjects()

    /**
     * Each read makes a native call and returns the current set; the result does not update later.
     */
    private external fun _highlightedObjects(): List<DgisObjectId>

    /**
     * Подсвеченные объекты.
     */
    val highlightedObjectsChannel: StatefulChannel<List<DgisObjectId>>
        get() = _highlightedObjectsChannel()

    /**
     * Use the channel, rather than the plain property, to be told when the highlighted set
     * changes.
     */
    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DgisObjectId>>


    /**
     * Управление видимостью событий
     */
    var visibleEvents: EnumSet<RoadEventDisplayCategory>
        get() = _getVisibleEvents()

        set(value) {
            // The set is passed to native code as it is, so later changes to the caller's EnumSet
            // do not reach the source without another assignment.
            _setVisibleEvents(value)
        }

    /**
     * The getter asks native code again on every read, so mutating the returned set has no effect
     * on the source; assign the property to apply a change.
     */
    private external fun _getVisibleEvents(): EnumSet<RoadEventDisplayCategory>

    private external fun _setVisibleEvents(value: EnumSet<RoadEventDisplayCategory>)
}
