/*
 * Turns durations into clock strings for display. All three methods follow one scheme: zero or
 * less gives a fixed zero string, under an hour gives mm:ss, under 100 hours gives h:mm:ss with
 * unpadded hours, and 100 hours or more is capped. formatDuration and formatDurationWithMillis
 * take milliseconds and show only hundredths below one second; formatDurationWithMillis also
 * appends hundredths to longer times. formatDurationShort takes whole seconds.
 */
package com.media.zatashima.studio.video.format;

/** Formats time to minutes, seconds and millis */
public final class TimeFormatter
{
   /** Converts a duration in milliseconds to (hh):mm:ss time format */
   public static String formatDuration(final long millis) {
      if (millis <= 0) {
         return "00.00";
      } else if (millis < 1000) {
         // Below one second only hundredths show, so 450 ms gives "00.45".
         return "00." + String.format("%02d", (int) (millis / 10));
      } else {
         final long wholeSeconds = millis / 1000;
         final int longSeconds = (int) wholeSeconds;
         final int longMinutes = longSeconds / 60;
         final String string;
         // For example, 75,500 ms is 75 whole seconds, or 1 minute 15 seconds, giving "01:15"; the
         // leftover 500 ms is dropped.
         if(longMinutes < 60) {
            final int shortSeconds = longSeconds % 60;
            string = String.format("%02d", longMinutes) + ":" + String.format("%02d", shortSeconds);
         }
         else if(longMinutes > 99 * 60 + 59) { // > 99:59:59 hours:minutes:seconds
            return "99:59:59";
         }
         else {
            final int longHours = longMinutes / 60;
            final int shortMinutes = longMinutes % 60;
            // For 3,725,000 ms: 3,725 seconds is 62 minutes, so hours are 1, minutes 2, and
            // seconds 3,725 - 3,600 - 120 = 5, giving "1:02:05".
            final int shortSeconds = (int) (wholeSeconds - longHours * 60 * 60 - shortMinutes * 60);
            string = longHours + ":" + String.format("%02d", shortMinutes) + ":" + String.format("%02d", shortSeconds);
         }
         return string;
      }
   }

   public static String formatDurationWithMillis(final long millis) {
      if (millis <= 0) {
         return "00.00";
      } else if (millis < 1000) {
         return "00." + String.format("%02d", (int) (millis / 10));
      } else {
         final long wholeSeconds = millis / 1000;
         final long longMillis = millis % 1000;
         // Hundredths of the leftover milliseconds, so 75,560 ms gives 56 and "01:15.56".
         final int shortMillis = (int) (longMillis / 10);
         final int longSeconds = (int) wholeSeconds;
         final int longMinutes = longSeconds / 60;
         final String string;
         if(longMinutes < 60) {
            final int shortSeconds = longSeconds % 60;
            string =  String.format("%02d", longMinutes) + ":"
                    + String.format("%02d", shortSeconds) + "."
                    + String.format("%02d", shortMillis);
         }
         else if(longMinutes > 99 * 60 + 59) { // > 99:59:59.990 hours:minutes:seconds.millis
            return "99:59:59.990";
         }
         else {
            final int longHours = longMinutes / 60;
            final int shortMinutes = longMinutes % 60;
            final int shortSeconds = (int) (wholeSeconds - longHours * 60 * 60 - shortMinutes * 60);
            string =    longHours + ":"
                    + String.format("%02d", shortMinutes) + ":"
                    + String.format("%02d", shortSeconds) + "."
                    + String.format("%02d", shortMillis);
         }
         return string;
      }
   }

   public static String formatDurationShort(final long seconds) {
      // Unlike the millisecond methods, zero or less gives "00:00".
      if (seconds <= 0) {
         return "00:00";
      } else {
         final int longSeconds = (int) seconds;
         final int longMinutes = longSeconds / 60;
         final String string;
         if(longMinutes < 60) {
            final int shortSeconds = longSeconds % 60;
            string = String.format("%02d", longMinutes) + ":" + String.format("%02d", shortSeconds);
         }
         else if(longMinutes > 99 * 60 + 59) { // > 99:59:59 hours:minutes:seconds
            return "99:59:59";
         }
         else {
            final int longHours = longMinutes / 60;
            final int shortMinutes = longMinutes % 60;
            // Same arithmetic on whole seconds, so 3,725 gives "1:02:05".
            final int shortSeconds = (int) (seconds - longHours * 60 * 60 - shortMinutes * 60);
            string = longHours + ":" + String.format("%02d", shortMinutes) + ":" + String.format("%02d", shortSeconds);
         }
         return string;
      }
   }
}
