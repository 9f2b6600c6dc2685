/*
 * Converts SDK log levels into one-letter tags and into Android Log priorities.
 */
package ru.alneria.sdk;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;

import ru.alneria.sdk.platform.LogLevel;

public final class LoggerKt {
   /**
    * Each level gets its own letter, and OFF gives '-'. A level with no case here throws
    * NoWhenBranchMatchedException, and a null level throws NullPointerException at the switch.
    */
   static final char toChar(LogLevel level) {
      switch (level) {
         case VERBOSE:
            return 'V';
         case INFO:
            return 'I';
         case WARNING:
            return 'W';
         case ERROR:
            return 'E';
         case FATAL:
            return 'F';
         case OFF:
            return '-';
         default:
            throw new NoWhenBranchMatchedException();
      }
   }

   /**
    * Android has no separate priority for FATAL or OFF, so both share ERROR's value. For example,
    * FATAL gives Log.ERROR (6).
    */
   static final int toAndroid(LogLevel level) {
      switch (level) {
         case VERBOSE:
            return Log.VERBOSE;
         case INFO:
            return Log.INFO;
         case WARNING:
            return Log.WARN;
         case ERROR:
         case FATAL:
         case OFF:
            return Log.ERROR;
         default:
            throw new NoWhenBranchMatchedException();
      }
   }
}
