package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.TimePoint

/**
 * Информация о фотографии.
 */
class RoadEventPhoto(nativeProxy: Long) : NativeObject(nativeProxy) {
    /**
     * Информация об авторе фотографии.
     */
    val author: AuthorInfo
        get() = _author()

    /**
     * Ссылка на скачивание изображения.
     */
    val photoUrl: String?
        get() = _photoUrl()

    /**
     * Ссылка на превью фотографии.
     *
     * @param size размер
     * @return возвращает Url с размером, определенным в [size].
     */
    external fun previewUrl(size: ScreenSize): String?

    /**
     * Время публикации фотографии.
     */
    val timestamp: TimePoint?
        get() = _timestamp()

    /**
     * Удаление/отметка на удаление фото.
     */
    val remover: Remover?
        get() = _remover()

    /**
     * Пожаловаться на фотографию.
     */
    external fun report(): Future<ActionResult>

    /**
     * Each property getter calls into native code every time it is read; the values are not cached
     * here.
     */
    private external fun _photoUrl(): String?
    private external fun _author(): AuthorInfo
    /**
     * The timestamp may be null when the native side has no publication time.
     */
    private external fun _timestamp(): TimePoint?
    private external fun _remover(): Remover?

    companion object
}
