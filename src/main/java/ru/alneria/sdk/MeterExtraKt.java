/*
 * Wraps a float or an int value in a Meter.
 */
package ru.alneria.sdk;

public final class MeterExtraKt {
   public static final Meter getMeter(float value) {
      return new Meter(value);
   }

   public static final Meter getMeter(int value) {
      return new Meter(value);
   }
}
