package ru.alneria.sdk;

public final class MeterExtraKt {
   /**
    * Kotlin extension property: 2.5f.meter wraps the value in a Meter.
    */
   public static final Meter getMeter(float $this$meter) {
      return new Meter($this$meter);
   }

   public static final Meter getMeter(int $this$meter) {
      return new Meter($this$meter);
   }
}
