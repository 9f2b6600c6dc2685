package connection

import java.io.IOException

/**
 * Исключение, возникающее при неудачных попытках подключения к маршруту.
 * Хранит первую и последнюю ошибку подключения.
 */
class RouteException(
    /**
     * Первая [IOException], возникшая при подключении.
     */
    val firstConnectException: IOException
) : RuntimeException(firstConnectException) {
    /**
     * Последая ошибка при подключении к маршруту
     */
    var lastConnectException: IOException = firstConnectException
        private set

    /**
     * Добавляет новую ошибку подключения к текущему исключению.
     *
     * @param e Дополнительная ошибка подключения.
     */
    fun addConnectException(e: IOException) {
        // The first exception is the cause and collects every later failure as suppressed, so one
        // thrown exception reports all attempts while the newest stays reachable separately.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }
}
