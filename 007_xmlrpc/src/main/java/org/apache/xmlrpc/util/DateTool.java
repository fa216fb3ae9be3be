/*
 * Converts between Date values and ISO 8601-style text: format writes compact "yyyyMMddTHH:mm:ss"
 * plus a "±HH:mm" offset in the zone held by tz, while parse tries six fixed patterns against the
 * input. All methods are synchronized, so the shared SimpleDateFormat instances, which are not
 * thread-safe, and the tz field are touched by only one caller at a time.
 */
package org.apache.xmlrpc.util;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTool {

  protected static final String FORMAT_TZ1 = "yyyyMMdd'T'HH:mm:ssXXX";
  protected static final String FORMAT_TZ2 = "yyyy-MM-dd'T'HH:mm:ssXXX";
  protected static final String FORMAT_SIMPLE1 = "yyyyMMdd'T'HH:mm:ss";
  protected static final String FORMAT_SIMPLE2 = "yyyy-MM-dd'T'HH:mm:ss";
  protected static final String FORMAT_UTC1 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  protected static final String FORMAT_UTC2 = "yyyy-MM-dd' 'HH:mm:ss'Z'";
  protected TimeZone tz;

  /**
   * Filled in the constructor with the two literal-Z UTC patterns first, then the offset patterns,
   * then the offset-less ones; parse relies on this order.
   */
  private DateFormat[] dfs = new DateFormat[6];
  
  public DateTool() {
    dfs[0] = new SimpleDateFormat(FORMAT_UTC1);
    dfs[1] = new SimpleDateFormat(FORMAT_UTC2);
    dfs[2] = new SimpleDateFormat(FORMAT_TZ1);
    dfs[3] = new SimpleDateFormat(FORMAT_TZ2);
    dfs[4] = new SimpleDateFormat(FORMAT_SIMPLE1);
    dfs[5] = new SimpleDateFormat(FORMAT_SIMPLE2);
    // UTC is the default zone for format and the zone every parser keeps.
    tz = TimeZone.getTimeZone("UTC");
    for (int i = 0;  i < dfs.length;  i++) {
      dfs[i].setTimeZone(tz);
    }
  }

  /** Builds a string representation of a Date.
   * The appended offset is the time zone's offset at that date,
   * daylight saving time included.
   */
  public synchronized String format(Date date) {
    Calendar calendar = new GregorianCalendar(tz);
    calendar.setTime(date);
    StringWriter sw = new StringWriter();
    int n = calendar.get(Calendar.YEAR);
    // Pads the year to four digits, e.g. year 7 passes all three tests and gives "0007", year 45
    // gives "0045".
    if (n < 10) {
      sw.write('0');
    }
    if (n < 100) {
      sw.write('0');
    }
    if (n < 1000) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    n = calendar.get(Calendar.MONTH) + 1;
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    n = calendar.get(Calendar.DAY_OF_MONTH);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    sw.write('T');
    n = calendar.get(Calendar.HOUR_OF_DAY);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    sw.write(':');
    n = calendar.get(Calendar.MINUTE);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    sw.write(':');
    n = calendar.get(Calendar.SECOND);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    // Adds the DST offset so that summer dates in a zone with daylight saving time get the shifted
    // offset.
    int zone = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    if (zone < 0) {
      sw.write('-');
      zone *= -1;
    } else {
      sw.write('+');
    }
    // For an offset of 19800000 ms, hours are 5 and minutes (19800000 - 18000000) / 60000 = 30,
    // written "+05:30"; a negative zone was flipped positive above.
    n = zone / (60 * 60 * 1000);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    sw.write(':');
    n = (zone - n * (60 * 60 * 1000)) / (60 * 1000);
    if (n < 10) {
      sw.write('0');
    }
    sw.write(Integer.toString(n));
    return sw.toString();
  }

  /** Set time zone to be used to create a textual representation
   * (see `format`).
   */
  public synchronized void setTimeZone(TimeZone tz) {
    // Only format reads tz; the parsers keep the UTC zone set in the constructor.
    this.tz = tz;
  }

  /** Parse a date and time string. */
  public synchronized Date parse(String dateString) throws ParseException {
    Date date = null;
    int i = 0;
    // The first pattern that parses wins; if none matches, the loop ends and null is returned.
    while (i < dfs.length) {
      try {
        date = dfs[i].parse(dateString);
        break;
      } catch (ParseException e) {
        // Wrong format, continue
      }
      ++i;
    }
    return date;
  }
  
}
