package app.injection

import app.city.LocationState

/**
 * Wraps one LocationState instance so it can be passed around and shared as a single object.
 */
class LocationHolder(val provider: LocationState)
