package com.fenvedex.o;

/**
 * String helpers.
 */
public final class StringQuoter {

    /** Returns the string in double quotes, with quotes and backslashes escaped. */
    public static String quote(String s) {
        // Null becomes the bare word null, without quotes.
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quotes and backslashes are escaped: a"b becomes "a\"b". Control characters pass
            // through as they are.
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
