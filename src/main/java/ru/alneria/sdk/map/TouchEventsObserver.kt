package ru.alneria.sdk.map

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * needs.
 */
interface TouchEventsObserver {
    /**
     * Вызывается когда осуществляется короткое нажатие на карту.
     *
     * @param point точка нажатия.
     */
    fun onTap(point: ScreenPoint) { }

    /**
     * Вызывается когда осуществляется долгое нажатие на карту.
     *
     * @param point точка нажатия.
     */
    fun onLongTouch(point: ScreenPoint) { }

    /**
     * Вызывается при начале режима перемещения.
     *
     * @param data данные.
     */
    fun onDragBegin(data: DragBeginData) { }

    /**
     * Вызывается при перемещении в режиме перемещения.
     *
     * @param point точка перемещения.
     */
    fun onDragMove(point: ScreenPoint) { }

    /**
     * Вызывается при завершении режима перемещения.
     */
    fun onDragEnd() { }
}
