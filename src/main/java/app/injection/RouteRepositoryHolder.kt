package app.injection

import app.routes.RouteRepository

/**
 * Wraps one RouteRepository instance so it can be passed around and shared as a single object.
 */
class RouteRepositoryHolder(val provider: RouteRepository)
