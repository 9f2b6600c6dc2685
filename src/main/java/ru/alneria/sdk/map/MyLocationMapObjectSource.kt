/*
 * Wraps a native location source: the context constructor asks native code for a handle, passes it
 * to Source, and later reads the location map object back from native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context

/**
 * Класс, предоставляющий доступ к статической позиции пользователя.
 */
class MyLocationMapObjectSource : Source {
    constructor(handle: Long) : super(handle) {}

    constructor(
        context: Context,
        controllerSettings: MyLocationControllerSettings = MyLocationControllerSettings(),
        markerType: MyLocationMapObjectMarkerType = MyLocationMapObjectMarkerType.MODEL
    ) : this(_constructor(context, controllerSettings, markerType))

    private external fun _item(): MyLocationMapObject

    /**
     * Not cached on the Kotlin side; each read goes through the native call.
     */
    val item: MyLocationMapObject
        get() = _item()

    companion object {
        @JvmStatic private external fun _constructor(
            context: Context,
            controllerSettings: MyLocationControllerSettings,
            markerType: MyLocationMapObjectMarkerType
        ): Long
    }
}
