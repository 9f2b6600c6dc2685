package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Класс, позволяющий управлять набором объектов на карте.
 *
 * @param manager нативный объект, на котором будет построена оболочка
 */
class MapObjectManager internal constructor(manager: Long) : NativeObject(manager) {

    /**
     * Создание отдельного менеджера объектов и привязка его к карте.
     *
     * @param map карта, к которой привязывается менеджер
     */
    public constructor(map: Map, name: String? = null) :
        this(_constructor(map, name))

    /**
     * Видимость менеджера.
     */
    public var isVisible: Boolean
        get() = _isVisible()
        set(value) = _setVisible(value)

    /**
     * Добавляет указанный объект в менеджер.
     *
     * @param mapObject    объект, который нужно добавить
     */
    external fun addObject(mapObject: SimpleMapObject)

    /**
     * Добавляет несколько указанных объектов в менеджер.
     *
     * @param mapObjects объекты, которые нужно добавить
     */
    external fun addObjects(mapObjects: List<SimpleMapObject>)

    /**
     * Удаляет указанный объект из менеджера.
     *
     * @param mapObject    объект, который нужно удалить
     */
    external fun removeObject(mapObject: SimpleMapObject)

    /**
     * Удаляет указанные объекты из менеджера.
     *
     * @param mapObjects    объекты, которые нужно удалить
     */
    external fun removeObjects(mapObjects: List<SimpleMapObject>)

    /**
     * Удаляет указанные и добавляет другие объекты в менеджер.
     *
     * @param removeObjects    объекты, которые нужно удалить
     * @param addObjects    объекты, которые нужно добавить
     */
    external fun removeAndAddObjects(removeObjects: List<SimpleMapObject>, addObjects: List<SimpleMapObject>)

    /**
     * The result is computed for the camera position passed in, which need not be the camera's
     * current position.
     */
    external fun clusteringObjects(position: CameraPosition): List<MapObject>

    /**
     * Removes every object this manager holds, with no list of objects needed.
     */
    external fun removeAll()

    private external fun _isVisible(): Boolean
    private external fun _setVisible(visible: Boolean)

    /**
     * _constructor returns the native handle that the internal constructor wraps, and name may be
     * null.
     */
    companion object {
        @JvmStatic
        private external fun _constructor(map: Map, name: String?): Long

        // Clustering works within the minZoom to maxZoom range, minZoom defaults to Zoom(0.0f),
        // and clusterRenderer draws the groups formed within radius.
        @JvmStatic
        external fun withClustering(
            map: Map,
            radius: LogicalPixel,
            maxZoom: Zoom,
            clusterRenderer: SimpleClusterRenderer,
            minZoom: Zoom = Zoom(0.0f),
            name: String? = null
        ): MapObjectManager

        // Takes the same radius and zoom range as withClustering but no cluster renderer.
        @JvmStatic
        external fun withGeneralization(
            map: Map,
            radius: LogicalPixel,
            maxZoom: Zoom,
            minZoom: Zoom = Zoom(0.0f),
            name: String? = null
        ): MapObjectManager
    }
}
