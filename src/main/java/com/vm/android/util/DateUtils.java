/*
 * Converts between Date and yyyy-MM-dd text. The formats use Locale.US, so the digits stay ASCII
 * whatever the default locale is.
 */
package com.vm.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the weather feed's dates, yyyy-MM-dd.
 */
public final class DateUtils
{
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils()
    {
    }

    /**
     * Returns null when the text does not parse.
     */
    public static Date parseDate(String text)
    {
        try {
            // A new format on each call, because SimpleDateFormat is not thread-safe and these
            // static methods can be called from any thread.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date)
    {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
