package com.adventnet.sym.adsm.security.server.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** How times are shown to a technician. */
public class DateTimeUtil {

    /** The date and time format for the technician (the program ships one, in English). */
    public static DateFormat getDateFormat(Long loginId) {
        // A new format is made on each call, because SimpleDateFormat is not thread-safe. loginId
        // is not read.
        return new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.ENGLISH);
    }
}
