/*
 * Activates a heading source for a listener, preferring the rotation vector implementation and
 * falling back to the accelerometer and magnetometer one when its construction throws. Both
 * methods are synchronized, so activation and deactivation never overlap.
 */
package ru.alneria.sdk.positioning

import android.content.Context
import android.hardware.SensorManager
import ru.alneria.sdk.Logger

class MagneticHeadingProvider(
    val context: Context
) : MagneticHeadingSource {

    private var impl: AutoCloseable? = null

    @Synchronized
    override fun activate(listener: MagneticChangeListener) {
        try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            impl = try {
                MagneticHeadingImpl(sensorManager, listener)
            } catch (e: Exception) {
                Logger.i("${e.message}. Fallback to accelerometer and magnetic field sensors")
                MagneticHeadingFallbackImpl(sensorManager, listener)
            }
        } catch (e: Exception) {
            Logger.e("Failed to activate MagneticHeadingProvider", e)
        }
        // Availability is read from impl after the attempt; when both constructions throw, impl
        // keeps whatever value it held before.
        listener.onAvailabilityChanged(impl != null)
    }

    @Synchronized
    override fun deactivate() {
        // A second deactivate call does nothing, because impl is already null.
        impl?.close()
        impl = null
    }
}
