/*
 * Turns stored date strings into GregorianCalendar values and formats calendars for display,
 * either in the default locale's long style or as day-month-year. Parsing takes compact digit
 * strings or dashed text, and the presence of a dash picks which one.
 */
package nl.torvilio.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtils
{
  static public GregorianCalendar ParseDateStr(String s)
  {
    // datum kan ook nog zijn opgeslagen als verkeerde string, dit worden uiteindelijk geen datums
    if(!s.contains("-"))
    {
      // Empty and all-zero compact values mean no date and yield null; other strings shorter than
      // eight characters throw from substring.
      if(s.equals("") || s.equals("00000000") || s.equals("00000000000000"))
      {
        return null;
      }
      int y = Integer.parseInt(s.substring(0, 4));
      int m = Integer.parseInt(s.substring(4, 6));
      int d = Integer.parseInt(s.substring(6, 8));
      // Calendar months are zero-based, so month 3 in the text becomes index 2.
      return new GregorianCalendar(y, m - 1, d);
    }

    if(s.equals("0000-00-00") || s.equals("0000-00-00 00:00:00"))
    {
      return null;
    }
    int y = Integer.parseInt(s.substring(0, 4));
    int m = Integer.parseInt(s.substring(5, 7));
    int d = Integer.parseInt(s.substring(8, 10));
    return new GregorianCalendar(y, m - 1, d);
  }

  public static String DisplayDateStr(GregorianCalendar datum)
  {
    DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
    return formatter.format(datum.getTime());
  }

  public static String ShortDisplayDate(GregorianCalendar v)
  {
    int year = v.get(Calendar.YEAR);
    int month = v.get(Calendar.MONTH) + 1;
    int day = v.get(Calendar.DAY_OF_MONTH);

    // Day comes first and is zero-padded: day five of month three prints as 05-03 followed by the
    // four-digit year.
    return String.format("%02d-%02d-%04d", day, month, year);
  }
}
