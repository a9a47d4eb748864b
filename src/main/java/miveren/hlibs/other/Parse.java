/*
 * Parses an int without throwing: whitespace is trimmed, and null, decimals such as "2.5" or
 * values beyond the int range all return fallback.
 */
package miveren.hlibs.other;

/**
 * Number parsing that never throws.
 */
public class Parse {
    /**
     * The integer written in text (surrounding spaces allowed), or fallback when text is null or
     * not an integer.
     */
    public static int parseInt(String text, int fallback) {
        if (text == null) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
