package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.File
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/**
 * Класс для загрузки, создания и настройки стилей. Является билдером стилей.
 */
class StyleBuilder(handle: Long) :
    NativeObject(handle) {

    /**
     * Конструктор StyleBuilder.
     *
     * @param context контекст приложения
     */
    constructor(context: Context)
            : this(_constructor(context))

    /**
     * Both loaders return a Future; the Style is usable only once it completes.
     */
    external fun getDefaultStyle(): Future<Style>

    external fun loadStyle(file: File): Future<Style>

    /**
     * Returns a StyleBuilder, so attribute calls can be chained.
     */
    external fun setStyleAttribute(name: String, value: AttributeValue): StyleBuilder

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
