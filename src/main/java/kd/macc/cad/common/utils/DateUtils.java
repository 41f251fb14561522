/*
 * Formats a date with the given pattern, using a new SimpleDateFormat on each call.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
