/*
 * Ordinals follow declaration order: UNKNOWN 0, OFF 1, BATTERY_LOW 2.
 */
package ru.alneria.sdk.platform

/**
 * Power saving state; the native side receives the ordinal.
 */
public enum class PowerSavingMode {
    UNKNOWN,
    OFF,
    BATTERY_LOW;

    public companion object
}
