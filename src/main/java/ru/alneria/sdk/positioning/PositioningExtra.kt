/*
 * Extension functions on the SDK Context that register a platform location source or magnetic
 * heading source through PositioningGlobal.
 */
package ru.alneria.sdk.positioning

import ru.alneria.sdk.Context

fun Context.registerPlatformLocationSource(source: LocationSource?) {
    PositioningGlobal.`$registerPlatformLocationSource`(this, source)
}

fun Context.registerPlatformMagneticSource(source: MagneticHeadingSource?) {
    PositioningGlobal.`$registerPlatformMagneticSource`(this, source)
}
