package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility to parse and serialise dates, datetimes and timezones.
 */
public class DateUtil {

    public static final int SECONDS_IN_ONE_MINUTE = 60;
    public static final int SECONDS_IN_ONE_HOUR = SECONDS_IN_ONE_MINUTE * 60;
    /**
     * 60 × 60 × 24 = 86400 seconds.
     */
    public static final int SECONDS_IN_ONE_DAY = SECONDS_IN_ONE_HOUR * 24;
    public static final String DATE_FORMAT_DISPLAY = "dd/MM/yyyy";
    public static final String TIME_FORMAT_DISPLAY = "HH:mm";
    public static final String DATETIME_FORMAT_DISPLAY = DATE_FORMAT_DISPLAY + " " + TIME_FORMAT_DISPLAY;
    public static final String DATE_FORMAT_MYSQL = "yyyy-MM-dd";
    public static final String TIME_FORMAT_MYSQL = "HH:mm:ss";
    public static final String DATETIME_FORMAT_MYSQL = DATE_FORMAT_MYSQL + " " + TIME_FORMAT_MYSQL;
    /**
     * "S" prints milliseconds without padding, so name lengths vary. For example, 2012-01-01
     * 13:45:07.005 gives "201201011345075".
     */
    public static final String DATETIME_FORMAT_PHOTO_FILE_NAME = "yyyyMMddHHmmssS";

    /**
     * Convert date to string of the specified pattern. @see SimpleDateFormat.
     * @param date Date to convert
     * @param pattern Pattern to convert date to
     * @return String of date in specified pattern.
     */
    public static String dateToString(Date date, String pattern) {
        SimpleDateFormat dateFormat;
        String dateString;
        // A null date gives null rather than an exception.
        if (date == null) {
            dateString = null;
        } else {
            dateFormat = getDateFormat(pattern);
            dateString = dateFormat.format(date);
        }
        return dateString;
    }

    /**
     * Check device date time settings. Auto date time must be on and timezone is
     * set to GMT+8.
     * @param context Current context.
     * @return True if the above conditions are met.
     */
    public static boolean hasCorrectDateTimeSettings(Context context) {
        boolean autoTimeOn;
        try {
            // AUTO_TIME is on only when it reads 1. A missing setting counts as off.
            autoTimeOn = 1 == Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AUTO_TIME);
        } catch (Settings.SettingNotFoundException e) {
            autoTimeOn = false;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        // The formatter prints the offset of the device's default time zone, e.g. "+0800". The
        // calendar's GMT zone does not change that result.
        SimpleDateFormat timeZoneOffsetFormat = new SimpleDateFormat("Z");
        boolean timeZoneIs8 = timeZoneOffsetFormat.format(currentLocalTime).equals("+0800");
        return autoTimeOn && timeZoneIs8;
    }

    /**
     * Parse string of specified pattern to date. @see SimpleDateFormat.
     * @param date String of date in specified format.
     * @param pattern Pattern of string date provided.
     * @return Date parsed from string with specified pattern.
     */
    public static Date stringToDate(String date, String pattern) {
        Date result = null;
        SimpleDateFormat dateFormat;

        if (date != null) {
            // This is a reference comparison, so only the TIME_FORMAT_MYSQL constant itself
            // triggers it; an equal string built elsewhere does not. Time-only input gets a fixed
            // date so it parses as a full Date, e.g. "13:45:00" becomes 2012-01-01 13:45:00.
            if (pattern == TIME_FORMAT_MYSQL) {
                pattern = DATETIME_FORMAT_MYSQL;
                date = "2012-01-01 " + date;
            }

            if (pattern == TIME_FORMAT_DISPLAY) {
                pattern = DATETIME_FORMAT_DISPLAY;
                date = "01/01/2012 " + date;
            }

            dateFormat = getDateFormat(pattern);
            try {
                // Unparseable input leaves the result null. DateFormat.parse may also stop before
                // the end of the text, so trailing characters can be ignored.
                result = dateFormat.parse(date);
            } catch (ParseException e) {

            }
        }

        return result;
    }

