/*
 * Offers static i, e and d calls taking a tag and message; their bodies are empty.
 */
package com.norrorio.swpad.support;

public class Log {
    public static void i(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }
}
