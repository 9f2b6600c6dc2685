package app.injection

import app.departure.DepartureTimeManager

/**
 * Wraps one DepartureTimeManager instance so it can be passed around and shared as a single object.
 */
class DepartureTimeHolder(val provider: DepartureTimeManager)