    /**
     * Parse string date of pattern yyyy-MM-dd to Date.
     * @param sqlDateString String date in format of mysql date.
     * @return Date parsed.
     */
    public static Date sqlDateStringToDate(String sqlDateString) {
        return stringToDate(sqlDateString, DATE_FORMAT_MYSQL);
    }

    /**
     * Parse string datetime of pattern yyyy-MM-dd HH:mm:ss to Date.
     * @param sqlDatetimeString String datetime in format of mysql datetime.
     * @return Date parsed.
     */
    public static Date sqlDatetimeStringToDate(String sqlDatetimeString) {
        return stringToDate(sqlDatetimeString, DATETIME_FORMAT_MYSQL);
    }

    /**
     * Convert display date pattern (dd/MM/yyyy) to mysql date pattern (yyyy-MM-dd).
     * @param displayDateString String date in display format.
     * @return String date in mysql format.
     */
    public static String displayDateStringToSqlDateString(String displayDateString) {
        return convertDateStringFromFormatToFormat(
                displayDateString,
                DATE_FORMAT_DISPLAY,
                DATE_FORMAT_MYSQL);
    }

    /**
     * Convert sql time pattern (HH:mm:ss) to display time (HH:mm).
     * @param sqlTimeString String time in mysql format.
     * @return String time in display format.
     */
    public static String sqlTimeStringToDisplayTimeString(String sqlTimeString) {
        return convertDateStringFromFormatToFormat(
                sqlTimeString,
                DateUtil.TIME_FORMAT_MYSQL,
                DateUtil.TIME_FORMAT_DISPLAY);
    }

    /**
     * Parse string date of pattern HH:mm:ss to Date, using 01/01/2012 as the date part.
     * @param sqlTimeString String date in format of mysql time.
     * @return Date parsed.
     */
    public static Date sqlTimeStringToDate(String sqlTimeString) {
        return stringToDate(sqlTimeString, TIME_FORMAT_MYSQL);
    }

    /**
     * Convert display datetime pattern (dd/MM/yyyy HH:mm) to mysql datetime pattern
     * (yyyy-MM-dd HH:mm:ss).
     * @param displayDatetimeString String datetime in display format.
     * @return String datetime in mysql format.
     */
    public static String displayDatetimeStringToSqlDatetimeString(String displayDatetimeString) {
        return convertDateStringFromFormatToFormat(
                displayDatetimeString,
                DATETIME_FORMAT_DISPLAY,
                DATETIME_FORMAT_MYSQL);
    }

    /**
     * Convert mysql date pattern (yyyy-MM-dd) to display date pattern (dd/MM/yyyy).
     * @param sqlDateString String date in mysql format.
     * @return String date in display format.
     */
    public static String sqlDateStringToDisplayDateString(String sqlDateString) {
        return convertDateStringFromFormatToFormat(
                sqlDateString,
                DateUtil.DATE_FORMAT_MYSQL,
                DateUtil.DATE_FORMAT_DISPLAY);
    }

    /**
     * Convert mysql datetime pattern (yyyy-MM-dd HH:mm:ss) to display datetime pattern
     * (dd/MM/yyyy HH:mm).
     * @param sqlDatetimeString String datetime in mysql format.
     * @return String datetime in display format.
     */
    public static String sqlDatetimeStringToDisplayDatetimeString(String sqlDatetimeString) {
        return convertDateStringFromFormatToFormat(
                sqlDatetimeString,
                DateUtil.DATETIME_FORMAT_MYSQL,
                DateUtil.DATETIME_FORMAT_DISPLAY);
    }

    /**
     * Get current datetime string in Mysql format (yyyy-MM-dd HH:mm:ss)
     * @return Current datetime string in Mysql format (yyyy-MM-dd HH:mm:ss).
     */
    public static String getCurrentDatetimeString() {
        return dateToString(new Date(), DATETIME_FORMAT_MYSQL);
    }

