package util.random

import java.util.Random

class PlatformRandom : RandomBase() {
    private val implStorage = ImplStorage()

    override val impl: Random
        get() = implStorage.get()

    // Holds a separate Random instance for each thread
    private class ImplStorage : ThreadLocal<Random>() {
        // Each thread gets its own Random on first access, so no instance is shared across
        // threads.
        override fun initialValue(): Random = Random()
    }
}
