package connection

import okhttp3.Route
import java.util.LinkedHashSet

/**
 * Shared across callers, so every access to the set is synchronized on this instance. A
 * LinkedHashSet keeps insertion order and stores a route once; adding it again or removing an
 * absent route changes nothing.
 */
class RouteDatabase {
    /**
     * Набор недоступных маршрутов.
     */
    private val failedRoutes: MutableSet<Route> = LinkedHashSet()

    /**
     * Удаляет маршрут из списка неудачных маршрутов.
     *
     * @param route Маршрут, который больше не следует отслеживать как неудачный.
     */
    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    /**
     * Добавляет маршрут в список неудачных маршрутов.
     *
     * @param failedRoute Маршрут, который следует отметить как неудачный.
     */
    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    /**
     * Проверяет, находится ли данный маршрут в списке неудачных.
     *
     * @param route Маршрут, который необходимо проверить.
     * @return `true`, если маршрут считается неудачным, иначе `false`.
     */
    @Synchronized
    fun containsFailedRoute(route: Route): Boolean {
        return route in failedRoutes
    }
}
