package com.welsatia.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.logging.Logger;

public final class LogUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private LogUtil() {
    }

    /**
     * Prints the message as one line to standard output, after a time stamp.
     */
    public static void printToConsole(String msg) {
        System.out.println(LocalDateTime.now() + " " + msg);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    /**
     * The first len bytes, two hex digits each.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(2 * len);
        for (int i = 0; i < len; i++) {
            sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return sb.toString();
    }
}
