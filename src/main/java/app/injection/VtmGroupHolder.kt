package app.injection

import app.garlavex.GarlaVexManager

/**
 * Wraps one GarlaVexManager instance so it can be passed around and shared as a single object.
 */
class VtmGroupHolder(val provider: GarlaVexManager)
