/*
 * Formats a pair of byte counts as megabyte strings for a download progress line.
 */
package com.galtedor.itools.utils;

import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getBytesToMBString(currentBytes) + " / " + getBytesToMBString(totalBytes);
    }

    private static String getBytesToMBString(long bytes) {
        // The English locale keeps a dot as the decimal separator, and the result is rounded to
        // two places: 32768 bytes gives 0.03125, shown as "0.03 MB".
        return String.format(Locale.ENGLISH, "%.2f MB", bytes / (1024.00 * 1024.00));
    }
}
