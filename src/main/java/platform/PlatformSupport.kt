package platform

import util.random.PlatformRandom
import util.random.RandomSource

/**
 * Picks the implementations that depend on the platform.
 */
object PlatformSupport {

    /** One Random per thread (PlatformRandom), so the shared default needs no locking. */
    fun defaultRandom(): RandomSource = PlatformRandom()
}
