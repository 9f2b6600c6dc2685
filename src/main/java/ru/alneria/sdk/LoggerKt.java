package ru.alneria.sdk;

import kotlin.NoWhenBranchMatchedException;

import ru.alneria.sdk.platform.LogLevel;

public final class LoggerKt {
   /**
    * One-letter tag per level; OFF gives '-' rather than a letter.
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
    * Values match android.util.Log priorities (VERBOSE 2, INFO 4, WARN 5, ERROR 6); FATAL and OFF
    * both fall back to ERROR.
    */
   static final int toAndroid(LogLevel level) {
      switch (level) {
         case VERBOSE:
            return 2;
         case INFO:
            return 4;
         case WARNING:
            return 5;
         case ERROR:
         case FATAL:
         case OFF:
            return 6;
         default:
            throw new NoWhenBranchMatchedException();
      }
   }
}
