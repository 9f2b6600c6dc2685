/*
 * Derives a heading from the accelerometer and magnetic field sensors, for use when no rotation
 * vector sensor is available. Construction registers this object with the SensorManager for both
 * sensors, and close unregisters it. Each event overwrites the stored copy of its own sensor's
 * three values. The two stored arrays are then combined into a rotation matrix and orientation
 * angles, which toHeading converts before they go to the listener.
 */
package ru.alneria.sdk.positioning

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class MagneticHeadingFallbackImpl(
    private val sensorManager: SensorManager,
    private val listener: MagneticChangeListener
) : SensorEventListener, AutoCloseable {
    private val geoData = FloatArray(3)
    private val magneticData = FloatArray(3)
    private val rotationMatrix = FloatArray(16)
    private val orientationVector = FloatArray(3)
    /**
     * Timestamp of the last event delivered to the listener; it is set only after a successful
     * delivery.
     */
    private var eventTimestamp: Long? = null

    init {
        val sensorConstructor = Sensor.TYPE_ACCELEROMETER
        val accelerometer = sensorManager.getDefaultSensor(sensorConstructor)
            ?: error("Accelerometer sensor is unavailable")
        val magneticConstructor = Sensor.TYPE_MAGNETIC_FIELD
        val magneticFieldSensor = sensorManager.getDefaultSensor(magneticConstructor)
            ?: error("Magnetic sensor is unavailable")
        // Both sensors are looked up before either is registered, so a missing sensor throws
        // without leaving a registration behind.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun close() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when(event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> System.arraycopy(event.values, 0, geoData, 0, 3)
            Sensor.TYPE_MAGNETIC_FIELD -> System.arraycopy(event.values, 0, magneticData, 0, 3)
            else -> return
        }

        val eventTimestamp = eventTimestamp
        // Events that are not newer than the last delivered one are skipped, although their values
        // were already copied above.
        if (eventTimestamp != null && eventTimestamp >= event.timestamp) {
            return
        }

        // getRotationMatrix returns false when it cannot build a matrix from the current readings,
        // and then nothing is sent.
        val ok = SensorManager.getRotationMatrix(rotationMatrix, null, geoData, magneticData)
        if (!ok) {
            return
        }
        SensorManager.getOrientation(rotationMatrix, orientationVector)
        listener.onValueChanged(MagneticHeadingProviderKt.toHeading(orientationVector), null, event.timestamp)
        this.eventTimestamp = event.timestamp
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
