/*
 * Matches text against a pattern where '*' stands for any run of characters and '?' for any one
 * character. Without wildcards, the pattern may match just a prefix, so "ab" matches "abcd". After
 * a '?', or inside a '*' match, the whole text must be consumed, so "ab?" fails on "abcd".
 */
package com.zendeno.agent.util;

public class WildcardMatcher {
    /**
     * A null pattern or text throws inside matchesFrom and is reported as no match.
     */
    public static boolean matches(String pattern, String text) {
        try {
            return matchesFrom(pattern, text, false);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean matchesFrom(String pattern, String text, boolean requireFullMatch) {
        int pIndex = 0;
        int tsize = text.length();
        int psize = pattern.length();

        for (int i = 0; charOrNul(text, i, tsize) != '\0'; i++) {
            switch (charOrNul(pattern, pIndex, psize)) {
                case '*':
                    do {
                        pIndex++;
                    } while (charOrNul(pattern, pIndex, psize) == '*');

                    if (charOrNul(pattern, pIndex, psize) == '\0') return true;

                    for (; charOrNul(text, i, tsize) != '\0'; i++) {
                        // Tries the rest of the pattern against each remaining suffix. For "a*c"
                        // on "abxc" it tries "c" against "bxc", "xc" and "c", and the last
                        // succeeds.
                        if (matchesFrom(pattern.substring(pIndex), text.substring(i), true)) return true;
                    }
                    return false;
                case '?':
                    requireFullMatch = true;
                    break;
                default:
                    if (charOrNul(text, i, tsize) != charOrNul(pattern, pIndex, psize)) {
                        // an exhausted pattern counts as a prefix match unless a full match is required
                        if (charOrNul(pattern, pIndex, psize) == '\0' && !requireFullMatch) return true;
                        return false;
                    }
                    break;
            }
            pIndex++;
        }

        while (charOrNul(pattern, pIndex, psize) == '*') pIndex++;

        return charOrNul(pattern, pIndex, psize) == '\0';
    }

    private static char charOrNul(String s, int index, int length) {
        if (index < length) return s.charAt(index);
        return '\0';
    }
}
