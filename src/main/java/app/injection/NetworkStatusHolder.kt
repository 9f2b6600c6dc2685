package app.injection

import app.session2.NetworkStatusHandler

/**
 * Wraps one NetworkStatusHandler instance so it can be passed around and shared as a single object.
 */
class NetworkStatusHolder(val provider: NetworkStatusHandler)
