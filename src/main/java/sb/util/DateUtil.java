package sb.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

    private DateUtil() {
    }

    /** The date at midnight, without the time of day. */
    public static Date stripTime(Date date) {
        return getCalendarDate(date).getTime();
    }

    /** A calendar set to the day of the date, the time of day cleared. */
    public static Calendar getCalendarDate(Date date) {
        // The day is taken in the default time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // HOUR_OF_DAY, not HOUR, so that afternoon times are cleared as well.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
