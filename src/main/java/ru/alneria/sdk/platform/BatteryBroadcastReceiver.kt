/*
 * Reports battery state to a BatteryChangedListener. Construction reads the sticky battery intent
 * once for an initial status and low flag; later broadcasts, once registered by its owner, become
 * charging and low/okay flags.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat

internal class BatteryBroadcastReceiver(
    applicationContext: Context,
    private val listener: BatteryChangedListener
) :
    BroadcastReceiver() {
    private val batteryManager =
        applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    /**
     * Percent threshold: a level below 15 counts as low battery.
     */
    private val BATTERY_LOW_LEVEL = 15

    init {
        // Registering a null receiver only returns the current sticky battery intent and
        // subscribes to nothing.
        val intent =
            ContextCompat.registerReceiver(
                applicationContext,
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )!!

        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        listener.onBatteryChargingStatusChanged(status)

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Scales the raw level to percent, e.g. level 30 with scale 200 gives 15, which is not
        // below 15 and so not low.
        val levelPercent = level * 100 / scale;
        listener.onBatteryModeChanged(status, levelPercent < BATTERY_LOW_LEVEL)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val batteryLow = intent.action!!.contains(Intent.ACTION_BATTERY_LOW)
        val batteryCharged = intent.action!!.contains(Intent.ACTION_BATTERY_OKAY)
        val charging = intent.action!!.contains(Intent.ACTION_POWER_CONNECTED)
        val discharging = intent.action!!.contains(Intent.ACTION_POWER_DISCONNECTED)
        listener.onBatteryChargingStatusChanged(charging, discharging)
        listener.onBatteryModeChanged(batteryLow, batteryCharged)
    }
}
