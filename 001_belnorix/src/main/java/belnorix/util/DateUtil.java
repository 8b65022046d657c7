/*
 * Converts between dates held as java.util.Date, LocalDateTime, text in several layouts, yyyyMMdd
 * integers and hhmm clock integers, and shifts dates by days, weeks, months or years. Most parsing
 * goes through string2date, which reduces a recognised layout to a year, month and day at local
 * noon. string2datetime picks a layout, lets string2date fix the day and then copies a time of day
 * out of the text. Calendar arithmetic relies on the lenient deprecated Date setters, which roll
 * overflowing fields into the next month or year. The shared format fields may be used only inside
 * a lock on the format itself.
 */
package belnorix.util;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil
{
  // SimpleDateFormat is not thread-safe, so each use of these shared formats locks it.
  public static final SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
  public static final SimpleDateFormat dateForm2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat dateForm3 = new SimpleDateFormat("yyyy-MM-dd");
  public static final SimpleDateFormat dateForm4 = new SimpleDateFormat("dd-MM-yyyy");
  public static final SimpleDateFormat dateFormMin = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Lowercase month abbreviations, including some alternate spellings, mapped to month numbers 1
   * to 12; string2date searches the lowercased input for each key.
   */
  protected static Map<String,Integer> monthMap;
  static
  {
    Map<String,Integer> tmpMap = new HashMap<String,Integer>();

    tmpMap.put("jan",1);  
    tmpMap.put("feb",2);  
    tmpMap.put("mar",3);
    tmpMap.put("mrt",3);
    tmpMap.put("apr",4);  
    tmpMap.put("may",5);  
    tmpMap.put("mei",5);
    tmpMap.put("jun",6);
    tmpMap.put("jul",7);
    tmpMap.put("aug",8);  
    tmpMap.put("sep",9);  
    tmpMap.put("oct",10);
    tmpMap.put("okt",10);
    tmpMap.put("nov",11);  
    tmpMap.put("dec",12);
 
    monthMap=tmpMap;
  }


  /**
   * Compares only the calendar day in the default time zone, so two instants on the same local day
   * match whatever their times.
   */
  public static boolean isSameDate(Date d1, Date d2)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String s1 = sdf.format(d1);
    String s2 = sdf.format(d2);

    if (s1.equals(s2))
    {
      return true;
    }

    return false;
  }



  public static boolean isToday(Date d1)
  {
    return isSameDate(d1, new Date());
  }



  /**
   * Current local time as yyyyMMdd HH:mm:ss, for example 20251231 16:41:07.
   */
  public static String twsNow()
  {
    synchronized (dateForm) { return dateForm.format(Calendar.getInstance().getTime()); }
  }



  public static String nowDatetime()
  {
    synchronized (dateForm2) { return dateForm2.format(Calendar.getInstance().getTime()); }
  }



  public static String nowDate()
  {
    synchronized (dateForm3) { return dateForm3.format(Calendar.getInstance().getTime()); }
  }



  public static Date now()
  {
    return new Date();
  }



  /**
   * Parses a date together with its time of day. It returns null for null input, for unrecognised
   * text, and for a recognised date that has no HH:mm in it, so "20251231" alone gives null. The
   * epoch form, the Date(...) form and the two ISO forms with a zone return at once; the other
   * forms go through string2date and then through the time search below.
   */
  public static Date string2datetime(String d)
  {
    if (d == null){return null;}

    //String formats
    Date r = null; 
      
    // Tested before the eight-digit layout, so a string of 12 or more digits is read as epoch
    // milliseconds rather than as yyyyMMdd.
    if (d.matches("^\\d{12,}$")  ) // must be unix epoc
    {
      return msecepoc2string(d);   
    }


    // Accepts the number wrapped in Date( ) with at most one extra character on each side, such as
    // "/Date(1700000000000)/", and reads it as epoch milliseconds.
    if ( d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$") ) // Date(millis) string format
    {
      String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$","$1");
      Long timestamp = NumberUtil.tryParseLong(n);
      r = new Date(timestamp);
      return r;
    }
    // Each branch passes string2date only the leading date part. For example, "2025-12-31
    // 16:41:07" becomes "2025-12-31 16:4", which string2date reads as 31 December 2025 at noon;
    // the time search below then replaces the time.
    if ( d.matches("^\\d{8}.*")    ){r=string2date(d.substring(0,8));}
    else if ( d.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")    ){r=string2date(d.substring(0,15));}
    else if ( d.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}.*")    ){r=string2date(d.substring(0,15));}
    else if ( d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}$")  ) // i.e. 2025-12-31T16:00
    { r = string2datetime(d.replace('T',' ')); }
    else if ( d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$")  ) // i.e. 2025-12-31T16:41:07
    { r = string2datetime(d.replace('T',' ')); }
      
    else if ( d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\+.*")   )
    {
      try
      {
        // If this parse throws, the trace is printed and r stays null, so the method returns null
        // without running the time search.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssz"); 
        ZonedDateTime zdt = ZonedDateTime.parse(d, f);
        r = new Date(zdt.toEpochSecond() * 1000L); // convert to epoc
        return r;
      }
      catch(Exception ex){ex.printStackTrace();}
    }
    else if ( d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")    ) //  i.e. 2025-07-28T20:23:27.000Z timezone format
    {
      try
      {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        r = sdf.parse(d.replaceAll("Z$", "+0000")); //have to set timezone "+0000" as "Z" is not recognised as valid
        return r;
      }
      catch(Exception ex){ex.printStackTrace();}
    }
    




    // collect possible h:m:s        
    if (r != null)
    {
      boolean timeFound = false;
      // try H:m:s
      String time = d.replaceAll(".*(\\d{2}:\\d{2}:\\d{2}).*", "$1");
      // The greedy replace keeps the last HH:mm:ss in the text. When there is none, the replace
      // returns the whole string unchanged, which fails this check and falls through to the HH:mm
      // attempt.
      if (time.matches("^\\d{2}:\\d{2}:\\d{2}$"))
      {
        String[] timeTokens = time.split(":");
        int h = NumberUtil.tryParseInt(timeTokens[0]);
        int m = NumberUtil.tryParseInt(timeTokens[1]);
        int s = NumberUtil.tryParseInt(timeTokens[2]);

        // The deprecated setters change r in the default time zone, overwriting the noon set by
        // string2date.
        r.setHours(h);
        r.setMinutes(m);
        r.setSeconds(s);

        timeFound = true;
      }

      // try H:m
      if (timeFound == false)
      {
        String time2 = d.replaceAll(".*(\\d{2}:\\d{2}).*", "$1");
        // For example "05-08-2025 00:00" gives 00:00 here, so the result is 5 August 2025 at local
        // midnight.
        if (time2.matches("^\\d{2}:\\d{2}$"))
        {
          String[] timeTokens = time2.split(":");
          int h = NumberUtil.tryParseInt(timeTokens[0]);
          int m = NumberUtil.tryParseInt(timeTokens[1]);
          int s = 0;

          r.setHours(h);
          r.setMinutes(m);
          r.setSeconds(s);

          timeFound = true;
        }
      }

      if (timeFound == false)
      {
        // A date with no recognisable time is dropped rather than returned at noon.
        r = null;
      }
    }

    return r;
  }



  
  // string2date
  public static Date string2date(String d)
  {
    // Recognises, in this order, Date(millis), yyyy-MM-dd..., dd-MM-yyyy..., six-digit yyMMdd,
    // eight-digit yyyyMMdd, 12 or more digits as epoch milliseconds, and finally text containing a
    // month name; anything else gives null. Dates built from fields come back at 12:00:00.000
    // local time.
    if (d == null){return null;}

    // year stays -1 unless some branch recognises the input, and that is how the end of the method
    // signals null.
    int year=-1;
    int month=-1;
    int day=-1;

    if ( d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$") ) // Date(millis) string format
    {
      String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$","$1");
      Long timestamp = NumberUtil.tryParseLong(n);
      return new Date(timestamp);
    }
    if ( d.matches("^\\d{4}-\\d{2}-\\d{2}.*")    )
    {
      String[] tokens = d.substring(0,10).split("-");
      year  = NumberUtil.tryParseInt(tokens[0]);
      month = NumberUtil.tryParseInt(tokens[1]);
      day   = NumberUtil.tryParseInt(tokens[2]);
    }
    else if ( d.matches("^\\d{2}-\\d{2}-\\d{4}.*")    )
    {
      String[] tokens = d.substring(0,10).split("-");
      year  = NumberUtil.tryParseInt(tokens[2]);
      month = NumberUtil.tryParseInt(tokens[1]);
      day   = NumberUtil.tryParseInt(tokens[0]);
    }
    else if ( d.matches("^\\d{2}-\\d{2}-\\d{4}$")    )
    {
      String[] tokens = d.split("-");
      year  = NumberUtil.tryParseInt(tokens[2]);
      month = NumberUtil.tryParseInt(tokens[1]);
      day   = NumberUtil.tryParseInt(tokens[0]);
    }
    else if ( d.matches("^\\d{6}$")    )
    {
      // Two-digit years are taken as 2000 to 2099, so "250731" becomes 31 July 2025.
      year  = NumberUtil.tryParseInt(d.substring(0,2))+2000;
      month = NumberUtil.tryParseInt(d.substring(2,4));
      day   = NumberUtil.tryParseInt(d.substring(4,6));
    }
    else if ( d.matches("^\\d{8}$")    )
    {
      year  = NumberUtil.tryParseInt(d.substring(0,4));
      month = NumberUtil.tryParseInt(d.substring(4,6));
      day   = NumberUtil.tryParseInt(d.substring(6,8));
    }
    else if ( d.matches("^\\d{12,}$")  ) // must be unix epoc
    {
      Long l  = NumberUtil.tryParseLong(d);
      return new Date(l);
    }
    else // check for month name 
    {
      // HashMap iteration order is unspecified, so when several keys occur in the text, the last
      // valid match visited wins.
      for (String k : monthMap.keySet())
      {
        if ( d.toLowerCase().contains(k) ) // got a mnth name
        {
          Integer possibleMonth = monthMap.get(k);
          Integer possibleYear = null;
          Integer possibleDay  = null;

          // This form takes the day before the year, as in "31 dec 2025", which gives day 31 and
          // year 2025; the next form takes the year first, as in "2025 dec 31".
          if (d.matches("\\D*\\d{1,2}\\D*\\d{4}.*")  )
          {
            possibleYear  = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{1,2}\\D*(\\d{4}).*","$1"));
            possibleDay  = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{1,2})\\D*\\d{4}.*","$1"));
          }
          else if (d.matches("\\D*\\d{4}\\D*\\d{1,2}\\D*")  )
          {
            possibleYear  = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{4})\\D*\\d{1,2}\\D*","$1"));
            possibleDay  = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{4}\\D*(\\d{1,2})\\D*","$1"));  
          }

          // Text with a month name but neither number layout skips this key.
          if (possibleYear == null || possibleDay == null){continue;}

          // A year outside 1971 to 2499, or a day outside 1 to 31, leaves this key unused.
          if ( possibleYear  >1970 && possibleYear<2500 && possibleDay >=1 &&  possibleDay<=31)
          {
            year  = possibleYear;
            month = possibleMonth;
            day   = possibleDay;
          }
        }
      }
    }
    
    if (year    ==-1 ){return null;}

    // Calendar is lenient by default, so an out-of-range day such as 2025-02-30 rolls forward into
    // March instead of failing.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, month-1);
    c.set(Calendar.DATE, day);
    // Noon keeps the instant twelve hours from either midnight, so small zone or daylight-saving
    // shifts do not change the calendar day.
    c.set(Calendar.HOUR_OF_DAY, 12);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  
    return c.getTime();
  }



  /**
   * For example "31-12-2025" becomes 20251231.
   */
  public static int string2ymd(String s)
  {
    Date d = string2date(s);

    return date2ymd(d);
  }



  /**
   * Reads the text as epoch milliseconds; text that tryParseLong cannot read gives null.
   */
  public static Date msecepoc2string(String s)
  {
    Long l = NumberUtil.tryParseLong(s);
    if(l==null){ return null;}
    return msecepoc2string(l);
  }



  public static Date msecepoc2string(Long s)
  {
    Date d = new Date();
    d.setTime(s);
    return d;
  }



  /**
   * Rewrites any layout that string2date accepts as yyyy-MM-dd, for example "20251231" as
   * "2025-12-31".
   */
  public static String date2string(String d)
  {
    Date d2 = string2date(d);
    return date2string(d2);
  }



  public static String date2string(Date d)
  {
    // A fresh formatter is made on each call, so no lock is needed here.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    return sdf.format(d);
  }



  /**
   * Null input gives null output.
   */
  public static String datetime2string(Date d)
  {
    if (d == null){return null;}

    synchronized (dateForm2) { return dateForm2.format(d); }
  }



  public static String datetime2stringmin(Date d)
  {
    if (d == null){return null;}

    synchronized (dateFormMin) { return dateFormMin.format(d); }
  }



  /**
   * Reads the date in the default time zone; 31 December 2025 gives the integer 20251231.
   */
  public static Integer date2ymd(Date d)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    return Integer.parseInt(sdf.format(d));
  }



  public static Date ymd2date(int ymd)
  {
    // Splits yyyyMMdd by place value: 20251231 gives 20251231/10000 = 2025, (20251231/100)%100 =
    // 12 and 20251231%100 = 31.
    int year  = (ymd / 10000);
    int month = (ymd / 100)%100;
    int day   = (ymd % 100);

    // The deprecated constructor takes years since 1900 and a zero-based month.
    Date  d = new  Date( year - 1900, month-1, day);

    d.setHours(12);
    d.setMinutes(0);
    d.setSeconds(0);
    return d;
  }



  public static Date ymdhm2date(long ymdhm)
  {
    // Splits yyyyMMddHHmm the same way: 202512311645 gives 2025, 12, 31, 16 and 45. Each cast
    // applies to the quotient before % 100.
    int year  = (int)(ymdhm / 100000000);
    int month = (int)(ymdhm / 1000000)%100;
    int day   = (int)(ymdhm / 10000)%100;
    int hour  = (int)(ymdhm / 100)%100;
    int min   = (int)(ymdhm % 100);

    Date  d = new  Date( year - 1900, month-1, day);

    d.setHours(hour);
    d.setMinutes(min);
    d.setSeconds(0);
    return d;
  }



  public static String ymd2string(int ymd)
  {
    Date d = ymd2date(ymd);
    return date2string(d);
  }



  /**
   * For example 202512311645 gives "2025-12-31 16:45".
   */
  public static String ymdhm2string(long ymdhm)
  {
    Date d = ymdhm2date(ymdhm);
    return datetime2stringmin(d);
  }



  public static int ymdNow()
  {
    return date2ymd(new Date());
  }



  /**
   * Counts whole 24-hour periods, truncated toward zero, so 1 Jan 18:00 to 2 Jan 06:00 gives 0.
   * The result is negative when d2 is earlier than d1.
   */
  public static int daysBetween( LocalDateTime d1, LocalDateTime d2 )
  {
    Long l =  Duration.between(d1, d2).toDays();

    return l.intValue();
  }



  public static int daysBetween( LocalDateTime d1, Date d2 )
  {
    // d2 is read as a local date-time in the default zone before the 24-hour count.
    LocalDateTime ld2 =  Instant.ofEpochMilli(d2.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
         
    return daysBetween(d1,ld2);
  }



  /**
   * Counts calendar dates in the default zone and ignores times, so 1 Jan 18:00 to 2 Jan 06:00
   * gives 1 here, unlike the LocalDateTime forms.
   */
  public static int daysBetween(Date d1, Date d2)
  {
    LocalDate ld1 = d1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    LocalDate ld2 = d2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

    return  (int)ChronoUnit.DAYS.between(ld1, ld2);
  }



  /**
   * The string forms parse with string2date, so both sides sit at noon.
   */
  public static int daysBetween(String strD1, String strD2)
  { 
    Date d1 = string2date(strD1);
    Date d2 = string2date(strD2);

    return daysBetween(d1,d2);
  }



  public static int daysBetween(String strD1, Date d2)
  { 
    Date d1 = string2date(strD1);

    return daysBetween(d1,d2);
  }



  public static int daysBetween(Date d1, String strD2)
  { 
    Date d2 = string2date(strD2);

    return daysBetween(d1,d2);
  }



  /**
   * A year shift is a month shift of twelve times as many months, so 29 February moved by one year
   * lands on 28 February.
   */
  public static Date previousYear(Date d, Integer years){ return previousMonth(d,years*12);}



  public static Date nextYear(Date d, Integer years){ return nextMonth(d,years*12);}



  public static Date previousMonth(Date d, Integer months){ return nextMonth(d,months*-1);}



  /**
   * Moves by a number of months, going back when the number is negative. The day of month is kept
   * where it fits and month ends stay pinned: 31 January plus one gives the last day of February,
   * 30 April plus one gives 31 May because 30 was April's last day, and 30 January plus one gives
   * 28 February in a non-leap year. The result is at noon.
   */
  public static Date nextMonth(Date d, Integer months)
  {
    Date d2 = (Date)d.clone();
    d2.setHours(12);
    d2.setMinutes(0);
    d2.setSeconds(0);

    Integer startDate = d2.getDate();

    Date d3 = (Date)d.clone();
    d3.setMonth(d3.getMonth()+1); //inc month
    // Day 0 rolls back to the last day of the previous month, so after the step to the next month
    // this gives the length of d's own month.
    d3.setDate(0);//determine last day of month
    Integer daysInMonth = d3.getDate();

    // Moving to day 15 first stops a long month end from overflowing; without it, 31 January moved
    // to February would roll into March.
    d2.setDate(15); // set to middle of month
    d2.setMonth(d2.getMonth()+months);// inc months

    d3=(Date)d2.clone();// determine days in new month
    d3.setMonth(d3.getMonth()+1);
    d3.setDate(0);
    Integer daysInNewMonth = d3.getDate();

    // A start on the month's last day always ends on the new month's last day, even when the new
    // month is longer.
    if (startDate == daysInMonth) // if orig date given last day in month  set to last day  if possible
    {
      d2.setDate(daysInNewMonth);
    }
    else if (startDate <= daysInNewMonth ) // orig date fits in new date 
    {
      d2.setDate(startDate);  
    }
    else  // orig date is higher than number of days in new month but is not last day in month
    {
      d2.setDate(daysInNewMonth); 
    }



    return d2;
  }



  public static Date previousWeek(Date d, Integer weeks){ return nextDay(d,weeks*7*-1); }



  public static Date nextWeek(Date d, Integer weeks){return nextDay(d,weeks*7); }



  public static Date previousDay(Integer days){ return previousDay(new Date(),days);}



  public static Date previousDay(Date d, Integer days){ return nextDay(d,days*-1); }



  public static Date nextDay(Integer days){ return nextDay(new Date(),days);}



  /**
   * Lenient setDate carries across month and year ends, so 31 December plus one day is 1 January
   * at noon; a negative count goes back.
   */
  public static Date nextDay(Date d, Integer days)
  {
    Date d2 = (Date)d.clone();
    d2.setHours(12);
    d2.setMinutes(0);
    d2.setSeconds(0);

    d2.setDate(d2.getDate() + days);

    return d2;
  }



  /**
   * Unit names are matched exactly and case-sensitively; any other unit, including null, gives
   * null.
   */
  public static Date calcDate(Date refDate, String unit, Integer time)
  {
    if ("day".equals(unit)){return nextDay(refDate,time);}
    if ("week".equals(unit)){return nextWeek (refDate,time);}
    if ("month".equals(unit)){return nextMonth(refDate,time);}
    if ("year".equals(unit)){return nextYear(refDate,time); }

    return null;
  }



  public static Integer unixTimestamp()
  {
    // Whole seconds since the epoch, truncated, then narrowed to int.
    Long unixTime = System.currentTimeMillis() / 1000L;
    return unixTime.intValue();     
  }



  public static int minsBetween(Date timeStart, Date timeEnd)
  { 
    // Milliseconds are cut to whole seconds first, then the minutes are rounded with Math.round,
    // which sends halves upward: 90 seconds gives 2, and minus 90 seconds gives -1.
    long l = timeEnd.getTime()-timeStart.getTime();

    l = l/1000;//seconds

    Double mins = l/60d;

    Long rounded = Math.round(mins);
    
    return rounded.intValue();  
  }



  /**
   * Both times are hhmm integers on the same day: 930 to 1115 is 2 hours minus 15 minutes, 105.
   * There is no wrap past midnight, so 2300 to 100 gives -1320.
   */
  public static int minsBetween(int timeStart, int timeEnd)
  {
    //format = hhmm
    int m1 = timeStart % 100;
    int m2 = timeEnd % 100;

    int hdiff = (timeEnd / 100) - (timeStart / 100);

    int b = hdiff * 60;
    b = b + (m2 - m1);

    return b;
  }



  /**
   * Subtracts by adding the negated amount, so 10 (00:10) minus 30 gives 2340.
   */
  public static int minMinutes(int start, int minutes){ return plusMinutes(start, minutes*-1);}



  public static int plusMinutes(int start, int minutes)
  {
    // Reduces the shift to less than a day and turns a negative shift into the matching forward
    // one, so -30 becomes 1410.
    minutes=minutes % (24 * 60); // max 23h 59 min forward
    if (minutes < 0){ minutes = (minutes + (24 * 60));} // if negative add 24 hours

    int sm = (start % 100);  // get minute  
    int sh = (start - sm) / 100; //get hour

    // Works in minutes since midnight: 2330 plus 45 is 1410 + 45 = 1455, which wraps to 15 and is
    // returned as 15, meaning 00:15.
    int m = (sh * 60) + sm;

    m = m + minutes; //add

    m=m % (24 * 60);

    // Turns minutes back into hhmm as hours times 100 plus the minute, so 1420 minutes gives 2340.
    int r = m%60; //min
    r = r + (( (m-r) / 60)*100); //hour
    
    
    return r;
  }



  /**
   * Accepts only two-digit HH:mm with hours 0 to 24 and minutes 0 to 59, so "24:00" passes and
   * "9:30" fails.
   */
  public static boolean validTime(String t) 
  {
    if (t == null){return false;}

    if (t.matches("^\\d{2}:\\d{2}$") == false){ return false;}
    
    String[] toks = t.split(":");
    Integer  h = NumberUtil.tryParseInt(toks[0]);
    Integer  m = NumberUtil.tryParseInt(toks[1]);

    if (h < 0 || h > 24){return false;}
    if (m < 0 || m > 59){return false;}

    return true;
  }



  public static void main(String[] args)
  {
    try
    {
      // string2date keeps only the date here, so this prints 5 August 2025 at noon.
      System.out.println("Test: " + string2date("05-08-2025 00:00"));

    }
    catch(Exception ex){ex.printStackTrace();}
  }
}
