/*
 * lastLocation is nullable, so callers must handle having no location.
 */
package ru.alneria.sdk.positioning

import android.location.Location

/**
 * A source that remembers the last location it delivered.
 */
interface LocationService {
    val lastLocation: Location?
}
