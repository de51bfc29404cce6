/*
 * Parses ISO date-time strings with Joda-Time and formats them as display text: a local date-time,
 * a relative age, a duration, or a list of months. All parsing goes through parseISODateTime,
 * which throws on malformed input; only parseIOSDateTime guards against an empty or null string.
 */
package cn.com.belvetor.engineer.utils;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeHelper {

    private static final DateTimeFormatter FORMAT_ISO = ISODateTimeFormat.dateTime();
    private static final DateTimeFormatter FORMAT_YYYYMMDD = DateTimeFormat.forPattern("yyyy/MM/dd");
    private static final DateTimeFormatter FORMAT_YYYY_MM_DD = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter FORMAT_YYYY_MM = DateTimeFormat.forPattern("yyyy-MM");
    private static final DateTimeFormatter FORMAT_MMDD = DateTimeFormat.forPattern("MM/dd");

    private static final String FORMAT_DAYS_AGO = "%d天前";
    private static final String FORMAT_HOURS_AGO = "%d小时前";
    private static final String FORMAT_MINUTES_AGO = "%d分钟前";
    private static final String FORMAT_HOURS_NEED = "%d小时%d分钟";
    private static final String FORMAT_MINUTES_NEED = "%d分钟";

    /**
     * convert String(format is ISO) to DateTime
     * @param isoDateTime
     * @return
     */
    private static DateTime parseISODateTime(String isoDateTime) {
        return FORMAT_ISO.parseDateTime(isoDateTime);
    }

    /**
     * 输入ISO格式的时间，输出localTime
     * @param isoDateTime
     * @return
     */
    public static String parseIOSDateTime(String isoDateTime) {
        // Empty or null input returns an empty string. Otherwise the parsed time, in the default
        // zone, is printed as yyyy-MM-dd HH:mm.
        return TextUtils.isEmpty(isoDateTime) ? "" : parseISODateTime(isoDateTime).toString(FORMAT_YYYY_MM_DD);
    }

    /**
     * convert timeMillis to a date-time string
     * @param timeMillis
     * @return
     */
    public static String parseTimeMillis(long timeMillis) {
        // DateTime.toString prints the full ISO form with the default zone's offset.
        return new DateTime(timeMillis, DateTimeZone.getDefault()).toString();
    }

    /**
     * format "%d…前", e.g.：3天前 2小时前 5分钟前 刚刚
     * @param isoDateTime
     * @return
     */
    public static String buildTimeAgo(String isoDateTime) {
        return buildTimeAgo(parseISODateTime(isoDateTime));
    }

    /**
     * Splits the gap up to now into years, months, days and time fields, and reports only the
     * largest one that is at least 1. Example: 1 day 5 hours ago gives the days format with 1. A
     * gap of a month or more shows the date itself. A gap under a minute, or a time in the future
     * with negative fields, reaches the final string.
     */
    public static String buildTimeAgo(DateTime dateTime) {
        DateTime now = DateTime.now();
        Period period = new Period(dateTime, now, PeriodType.yearMonthDayTime());
        int minutes = period.getMinutes();
        int hours = period.getHours();
        int days = period.getDays();
        int months = period.getMonths();
        int years = period.getYears();
        if (years >= 1) {
            return dateTime.toString(FORMAT_YYYYMMDD);
        } else if (months >= 1) {
            return dateTime.toString(FORMAT_MMDD);
        } else if (days >= 1) {
            return String.format(FORMAT_DAYS_AGO, days);
        } else if (hours >= 1) {
            return String.format(FORMAT_HOURS_AGO, hours);
        } else if (minutes >= 1) {
            return String.format(FORMAT_MINUTES_AGO, minutes);
        } else {
            return "刚刚";
        }
    }


    public static String buildTimeOverdueByDuration(long duration) {
        // PeriodType.time has no days field, so hours are not folded into days. Example: 26 h 5
        // min gives 26 and 5, and anything under a minute, or a negative duration, reaches the
        // final string.
        Period period = new Period(duration, PeriodType.time());
        int hours = period.getHours();
        int minutes = period.getMinutes();
        if (hours >= 1) {
            return String.format(FORMAT_HOURS_NEED, hours, minutes);
        } else if (minutes >= 1){
            return String.format(FORMAT_MINUTES_NEED, minutes);
        } else {
            return "几秒钟";
        }
    }

    /**
     * every month from 2015-11 up to the current month, as "yyyy-MM"
     * @return
     */
    public static String[] getMonths() {
        // Both ends are parsed at month precision, so the Period counts whole months and a partly
        // elapsed current month is still included. Example: if now is three months after the start
        // month, months is 3 and the array holds 4 entries, from the start month through the
        // current one.
        DateTime startM = FORMAT_YYYY_MM.parseDateTime("2015-11");
        DateTime nowM = FORMAT_YYYY_MM.parseDateTime(DateTime.now().toString(FORMAT_YYYY_MM));
        Period period = new Period(startM, nowM, PeriodType.months());
        int months = period.getMonths();

        String[] ms = new String[months + 1];

        for (int i = 0; i <= months; i++) {
            ms[i] = startM.plusMonths(i).toString(FORMAT_YYYY_MM);
        }
        return ms;

    }
}
