package ru.alneria.sdk.map

/**
 * Событие отмены.
 *
 * Используется для информирования [InputFactory] об ошибке или отмене. [InputFactory] сбрасывает внутреннее состояние и забывает все свои предыдущие действия.
 */
class CancelEvent internal constructor(handle: Long) : Event(handle) {
    /**
     * Событие отмены.
     *
     */
    constructor() : this(_constructor())

    /**
     * Hidden native factory that returns the handle which the public no-argument constructor
     * passes on.
     */
    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
