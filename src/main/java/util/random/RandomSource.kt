/*
 * Defines a minimal integer random source whose companion object is itself a usable source that
 * forwards every call to a platform-supplied default. Serializing the companion writes a marker
 * object that resolves back to the companion on reading, so only one shared instance exists.
 */
package util.random

import platform.PlatformSupport
import java.io.Serializable

abstract class RandomSource {

    public abstract fun nextInt(): Int

    public abstract fun nextInt(until: Int): Int

    /**
     * Because the companion extends RandomSource, callers can use RandomSource directly as a
     * generator.
     */
    companion object Default : RandomSource(), Serializable {
        private val defaultRandom: RandomSource = PlatformSupport.defaultRandom()

        // Serialized as a marker that resolves back to this shared instance
        private fun writeReplace(): Any = SerializedForm

        override fun nextInt(): Int = defaultRandom.nextInt()

        override fun nextInt(until: Int): Int = defaultRandom.nextInt(until)

        private object SerializedForm : Serializable {
            private const val serialVersionUID = 0L

            private fun readResolve(): Any = RandomSource
        }
    }
}
