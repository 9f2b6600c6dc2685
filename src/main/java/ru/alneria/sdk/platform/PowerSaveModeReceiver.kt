/*
 * Reads the power save flag from the application's PowerManager and forwards it; the receiver does
 * not register itself.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * Reports the system power save mode to the listener: once at creation, then on every broadcast
 * it is registered for.
 */
internal class PowerSaveModeReceiver(
    applicationContext: Context,
    private val listener: BatteryChangedListener
) : BroadcastReceiver() {
    private val powerManager =
        applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    init {
        // Runs during construction, so the listener is called before the receiver is registered or
        // returned.
        listener.onPowerSavingModeChanged(powerManager.isPowerSaveMode)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The intent is not read; each broadcast re-reads the flag from PowerManager.
        listener.onPowerSavingModeChanged(powerManager.isPowerSaveMode)
    }
}
