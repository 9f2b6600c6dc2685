/*
 * Declaration order fixes the ordinals: UNKNOWN 0, CHARGING 1, NOT_CHARGING 2.
 */
package ru.alneria.sdk.platform

/**
 * Battery charging state; the native side receives the ordinal.
 */
public enum class BatteryChargingStatus {
    UNKNOWN,
    CHARGING,
    NOT_CHARGING;

    public companion object
}
