/*
 * Formats a millisecond value either as a signed duration with optional days, years and fraction,
 * or, for magnitudes of 30 years or more, as a 12-hour local clock time with am or pm. Calendar
 * and SimpleDateFormat are not thread-safe, so each thread gets and reuses its own instance
 * through ThreadLocal. formatDuration picks a calendar, reads the fields from it, rounds to the
 * requested precision and carries the overflow up through seconds, minutes and hours. It then
 * builds the text, using StringUtils.appendZeroPadded for the padded parts.
 */
package app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFormat {
  
  public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
  
  /** Local-time calendar for clock times. */
  public static final ThreadLocal<Calendar> clockCalendar = new ThreadLocal<Calendar>() {
    @Override
    protected Calendar initialValue() {
      return Calendar.getInstance();
    }
  };
  
  /** UTC calendar for durations, so no zone offset is added. */
  public static final ThreadLocal<Calendar> durationCalendar = new ThreadLocal<Calendar>() {
    @Override
    protected Calendar initialValue() {
      return Calendar.getInstance(UTC_ZONE);
    }
  };
  
  /** Day and time in UTC, for ranges over one day. */
  public static final ThreadLocal<DateFormat> utcDateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
      format.setTimeZone(UTC_ZONE);
      return format;
    }
  };
  
  /** Local date, for ranges over a week. */
  public static final ThreadLocal<DateFormat> localDateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }
  };
  
  /**
   * Precision 0 or less rounds to whole seconds, or to whole minutes when includeSeconds is false;
   * 1 and 2 give tenths and hundredths, and any higher value gives milliseconds. Precision 1 and
   * up always shows seconds.
   */
  public static String formatDuration(int precision, long ms, boolean includeSeconds) {
    long abs = Math.abs(ms);
    int outAmPm = 1;
    // values below 30 years are shown as durations, larger ones as a 12-hour clock time
    boolean isDuration = abs < 946080000000L;
    long days;
    boolean showDays;
    // Whole days are split off so the calendar sees only the remainder: 90000000 ms gives 1 day
    // and 3600000 ms. Exactly 86400000 ms is not split and shows as 24:00.
    if (isDuration && abs > 86400000L) {
      days = abs / 86400000L;
      abs -= 24 * days * 3600000L;
      showDays = true;
    } else {
      days = 0L;
      showDays = false;
    } 
    Calendar calendar;
    if (!isDuration) {
      // A clock time reads the absolute epoch value in the default time zone.
      calendar = clockCalendar.get();
    } else {
      calendar = durationCalendar.get();
    } 
    calendar.setTimeInMillis(abs);
    int hours;
    if (!isDuration) {
      // HOUR is the 0-11 hour, so 0 is shown as 12.
      hours = calendar.get(Calendar.HOUR);
      if (hours == 0)
        hours = 12; 
    } else {
      int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
      // Day-of-month minus one adds whole days back as hours, which keeps the 24 in the
      // exactly-one-day case.
      hours = (calendar.get(Calendar.DAY_OF_MONTH) - 1) * 24 + hourOfDay;
    } 
    int minutes = calendar.get(Calendar.MINUTE);
    long msPerSecond = 1000;
    // Seconds and milliseconds come straight from abs rather than from the calendar.
    int seconds = (int) (abs / msPerSecond) % 60;
    int millis = (int) (abs % msPerSecond);
    int amPm = calendar.get(Calendar.AM_PM);
    int fraction;
    int carrySeconds;
    if (precision <= 0) {
      // Rounds milliseconds to the nearest second, so 59.6 s gives carrySeconds 60, which the
      // carry below turns into an extra minute.
      carrySeconds = (millis + 500) / 1000 + seconds;
      if (!includeSeconds) {
        // round to whole minutes
        carrySeconds += 30;
        minutes += carrySeconds / 60;
        fraction = 0;
        carrySeconds = 0;
      } else {
        fraction = 0;
      } 
    } else if (precision != 1) {
      if (precision != 2) {
        // Any precision other than 1 or 2 shows exact milliseconds with no rounding.
        precision = 3;
        fraction = millis;
        includeSeconds = true;
        carrySeconds = seconds;
      } else {
        // Hundredths round half up; 995 ms or more gives 100, which carries one second.
        fraction = (millis + 5) / 10;
        if (fraction != 100) {
          includeSeconds = true;
          carrySeconds = seconds;
        } else {
          carrySeconds = seconds + 1;
          fraction = 0;
          includeSeconds = true;
        } 
      } 
    } else {
      // Tenths round half up; 950 ms or more gives 10, which carries one second.
      fraction = (millis + 50) / 100;
      if (fraction != 10) {
        includeSeconds = true;
        carrySeconds = seconds;
      } else {
        carrySeconds = seconds + 1;
        fraction = 0;
        includeSeconds = true;
      } 
    } 
    // The carry cascades, so 59 minutes plus 60 carried seconds become one more hour, 0 minutes
    // and 0 seconds.
    int totalMinutes = carrySeconds / 60 + minutes;
    int outSeconds = carrySeconds % 60;
    int outHours = totalMinutes / 60 + hours;
    int outMinutes = totalMinutes % 60;
    // For a clock time, a carry that changes the hour has to be mapped back onto the 12-hour dial
    // and its am/pm half.
    if (!isDuration && hours != outHours) {
      // 11 am rolling up to 12 is noon, and outAmPm keeps its starting 1, so it prints pm.
      if (outHours == 12 && amPm == 0) {
        millis = fraction;
        seconds = outSeconds;
      } else if (outHours >= 13) {
        outHours -= 12;
        outAmPm = amPm;
        millis = fraction;
        seconds = outSeconds;
      } else if (outHours == 12 && amPm == 1) {
        // rounding would pass midnight, fall back to the unrounded time
        outHours = calendar.get(Calendar.HOUR);
        if (outHours == 0)
          outHours = 12; 
        outMinutes = calendar.get(Calendar.MINUTE);
        outAmPm = calendar.get(Calendar.AM_PM);
        // the unrounded fraction in tenths or hundredths
        millis /= precision == 1 ? 100 : 10;
      } else {
        // Any other hour change stays in the same half of the day.
        outAmPm = amPm;
        millis = fraction;
        seconds = outSeconds;
      } 
    } else {
      outAmPm = amPm;
      millis = fraction;
      seconds = outSeconds;
    } 
    StringBuilder sb = new StringBuilder();
    // Only durations carry a sign, and it comes before the days.
    if (isDuration && ms < 0L)
      sb.append("-"); 
    if (showDays) {
      // More than 365 days are split into 365-day years, so 400 days prints "1y 35d ".
      if (days > 365L) {
        long daysPerYear = 365;
        sb.append(days / daysPerYear);
        sb.append("y ");
        days %= daysPerYear;
      } 
      sb.append(days);
      sb.append("d ");
    } 
    // Hours are not padded: durations show "3:05", and clock times show "12:05pm".
    sb.append(outHours);
    sb.append(":");
    StringUtils.appendZeroPadded(sb, outMinutes, 2);
    if (includeSeconds) {
      sb.append(":");
      StringUtils.appendZeroPadded(sb, seconds, 2);
      if (precision > 0) {
        sb.append(".");
        // The fraction is padded to precision digits, so 5 hundredths prints as "05".
        StringUtils.appendZeroPadded(sb, millis, precision);
      } 
    } 
    if (!isDuration)
      sb.append((outAmPm == 0) ? "am" : "pm"); 
    return sb.toString();
  }
}
