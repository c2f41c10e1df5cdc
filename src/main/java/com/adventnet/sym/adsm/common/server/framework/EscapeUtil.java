package com.adventnet.sym.adsm.common.server.framework;

/** Escaped search text. */
public class EscapeUtil {

    /** The text with each backslash escape taken away (\\ gives \, \, gives ,); the field is not used. */
    public static String deEscapeBackslash(String text, String fieldName) {
        // A lone backslash at the end is kept, and so is one before a line break.
        return text.replaceAll("\\\\(.)", "$1");
    }
}