    /**
     * Get current date string in Mysql format (yyyy-MM-dd).
     * @return Current date string in Mysql format (yyyy-MM-dd).
     */
    public static String getCurrentDateString() {
        return dateToString(new Date(), DATE_FORMAT_MYSQL);
    }

    /**
     * Get actual year from Date year.
     * @param dateYear Year as stored in Date (years since 1900).
     * @return Actual year.
     */
    public static int getYearFromDateYear(int dateYear) {
        // Date years count from 1900, e.g. 112 becomes 2012.
        return dateYear + 1900;
    }

    /**
     * Get Date year from actual year.
     * @param year Actual year.
     * @return Date format year.
     */
    public static int getYearToDateYear(int year) {
        return year - 1900;
    }

    /**
     * Convert string datetime of one format to another.
     * @param dateFromString String date in source format.
     * @param dateFromPattern Pattern of source date.
     * @param dateToPattern Pattern of resultant date.
     * @return String datetime of resultant pattern.
     */
    public static String convertDateStringFromFormatToFormat(String dateFromString,
                                                             String dateFromPattern, String dateToPattern) {
        SimpleDateFormat dateFromFormat;
        SimpleDateFormat dateToFormat;
        String dateString = null;
        String fromDateString;
        Date fromDate;

        // As in stringToDate, only the constants themselves, compared by reference, get the fixed
        // 2012-01-01 or 01/01/2012 date prefix.
        if (dateFromPattern == TIME_FORMAT_MYSQL) {
            dateFromPattern = DATETIME_FORMAT_MYSQL;
            if (dateFromString != null) {
                dateFromString = "2012-01-01 " + dateFromString;
            }
        }

        if (dateFromPattern == TIME_FORMAT_DISPLAY) {
            dateFromPattern = DATETIME_FORMAT_DISPLAY;
            if (dateFromString != null) {
                dateFromString = "01/01/2012 " + dateFromString;
            }
        }

        dateFromFormat = getDateFormat(dateFromPattern);
        dateToFormat = getDateFormat(dateToPattern);
        fromDateString = dateFromString;
        // A missing date converts to null, as stringToDate gives.
        if (fromDateString == null) {
            return null;
        }
        try {
            fromDate = dateFromFormat.parse(fromDateString);
            // Seconds are cleared, so target patterns that print seconds always end in ":00". For
            // example, "01/01/2012 13:45" becomes "2012-01-01 13:45:00".
            fromDate.setSeconds(0);
        } catch (ParseException e) {
            // If date string is not in proper format, use today's date.
            fromDate = new Date();
        }

        dateString = dateToFormat.format(fromDate);

        return dateString;
    }

    /**
     * Get date format with specific pattern in the default locale and timezone.
     * @param pattern Pattern of the date format.
     * @return Date format for the pattern.
     */
    private static SimpleDateFormat getDateFormat(String pattern) {
        // A new formatter is built on every call. SimpleDateFormat instances are not thread-safe,
        // so a shared cached one would need synchronisation.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat;
    }

    /**
     * Check if the difference of two dates is more than a specified number of seconds.
     * @param dateOne First Date to check.
     * @param dateTwo Second Date to check.
     * @param seconds Number of seconds.
     * @return True if difference between the two dates is more or same as specified seconds, False
     * otherwise.
     */
    public static boolean isDifferenceMoreThanSpecifiedSeconds(Date dateOne, Date dateTwo,
                                                               int seconds) {
        // The order of the two dates does not matter because the absolute difference is used.
        long timeDifference = dateOne.getTime() - dateTwo.getTime();

        // Integer division truncates, so 59,999 ms counts as 59 seconds, and the result is false
        // when seconds is 60.
        long timeDifferenceInSeconds = Math.abs(timeDifference) / 1000;
        return timeDifferenceInSeconds >= seconds;
    }
}
