/*
 * Static helpers that treat null like the empty string in tests and pass null through when
 * formatting.
 */
package com.alsato.android.lib.util;

/**
 * Null-safe string checks and formatting.
 */
public class StringSupport {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and lower-cases the rest:
     * "YELLOW wind" gives "Yellow Wind". Null stays null.
     */
    public static String capitalizeFully(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(wordStart ? Character.toTitleCase(c) : Character.toLowerCase(c));
            // Set from the character just copied, so every character after whitespace starts a
            // word: " a  b" gives " A  B", and leading and repeated spaces are kept.
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
