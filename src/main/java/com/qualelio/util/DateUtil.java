/*
 * dateFormatNow passes the current epoch milliseconds to dateFormatByMsTime.
 */
package com.qualelio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for log lines as yyyy-MM-dd HH:mm:ss.
 */
public class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String dateFormatNow() {
        return dateFormatByMsTime(System.currentTimeMillis());
    }

    public static String dateFormatByMsTime(long msTime) {
        // A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
        // shared across threads; the default time zone applies.
        return new SimpleDateFormat(PATTERN, Locale.CHINA).format(new Date(msTime));
    }
}
