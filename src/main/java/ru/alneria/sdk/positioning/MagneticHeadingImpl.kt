/*
 * Derives a heading from the rotation vector sensor, registering with the SensorManager on
 * construction and unregistering on close. Each event becomes a 3x3 rotation matrix and then
 * orientation angles, which toHeading converts for the listener.
 */
package ru.alneria.sdk.positioning

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class MagneticHeadingImpl(
    private val sensorManager: SensorManager,
    private val listener: MagneticChangeListener
) : SensorEventListener, AutoCloseable {
    private val rotationMatrix = FloatArray(9)
    private val orientationVector = FloatArray(3)

    init {
        val sensorConstructor = Sensor.TYPE_ROTATION_VECTOR
        // Throws IllegalStateException when the sensor is absent; MagneticHeadingProvider catches
        // this and falls back to the other implementation.
        val rotationVector = sensorManager.getDefaultSensor(sensorConstructor)
            ?: error("Rotation sensor is unavailable")
        sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI)
    }

    override fun close() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Unlike the fallback implementation, this one delivers every event and does no timestamp
        // filtering.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientationVector)
        listener.onValueChanged(MagneticHeadingProviderKt.toHeading(orientationVector), null, event.timestamp)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
