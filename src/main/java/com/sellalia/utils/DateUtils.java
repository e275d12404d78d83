/*
 * Converts the app's integer and string dates and formats them for display. Integers with at most
 * eight decimal digits are read as plain yyyyMMdd values. Longer integers are a bit-packed date
 * and time, unpacked with shifts, and formatDate, formatDateTime and formatMonthDay each branch on
 * that digit count. Methods that take strings parse yyyyMMdd with a new SimpleDateFormat on every
 * call, so no formatter state is shared. Calendar.getInstance gives them the default time zone and
 * locale. Most parse failures are caught and turned into 0, false or an empty string instead of
 * being thrown.
 */
package com.sellalia.utils;

import android.content.Context;

import com.datong.fz.R;
import com.sellalia.common.bean.StockItemData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtils {

    /**
     * 格式化日期 例：20160701-->20160701；压缩格式的日期取年月日 -->yyyyMMdd
     */
    public static String formatDate(int date) {
        String result;
        // Packed form, traced: 2016-07-01 09:30 is 2016<<20 | 7<<16 | 1<<11 | 9<<6 | 30 =
        // 2114390622. That is ten digits, so it takes the else branch and yields "20160701".
        if (String.valueOf(date).length() <= 8) {
            result = String.valueOf(date);
        } else {
            // 压缩格式：年(高12位) 月(4位) 日(5位) 时(5位) 分(6位)
            int day = date << 16 >>> 27;
            // Shifting left drops the fields above, and the unsigned right shift drops those
            // below, leaving only the month bits 16–19.
            int month = date << 12 >>> 28;
            // The unsigned shift keeps all twelve year bits positive, even when a large year sets
            // the int's sign bit.
            int year = date >>> 20;
            result = year + padTwoDigits(month) + padTwoDigits(day);
        }
        return result;
    }

    /**
     * 格式化日期 例：19841030-->1984/10/30
     *
     * @param date
     * @return String
     */
    public static String formatDateTime(int date) {
        String result;
        if (String.valueOf(date).length() <= 8) {
            // A plain value shorter than eight digits makes substring throw; the catch then
            // returns the bare digits, so 930 comes back as "930".
            try {
                result = String.valueOf(date).substring(0, 4) + "/" + String.valueOf(date).substring(4, 6)
                        + "/" + String.valueOf(date).substring(6, 8);
            } catch (Exception e) {
                result = String.valueOf(date);
            }
        } else {
            // Bits 0–5 hold the minute and bits 6–10 the hour; the example value 2114390622 prints
            // as "2016/07/01 09:30".
            int minute = date << 26 >>> 26;
            int hour = date << 21 >>> 27;
            int day = date << 16 >>> 27;
            int month = date << 12 >>> 28;
            int year = date >>> 20;
            result = year + "/" + padTwoDigits(month) + "/" + padTwoDigits(day) + " " + padTwoDigits(hour) + ":" + padTwoDigits(minute);
        }
        return result;
    }

    /**
     * 格式化日期 例：20160701-->07-01；压缩格式的日期取时分 -->HH:mm
     */
    public static String formatMonthDay(int date) {
        String result;
        if (String.valueOf(date).length() <= 8) {
            // Requires a full eight-digit plain value; fewer digits make substring throw
            // StringIndexOutOfBoundsException, and nothing here catches it.
            result = String.valueOf(date).substring(4, 6) + "-" + String.valueOf(date).substring(6, 8);
        } else {
            int minute = date << 26 >>> 26;
            int hour = date << 21 >>> 27;
            // Packed values give only the time of day (2114390622 gives "09:30"), while plain
            // values give month and day.
            result = padTwoDigits(hour) + ":" + padTwoDigits(minute);
        }
        return result;
    }

    /**
     * 获取两个日期之间的间隔天数，默认yyyyMMdd
     *
     * @param time1
     * @param time2
     * @return
     */
    public static int daysBetween(String time1, String time2) {
        // Stays 0 when either string fails to parse, the same result as two equal dates.
        int days = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(time1));
            long time1ms = cal.getTimeInMillis();
            cal.setTime(sdf.parse(time2));
            long time2ms = cal.getTimeInMillis();
            // The result is time1 minus time2 in whole days, truncated toward zero: "20160710" and
            // "20160701" give 9, and the reverse order gives -9.
            long betweenDays = (time1ms - time2ms) / (1000 * 3600 * 24);
            // Going through the string and parseInt makes a difference beyond int range throw, and
            // the catch then leaves 0.
            days = Integer.parseInt(String.valueOf(betweenDays));
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * 将秒数格式化为 mm:ss，超过一小时为 HH:mm:ss
     *
     * @param time 秒数
     * @return String
     */
    public static String formatDuration(int time) {
        if (time <= 0) {
            return "00:00";
        }

        // Example: 3725 seconds is 62 minutes, so the hours branch yields "01:02:05"; 125 seconds
        // stays below an hour and gives "02:05".
        int totalMinutes = time / 60;
        int maxTickNum = 99;
        if (totalMinutes < 60) {
            int seconds = time % 60;
            String tTime = padTwoDigits(totalMinutes) + ":" + padTwoDigits(seconds);
            return tTime;
        } else {
            int totalHours = totalMinutes / 60;
            // Durations of 100 hours or more are capped at the fixed string.
            if (totalHours > maxTickNum)
                return "99:59:59";

            String tTime;
            int minutes = totalMinutes % 60;
            // What remains after whole hours and minutes, which equals time % 60.
            int seconds = time - totalHours * 3600 - minutes * 60;
            tTime = padTwoDigits(totalHours) + ":" + padTwoDigits(minutes)
                    + ":" + padTwoDigits(seconds);

            return tTime;
        }
    }

    /**
     * 为时间加上":"，例：93000-->09:30:00
     *
     * @param value
     * @return
     */
    public static String formatTimeHms(int value) {
        String time = String.valueOf(value);
        StringBuilder sb = new StringBuilder(time);
        // Only five- and six-digit values get colons. 93000 is padded to "093000", then a colon
        // goes in at 2 and another at 5, where the second index counts the first colon, giving
        // "09:30:00". Other lengths come back unchanged.
        if (time.length() == 6) {
            sb.insert(2, ':');
            sb.insert(5, ':');
        } else if (time.length() == 5) {
            sb.insert(0, '0');
            sb.insert(2, ':');
            sb.insert(5, ':');
        }
        return sb.toString();
    }

    public static StockItemData buildDayCountItem(Context context, int value) {
        StockItemData item = new StockItemData();
        String time = String.valueOf(value);
        // value is read as yyyyMMdd. The result counts forward from today to that date, and dates
        // already past show as 0.
        int days = DateUtils.daysBetween(time, DateUtils.getTodayString());
        if (days < 0)
            days = 0;
        // A zero value shows a dash placeholder instead of a day count.
        if (value == 0)
            item.stockItem = "- - - -";
        else
            item.stockItem = days + "天";
        item.colorId = context.getResources().getColor(R.color.ql_yellow);
        return item;
    }

    public static boolean isSameWeek(String oldDate, String nowDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date firstDate = sdf.parse(oldDate);
            Date secondDate = sdf.parse(nowDate);

            Calendar firstCal = Calendar.getInstance();
            // With Monday as the first weekday, a Sunday belongs to the preceding Monday's week.
            // The number of days the first week of the year needs still comes from the default
            // locale.
            firstCal.setFirstDayOfWeek(Calendar.MONDAY);
            firstCal.setTime(firstDate);
            Calendar secondCal = Calendar.getInstance();
            secondCal.setFirstDayOfWeek(Calendar.MONDAY);
            secondCal.setTime(secondDate);
            int yearDiff = firstCal.get(Calendar.YEAR) - secondCal.get(Calendar.YEAR);
            if (yearDiff == 0) {
                if (firstCal.get(Calendar.WEEK_OF_YEAR) == secondCal.get(Calendar.WEEK_OF_YEAR))
                    return true;
            } else if (yearDiff == 1) {
                // When the years differ by one, the earlier-year date must fall in December (month
                // 11), because a late-December date can be numbered as week 1 of the next year.
                // The pair then matches if the two week numbers are equal.
                if (secondCal.get(Calendar.MONTH) == 11) {
                    if (firstCal.get(Calendar.WEEK_OF_YEAR) == secondCal.get(Calendar.WEEK_OF_YEAR))
                        return true;
                }
            } else if (yearDiff == -1) {
                // Mirror of the case above, with the earlier-year date passed first.
                if (firstCal.get(Calendar.MONTH) == 11) {
                    if (firstCal.get(Calendar.WEEK_OF_YEAR) == secondCal.get(Calendar.WEEK_OF_YEAR))
                        return true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Unparseable input and every other combination return false.
        return false;
    }

    public static boolean isSameYear(String oldDate, String nowDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date firstDate = sdf.parse(oldDate);
            Date secondDate = sdf.parse(nowDate);

            Calendar firstCal = Calendar.getInstance();
            firstCal.setTime(firstDate);
            Calendar secondCal = Calendar.getInstance();
            secondCal.setTime(secondDate);
            if (firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSameMonth(String oldDate, String nowDate) {
        // Year equality comes from a separate parse, so each string is parsed twice.
        boolean sameYear = isSameYear(oldDate, nowDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date firstDate = sdf.parse(oldDate);
            Date secondDate = sdf.parse(nowDate);

            Calendar firstCal = Calendar.getInstance();
            firstCal.setTime(firstDate);
            Calendar secondCal = Calendar.getInstance();
            secondCal.setTime(secondDate);
            if (sameYear && firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Quarters of the same year: January to March, April to June, and so on.
     */
    public static boolean isSameQuarter(String oldDate, String nowDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Calendar firstCal = Calendar.getInstance();
            firstCal.setTime(sdf.parse(oldDate));
            Calendar secondCal = Calendar.getInstance();
            secondCal.setTime(sdf.parse(nowDate));
            // Integer division by 3 groups Calendar's zero-based months: May (4) and June (5) both
            // give 1, and July (6) gives 2.
            return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)
                    && firstCal.get(Calendar.MONTH) / 3 == secondCal.get(Calendar.MONTH) / 3;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int daysSinceToday(String time) {
        // Positive for dates after today and negative for earlier ones; tomorrow gives 1.
        return DateUtils.daysBetween(time, DateUtils.getTodayString());
    }

    public static Calendar parseCalendar(String strDate, String strPattern) {
        // strPattern uses SimpleDateFormat syntax, and the returned Calendar is in the default
        // time zone.
        SimpleDateFormat df = new SimpleDateFormat(strPattern);
        Date date = null;
        try {
            date = df.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Example: "20160701" read with "yyyyMMdd" and written with "yyyy-MM-dd" gives "2016-07-01".
     * Text that does not parse with the input pattern gives an empty string.
     */
    public static String reformatDate(String strDate, String inputPattern, String outputPattern) {
        SimpleDateFormat df = new SimpleDateFormat(inputPattern);
        Date date = null;
        try {
            date = df.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputDf = new SimpleDateFormat(outputPattern);
        if (date == null)
            return "";
        String outputDate = outputDf.format(date);
        return outputDate;
    }

    public static String formatDaysAgo(int days, String strPattern) {
        SimpleDateFormat df = new SimpleDateFormat(strPattern);
        Calendar calendar = Calendar.getInstance();
        // Counts back from the current moment, so the time of day is kept, and a negative count
        // moves forward.
        calendar.add(Calendar.DATE, -1 * days);
        String outputDate = df.format(calendar.getTime());
        return outputDate;
    }

    public static String formatMonthsAgo(int months, String strPattern) {
        SimpleDateFormat df = new SimpleDateFormat(strPattern);
        Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day to the target month's length, so one month back from March
        // 31 gives the last day of February.
        calendar.add(Calendar.MONTH, -1 * months);
        String outputDate = df.format(calendar.getTime());
        return outputDate;
    }

    public static String formatYearMonthChinese(int yearMonth) {
        String strYearMonth = String.valueOf(yearMonth);
        // Expects at least yyyyMM, so 201607 gives "2016年7月". A month part outside 01–12 gives an
        // empty string, and fewer than six digits make substring throw.
        String strYear = strYearMonth.substring(0, 4) + "年";
        String strMonth = strYearMonth.substring(4, 6);
        if (strMonth.equals("01"))
            return strYear + "1月";
        else if (strMonth.equals("02"))
            return strYear + "2月";
        else if (strMonth.equals("03"))
            return strYear + "3月";
        else if (strMonth.equals("04"))
            return strYear + "4月";
        else if (strMonth.equals("05"))
            return strYear + "5月";
        else if (strMonth.equals("06"))
            return strYear + "6月";
        else if (strMonth.equals("07"))
            return strYear + "7月";
        else if (strMonth.equals("08"))
            return strYear + "8月";
        else if (strMonth.equals("09"))
            return strYear + "9月";
        else if (strMonth.equals("10"))
            return strYear + "10月";
        else if (strMonth.equals("11"))
            return strYear + "11月";
        else if (strMonth.equals("12"))
            return strYear + "12月";
        else
            return "";
    }

    public static String formatMonthChinese(int yearMonth) {
        String strYearMonth = String.valueOf(yearMonth);
        // Same month parsing as formatYearMonthChinese but without the year; 201612 gives "12月".
        String strMonth = strYearMonth.substring(4, 6);
        if (strMonth.equals("01"))
            return "1月";
        else if (strMonth.equals("02"))
            return "2月";
        else if (strMonth.equals("03"))
            return "3月";
        else if (strMonth.equals("04"))
            return "4月";
        else if (strMonth.equals("05"))
            return "5月";
        else if (strMonth.equals("06"))
            return "6月";
        else if (strMonth.equals("07"))
            return "7月";
        else if (strMonth.equals("08"))
            return "8月";
        else if (strMonth.equals("09"))
            return "9月";
        else if (strMonth.equals("10"))
            return "10月";
        else if (strMonth.equals("11"))
            return "11月";
        else if (strMonth.equals("12"))
            return "12月";
        else
            return "";
    }

    public static String getDateDaysBefore(int days, String nowDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Calendar c = Calendar.getInstance();
        try {
            // If nowDate does not parse, c keeps the current time, and the result counts back from
            // today instead.
            c.setTime(sdf.parse(nowDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Example: 3 days before "20160301" is "20160227", because 2016 has a February 29.
        c.add(Calendar.DATE, -days);

        Date d = c.getTime();
        String day = sdf.format(d);
        return day;
    }

    /**
     * Local wall-clock time, second precision.
     */
    public static String getNowDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String dateTime = formatter.format(curDate);
        return dateTime;
    }

    public static boolean isToday(Date date) {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String today = sdf.format(now);
        // Comparing formatted yyyyMMdd strings ignores the time of day and uses the default time
        // zone.
        return sdf.format(date).equals(today);
    }

    public static String getTodayString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        String dateTime = formatter.format(curDate);
        return dateTime;
    }

    public static String padTwoDigits(int num) {
        String tmp;
        // Pads only 0–9: 5 gives "05", while 12 and -5 stay "12" and "-5".
        if (num < 10 && num >= 0)
            tmp = "0" + Integer.toString(num);
        else
            tmp = "" + num;
        return tmp;
    }

}
