/*
 * Date helpers on yyyy-MM-dd strings: one formats today's date, the other counts whole days
 * between two such strings.
 */
package kr.co.mimetor.happynewyear.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BaseUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 오늘 날짜 (yyyy-MM-dd)
     */
    public static String getCurrentDate() {
        // Uses the device's default time zone, unlike betweenDate.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * before 부터 after 까지의 일 수 (yyyy-MM-dd)
     */
    public static long betweenDate(String before, String after) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Parsing both strings in UTC keeps daylight-saving shifts out, so two consecutive days
        // differ by exactly 24 hours, or 1 day. A reversed order gives a negative count.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return TimeUnit.MILLISECONDS.toDays(format.parse(after).getTime() - format.parse(before).getTime());
        } catch (ParseException e) {
            // Unparseable input surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }
}
