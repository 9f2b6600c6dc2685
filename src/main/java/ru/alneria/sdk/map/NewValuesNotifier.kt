package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Технический компонент, рассылающий уведомление о новых значениях.
 */
class NewValuesNotifier(handle: Long) : NativeObject(handle) {
    /**
     * Triggers the notification through native code; this class adds no Kotlin-side state.
     */
    external fun sendNotification()

    companion object
}
