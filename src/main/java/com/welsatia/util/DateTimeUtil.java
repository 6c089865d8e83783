/*
 * Formats the current local time as a MOS time string, with a comma before the three millisecond
 * digits.
 */
package com.welsatia.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DateTimeUtil {

    // MOS time format, as in a heartbeat's <time>.
    private static final DateTimeFormatter MOS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss,SSS");

    private DateTimeUtil() {
    }

    public static String getCurrentTimeStamp() {
        return LocalDateTime.now().format(MOS_TIME);
    }
}
