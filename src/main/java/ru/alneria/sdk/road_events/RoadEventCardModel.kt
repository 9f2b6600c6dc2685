package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils

import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.alneria.sdk.Channel
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Logger
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableChannelImpl
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.MutableStatefulChannelKt.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.await
import ru.alneria.sdk.http.HttpGlobal

/**
 * UI-модель для еденичного события на дороге.
 */
class RoadEventCardModel internal constructor(
    event: RoadEvent,
    photoSize: StatefulChannel<ScreenSize>,
    context: Context,
) : AutoCloseable {

    /**
     * Название события.
     */
    val name = event.name

    /**
     * Описание события
     */
    val description = event.description.ifEmpty { null }

    /**
     * Полосы, к которым относится событие на дороге, выраженные в виде строки.
     */
    val lanes = event.lanes.toUiString(context)

    /**
     * Описание графика работы дорожно-транспортного события.
     */
    val schedule = event.schedule?.toUiString(context)

    /**
     * Время события на дороге, выраженное в виде строки.
     */
    val creationTime = event.timestamp?.toUiString(context)

    /**
     * Имя пользователя, добавившего событие.
     */
    val author = event.author.toUiString().ifEmpty { null }

    /**
     * Фотография, приложенная к событию на дороге.
     */
    val photoChannel: StatefulChannel<Bitmap?>
        get() = _photoChannel
    private val _photoChannel = MutableStatefulChannel<Bitmap?>(null)

    /**
     * Канал с оповещением о выполнении действий с событием.
     */
    val actionCompletedChannel: Channel<Pair<RoadEventAction, ActionResult>>
        get() = _actionCompletedChannel
    private val _actionCompletedChannel = MutableChannelImpl<Pair<RoadEventAction, ActionResult>>()

    /**
     * Канал с результатом удаления события
     */
    val removeCompletedChannel: Channel<ActionResult>
        get() = _removeCompletedChannel
    private val _removeCompletedChannel = MutableChannelImpl<ActionResult>()

    /**
     * Список действий, доступных для взаимодействия с событием на дороге ([RoadEventActionButtonModel]).
     */
    val actions: List<RoadEventActionButtonModel>

    private val closeables: MutableList<AutoCloseable> = ArrayList()

    private val coroutineScope: CoroutineScope = MainScope()

    private var photoLoadingJob: Job? = null

    init {
        // When the event has a remover, it is the only action and availableActions is ignored;
        // otherwise every available action gets a button. All of them are added to closeables so
        // close() releases them.
        actions = event.remover?.let { remover ->
            closeables += remover
            listOf(RemoveRoadEventActionButtonModel(context, remover, coroutineScope, _removeCompletedChannel))
        } ?: run {
            event.availableActions.map {
                closeables += it
                return@map RoadEventActionButtonModelImpl(it, coroutineScope, _actionCompletedChannel)
            }
        }

        // Each new photo size triggers a reload; a size with zero or negative width or height
        // loads nothing and leaves the last photo in place.
        closeables += photoSize.connect { size ->
            loadPhoto(event, size)
        }
    }

    /**
     * Отменяет корутины и закрывает внутренние связи.
     */
    override fun close() {
        // The scope is cancelled before the closeables are closed, so a running photo load or
        // action coroutine stops before the objects it uses are released.
        coroutineScope.cancel()
        closeables.forEach(AutoCloseable::close)
        // Clearing the list makes a second close() do nothing.
        closeables.clear()
    }

    private fun loadPhoto(event: RoadEvent, size: ScreenSize) {
        // Only the newest size's load may finish; without this cancel, an older, slower request
        // could overwrite the photo for the current size.
        photoLoadingJob?.cancel()
        photoLoadingJob = coroutineScope.launch {
            try {
                // Запрос фото для оговоренного события
                getPreviewUrl(event, size)?.let { url ->
                    _photoChannel.value = loadBitmap(url)
                }
            } catch (e: Throwable) {
                // A failed load is only logged, so photoChannel keeps its previous value, null
                // until the first success.
                Logger.w("Failed to load RoadEvent photo:", e)
            }
        }
    }
}

/**
 * Преобразует набор полос в одну строку.
 * @param context [Context] для получения локализованых строк.
 */
private fun EnumSet<Lane>.toUiString(context: Context) =
    if (isEmpty()) null else mapIndexed { index: Int, lane: Lane ->
        context.getString(
            when (lane) {
                // The when covers every Lane value, so adding a value to Lane stops this from
                // compiling until it gets a string. Only the first lane is capitalised, with
                // Locale.ROOT, before the list is joined with ", ".
                Lane.LEFT -> R.string.dgis_route_event_left_lane
                Lane.CENTER -> R.string.dgis_route_event_middle_lane
                Lane.RIGHT -> R.string.dgis_route_event_right_lane
            }
        ).let { str ->
            if (index != 0 || str.isEmpty()) str
            else "${str[0].uppercase(Locale.ROOT)}${str.substring(1)}"
        }
    }.joinToString()

/**
 * Преобразует [TimePoint] в одну строку в зависимости от прошедшего времени.
 * @param context [Context] для получения локализованых строк.
 */
private fun TimePoint.toUiString(context: Context): String {
    val nowMillis = System.currentTimeMillis()
    val timestampMillis = timeFromEpoch.inMilliseconds

    val timeDiff = nowMillis - timestampMillis

    // > 24h
    if (timeDiff > 1_000 * 60 * 60 * 24)
        // Events older than 24 hours (86,400,000 ms) show only the date, with trailing dots trimmed.
        return DateUtils.formatDateTime(context, timestampMillis, DateUtils.FORMAT_SHOW_DATE).trimEnd('.')

    // > 4min
    if (timeDiff > 1_000 * 60 * 4)
        // Between 4 and 24 hours this gives a relative string at minute precision, for example "5
        // minutes ago". A timestamp in the future gives a negative difference and falls through to
        // "just now".
        return DateUtils.getRelativeTimeSpanString(
            timestampMillis,
            nowMillis,
            DateUtils.MINUTE_IN_MILLIS,
        ).toString()

    return context.getString(R.string.dgis_just_now)
}

/**
 * Преобразует имя автора в одну строку.
 */
internal fun AuthorInfo.toUiString() = name

/**
 * Получает ссылку на фото с нужным размером.
 * @param event [RoadEvent] событие на дороге.
 * @param size [ScreenSize] Размер фото.
 *
 * @see RoadEvent
 * @see ScreenSize
 */
internal suspend fun getPreviewUrl(event: RoadEvent, size: ScreenSize): String? {
    if (size.width <= 0 || size.height <= 0) return null
    // Only the first photo is used; no photos, or a null preview URL, gives null and nothing is
    // loaded.
    return event.photos().await().firstOrNull()?.previewUrl(size)
}

/**
 * Загружает фото из сети.
 * @param url [String] Путь к графическому изображению, требующему загрузки.
 */
internal suspend fun loadBitmap(url: String): Bitmap? {
    val data = try {
        HttpGlobal.`$downloadData`(DGis.context(), url).await()
    } catch (e: Throwable) {
        // The download error is rethrown with the URL attached, and loadPhoto logs it.
        throw RuntimeException("Failed to load bitmap '$url'", e)
    }

    // Decoding runs on Dispatchers.Default so large images do not block the main thread that
    // MainScope uses.
    return withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw RuntimeException("Failed to decode bitmap '$url'")
    }
}
