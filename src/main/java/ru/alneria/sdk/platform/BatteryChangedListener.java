/*
 * Converts battery and power-saving readings into enum values and forwards their ordinals to a
 * native peer identified by nativeId. There are two overload pairs. The int-based ones map a raw
 * code and always send. The boolean-based ones return without sending when neither flag is set, or
 * when the value equals the cached one. Both pairs share the cached batteryChargingStatus and
 * powerSavingMode fields, so a boolean overload compares against whatever either kind stored last.
 * onPowerSavingModeChanged passes its flag straight through without caching.
 */
package ru.alneria.sdk.platform;

import ru.alneria.sdk.NativeProxy;

/** @hide */
public final class BatteryChangedListener extends NativeProxy {
    private final long nativeId;
    /**
     * Last charging status stored; it starts as UNKNOWN, and the boolean overload uses it to drop
     * repeats.
     */
    private BatteryChargingStatus batteryChargingStatus;
    /**
     * Last power-saving mode stored; it starts as UNKNOWN, and the boolean overload uses it to
     * drop repeats.
     */
    private PowerSavingMode powerSavingMode;

    /**
     * The native side receives enum ordinals, so reordering the BatteryChargingStatus or
     * PowerSavingMode constants changes the values it gets.
     */
    private final native void sendBatteryChargingStatusChanged(long nativeId, int status);

    private final native void sendBatteryModeChanged(long nativeId, int mode);

    private final native void sendPowerSavingModeChanged(long nativeId, boolean enabled);

    public final void onBatteryChargingStatusChanged(int status) {
        BatteryChargingStatus batteryChargingStatus;

        // Code 1 maps to UNKNOWN, codes 2 and 5 map to CHARGING, and any other value maps to
        // NOT_CHARGING; for example, 3 gives NOT_CHARGING.
        if (status != 1) {
            switch (status) {
                case 2:
                case 5:
                    batteryChargingStatus = BatteryChargingStatus.CHARGING;
                    break;
                default:
                    batteryChargingStatus = BatteryChargingStatus.NOT_CHARGING;
                    break;
            }
        } else {
            batteryChargingStatus = BatteryChargingStatus.UNKNOWN;
        }

        // The value is stored and sent even when it is unchanged, unlike in the boolean overload.
        this.batteryChargingStatus = batteryChargingStatus;
        sendBatteryChargingStatusChanged(this.nativeId, this.batteryChargingStatus.ordinal());
    }

    public final void onBatteryModeChanged(int powerSavePluggedMode, boolean lowPowerMode) {
        PowerSavingMode powerSavingMode;

        // lowPowerMode takes priority; otherwise a powerSavePluggedMode of 1 gives UNKNOWN and
        // anything else gives OFF, so (0, false) gives OFF.
        if (lowPowerMode) {
            powerSavingMode = PowerSavingMode.BATTERY_LOW;
        } else if (powerSavePluggedMode == 1) {
            powerSavingMode = PowerSavingMode.UNKNOWN;
        } else {
            powerSavingMode = PowerSavingMode.OFF;
        }

        this.powerSavingMode = powerSavingMode;
        sendBatteryModeChanged(this.nativeId, this.powerSavingMode.ordinal());
    }

    public final void onBatteryChargingStatusChanged(boolean isCharging, boolean isNotCharging) {
        BatteryChargingStatus status;

        // isCharging takes priority when both flags are true; when both are false, nothing is
        // stored or sent.
        if (isCharging) {
            status = BatteryChargingStatus.CHARGING;
        } else if (isNotCharging) {
            status = BatteryChargingStatus.NOT_CHARGING;
        } else {
            return;
        }

        // Skips the native call when the status matches the cached one, whichever overload stored
        // it.
        if (this.batteryChargingStatus == status) {
            return;
        }

        this.batteryChargingStatus = status;
        sendBatteryChargingStatusChanged(this.nativeId, this.batteryChargingStatus.ordinal());
    }

    public final void onBatteryModeChanged(boolean lowBattery, boolean batteryEconomy) {
        PowerSavingMode status;

        // lowBattery takes priority, and batteryEconomy alone maps to OFF; when both are false,
        // the call does nothing.
        if (lowBattery) {
            status = PowerSavingMode.BATTERY_LOW;
        } else if (batteryEconomy) {
            status = PowerSavingMode.OFF;
        } else {
            return;
        }

        // Skips the native call when the mode matches the cached one, whichever overload stored
        // it.
        if (this.powerSavingMode == status) {
            return;
        }

        this.powerSavingMode = status;
        sendBatteryModeChanged(this.nativeId, this.powerSavingMode.ordinal());
    }

    public final void onPowerSavingModeChanged(boolean mode) {
        sendPowerSavingModeChanged(this.nativeId, mode);
    }

    /**
     * Keeps its own copy of the id for the send calls and starts both caches at UNKNOWN. Because
     * the boolean overloads never produce UNKNOWN, their first report is sent unless an earlier
     * call stored the same value.
     */
    public BatteryChangedListener(long nativeId) {
        super(nativeId);
        this.nativeId = nativeId;
        this.batteryChargingStatus = BatteryChargingStatus.UNKNOWN;
        this.powerSavingMode = PowerSavingMode.UNKNOWN;
    }
}
