/*
 * Subscribes one BatteryChangedListener to battery and power-save broadcasts on the application
 * context. activate replaces any earlier subscription, builds a BatteryBroadcastReceiver, which
 * reports initial state at once, and a PowerSaveModeReceiver, and registers each with its own
 * filter as not exported; deactivate clears the listener and unregisters both receivers.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

internal class BatteryChangedManager(private val applicationContext: Context) {

    private var listener: BatteryChangedListener? = null
    private var batteryReceiver: BatteryBroadcastReceiver? = null
    private var powerSaveModeReceiver: PowerSaveModeReceiver? = null

    private fun activate(listener: BatteryChangedListener) {
        // Only one listener at a time: an existing one is torn down first so its receivers are
        // unregistered before new ones are made.
        if (this.listener != null) {
            deactivate()
        }

        this.listener = listener

        // Constructed before registration, so the initial battery state reaches the listener
        // before any broadcast can.
        batteryReceiver = BatteryBroadcastReceiver(applicationContext, listener)
        val batteryFilter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
        }
        ContextCompat.registerReceiver(
            applicationContext,
            batteryReceiver!!,
            batteryFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        powerSaveModeReceiver = PowerSaveModeReceiver(applicationContext, listener)
        val powerSaveModeFilter = IntentFilter().apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            // A vendor-specific action matched alongside the platform power-save action.
            addAction("huawei.intent.action.POWER_MODE_CHANGED_ACTION")
            addAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        ContextCompat.registerReceiver(
            applicationContext,
            powerSaveModeReceiver!!,
            powerSaveModeFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun deactivate() {
        this.listener = null
        batteryReceiver?.let {
            applicationContext.unregisterReceiver(it)
        }

        powerSaveModeReceiver?.let {
            applicationContext.unregisterReceiver(it)
        }
    }
}
