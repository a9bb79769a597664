// Stand-in for the host platform's HR library: formats a date with a pattern.
package kd.hdtc.hrdbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
