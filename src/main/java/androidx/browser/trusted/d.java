/*
 * Joins two strings into a new string, the first argument first.
 */
package androidx.browser.trusted;

public final class d {
    public static String a(String known, String other) {
        return new StringBuilder(known).append(other).toString();
    }
}
