// Stand-in for Brigadier's StringReader: reads command input from a cursor.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    /**
     * Brigadier's StringReader is built from a string, or another reader, and starts at zero; this
     * one starts at the given cursor.
     */
    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(string.charAt(cursor))) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public String readRemaining() {
        String remaining = getRemaining();
        cursor = string.length();
        return remaining;
    }
}
