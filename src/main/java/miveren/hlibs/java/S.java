/*
 * Static string utilities: splitting on a literal separator through a quoted regular expression,
 * joining, and converting between org.json arrays and insertion-ordered string sets. A set that
 * goes through setToJSONArray and back through JSONArraytoSet keeps its order.
 */
package miveren.hlibs.java;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * String helpers.
 */
public class S {
    /**
     * Splits s on the literal separator sep (no regular expression), like String.split: trailing
     * empty parts are dropped. split("a/b/", "/") gives {"a", "b"}.
     */
    public static String[] split(String s, String sep) {
        // Pattern.quote makes separators such as . or | literal. An input without the separator
        // yields a one-element array holding s, and a null s throws.
        return s.split(Pattern.quote(sep));
    }

    /**
     * Splits s on the literal separator sep into at most limit parts, the last holding the rest,
     * like String.split(regex, limit). split("a.b.c", ".", 2) gives {"a", "b.c"}.
     */
    public static String[] split(String s, String sep, int limit) {
        // A limit of 0 acts like the two-argument form, and a negative limit keeps trailing empty
        // parts, so split("a/b/", "/", -1) gives {"a", "b", ""}.
        return s.split(Pattern.quote(sep), limit);
    }

    /**
     * Joins the parts with sep between them.
     */
    public static String Joint(String[] parts, String sep) {
        return String.join(sep, parts);
    }

    /**
     * The array's entries as strings, in order, without duplicates.
     */
    public static LinkedHashSet<String> JSONArraytoSet(JSONArray array) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    /**
     * The set's entries, in its iteration order, as a JSON array of strings.
     */
    public static JSONArray setToJSONArray(Set<String> set) {
        JSONArray array = new JSONArray();
        for (String s : set) {
            array.put(s);
        }
        return array;
    }
}
