/*
 * Replaces literal values in a SQL-like query with question marks: each quoted string literal and
 * each numeric literal becomes a single '?'. maskLiterals walks the text once, keeping quote and
 * escape state, and copies the unmasked stretches into a buffer that it creates only when first
 * needed. At a digit, sign or dot that follows a delimiter, it asks scanNumber where a number
 * ends. scanNumber in turn relies on skipDigits, skipHexOrDigits and isSqlDelimiter. All methods
 * are static and keep no state between calls.
 */
package com.zendeno.agent.probe.builtin;

public class LiteralMasker {

    /**
     * Returns the cleaned-up string: single-quoted string literals and numbers are replaced by question marks,
     * double-quoted string literals only if requested.
     *
     * @param query        the query string
     * @param maskStrings  If true, double-quoted literals will be replaced by a question mark.
     */
    public static String maskLiterals(String query, boolean maskStrings) {
        char currentChar;

        // Stays null until the first literal is masked, so a query with nothing to mask is
        // returned as the very same instance.
        StringBuilder buffer = null;

        // Start of the text not yet copied to buffer; after each mask it points just past the
        // masked literal.
        int literalStartPos = 0;
        int lastPos;
        int qLength = query.length();
        boolean isBetweenSingleQts = false;
        boolean isBetweenDoubleQts = false;
        boolean isPrevCharEscape = false;
        // Starts true so a number at the very start of the query is scanned. Afterwards it is true
        // only when the previous character was a delimiter outside quotes, which keeps digits
        // inside identifiers such as a1 unmasked.
        boolean isPrevCharNonAlphanumeric = true;
        for (lastPos = 0; lastPos < qLength; lastPos++) {
            currentChar = query.charAt(lastPos);
            boolean isCharEscape = false;
            boolean isCharNonAlphanumeric = false;

            switch (currentChar) {
            case '\'':
                if (!isBetweenDoubleQts) {
                    if (!isBetweenSingleQts) {
                        if (buffer == null) {
                            buffer = new StringBuilder();
                        }
                        // Copies the text before the opening quote, then emits one '?' for the
                        // whole literal. The closing quote later moves literalStartPos past
                        // itself, so 'abc' ends up as ?.
                        buffer.append(query, literalStartPos, lastPos);
                        buffer.append('?');
                        literalStartPos = lastPos + 1;
                        isBetweenSingleQts = true;
                    } else if (!isPrevCharEscape) {
                        // a doubled quote escapes the following quote
                        if (lastPos < qLength - 1 && query.charAt(lastPos + 1) == '\'') {
                            // Marking this quote as an escape makes the next quote see
                            // isPrevCharEscape and be skipped, so 'it''s' stays one literal.
                            isCharEscape = true;
                            break;
                        }
                        isBetweenSingleQts = false;
                        literalStartPos = lastPos + 1;
                    }
                }
                break;

            case '"':
                if (!isBetweenSingleQts) {
                    if (!isBetweenDoubleQts) {
                        if (maskStrings) {
                            if (buffer == null) {
                                buffer = new StringBuilder();
                            }
                            buffer.append(query, literalStartPos, lastPos);
                            buffer.append('?');
                            literalStartPos = lastPos + 1;
                        }
                        // Set even when maskStrings is false, so the contents still count as
                        // quoted: digits and delimiters inside are then neither masked nor treated
                        // as boundaries.
                        isBetweenDoubleQts = true;
                    } else if (!isPrevCharEscape) {
                        // a doubled quote escapes the following quote
                        if (lastPos < qLength - 1 && query.charAt(lastPos + 1) == '"') {
                            isCharEscape = true;
                            break;
                        }
                        isBetweenDoubleQts = false;
                        if (maskStrings) {
                            literalStartPos = lastPos + 1;
                        }
                    }
                }
                break;

            case '\\':
                // A backslash escapes only inside quotes, and a doubled backslash leaves the
                // second one unescaped, so a quote after it can still close the literal.
                isCharEscape = (isBetweenSingleQts || isBetweenDoubleQts) && !isPrevCharEscape;
                break;

            case '+':
            case '-':
            case '.':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                int newStartPos = -1;
                if (isPrevCharNonAlphanumeric) {
                    // Example "x=-5": '=' is a delimiter, so at '-' scanNumber returns 4. The
                    // buffer gets "x=" and "?", and the result is "x=?" with the sign absorbed
                    // into the masked number.
                    newStartPos = scanNumber(query, currentChar, lastPos, qLength);
                    if (newStartPos > 0) {
                        if (buffer == null) {
                            buffer = new StringBuilder();
                        }

                        buffer.append(query, literalStartPos, lastPos);
                        buffer.append('?');
                        literalStartPos = newStartPos;  //go past the number
                        lastPos = literalStartPos - 1;  //the loop increments it again
                    }
                }
                // A sign or dot that did not start a number acts as a delimiter for the next
                // character. So in "a-1" the '-' is kept, the 1 is scanned, and the result is
                // "a-?".
                if (newStartPos <= 0
                        && (currentChar == '+' || currentChar == '-' || currentChar == '.')
                        && !isBetweenSingleQts && !isBetweenDoubleQts && !isPrevCharEscape) {
                    isCharNonAlphanumeric = true;
                }

                break;
            default:
                if (isSqlDelimiter(currentChar) && !isBetweenSingleQts && !isBetweenDoubleQts && !isPrevCharEscape) {
                    isCharNonAlphanumeric = true;
                }
                break;
            }
            isPrevCharNonAlphanumeric = isCharNonAlphanumeric;
            isPrevCharEscape = isCharEscape;
        }
        // literalStartPos is above zero only after something was masked, so this check also
        // guarantees buffer exists. A value equal to qLength means the query ended with a masked
        // literal and there is no tail to copy.
        if (literalStartPos > 0 && literalStartPos < qLength) {
            buffer.append(query, literalStartPos, qLength);
        }
        return buffer == null ? query : buffer.toString();
    }

    /**
     * Scans a number starting at the given position and returns the position after it, or -1 if there is no number.
     */
    private static int scanNumber(final String query, char currentChar, int pos0, final int qLength) {
        // Hex form: at least one hex digit must follow "0x", and the number must end at a
        // delimiter or the end of the query. Otherwise -1 is returned without trying the decimal
        // form, so "0xg" is left unmasked.
        if (currentChar == '0' && pos0 < qLength - 1) {
            char next = query.charAt(pos0 + 1);
            if (next == 'x' || next == 'X') {  // hexadecimal number
                pos0 += 2;
                int savedPos = pos0;
                pos0 = skipHexOrDigits(query, pos0, qLength);
                if (pos0 != savedPos && (pos0 == qLength || isSqlDelimiter(query.charAt(pos0)))) {
                    return pos0;
                } else {
                    return -1;
                }
            }
        }
        // One leading sign belongs to the number; a sign as the last character gives -1.
        if (currentChar == '+' || currentChar == '-') {
            pos0++;
            if (pos0 == qLength) {
                return -1;
            }
            currentChar = query.charAt(pos0);
        }

        boolean startsWithDot = currentChar == '.';

        // A leading dot, as in ".5", needs digits after it; without a leading dot, the integer
        // digits are required.
        int digitStartPos = startsWithDot ? pos0 + 1 : pos0;
        pos0 = skipDigits(query, digitStartPos, qLength);

        if (pos0 == digitStartPos) {
            return -1;
        }

        if (pos0 == qLength) {
            return pos0;
        }

        currentChar = query.charAt(pos0);
        // A fraction is read only when there was no leading dot, and its digits are optional, so
        // "5." ends just after the dot.
        if (!startsWithDot && currentChar == '.') {
            pos0++;
            pos0 = skipDigits(query, pos0, qLength);
        }

        if (pos0 == qLength) {
            return pos0;
        }

        currentChar = query.charAt(pos0);
        // An exponent needs at least one digit after its optional sign; "1e" and "1e+" both give
        // -1.
        if (currentChar == 'e' || currentChar == 'E') {
            if (pos0 < qLength - 1) {
                pos0++;
                char next = query.charAt(pos0);
                if (next == '+' || next == '-') {
                    pos0++;
                }
                digitStartPos = pos0;
                pos0 = skipDigits(query, digitStartPos, qLength);
                if (pos0 == digitStartPos) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        if (pos0 == qLength) {
            return pos0;
        }

        currentChar = query.charAt(pos0);
        // Accepts one optional f/F or d/D suffix.
        if (currentChar == 'f' || currentChar == 'F') {
            pos0++;
        } else if (currentChar == 'd' || currentChar == 'D') {
            pos0++;
        }

        // The number must end at the query end or at a delimiter. So "12abc" gives -1, while
        // "1.5e-3)" returns the index of ')'.
        if (pos0 != qLength) {
            char next = query.charAt(pos0);
            if (!isSqlDelimiter(next)) {
                return -1;
            }
        }

        return pos0;
    }

    private static boolean isHexDigit(char c) {
        // Covers only the letters; skipHexOrDigits checks the decimal digits itself.
        return (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * Only the characters listed count; letters, digits, quotes and '.' return false. '+' and '-'
     * are listed, but maskLiterals handles them in its number branch before reaching here.
     */
    private static boolean isSqlDelimiter(char ch) {
        switch (ch) {
            case '\n':
            case ' ':
            case '%':
            case '&':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '-':
            case '/':
            case ':':
            case ';':
            case '<':
            case '=':
            case '>':
            case '?':
            case '|':
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips digits and returns the new position.
     */
    private static int skipDigits(String query, int pos0, int qLength) {
        // Returns pos0 itself when no digit is there, which callers compare against to tell
        // whether any digit was read.
        int pos = pos0;
        while (pos < qLength) {
            char nextChar = query.charAt(pos);
            if (nextChar >= '0' && nextChar <= '9') {
                pos++;
            } else {
                return pos;
            }
        }
        return pos;
    }

    /**
     * Skips hexadecimal digits and returns the new position.
     */
    private static int skipHexOrDigits(String query, int pos0, int qLength) {
        // Works like skipDigits but also accepts a-f and A-F.
        int pos = pos0;
        while (pos < qLength) {
            char nextChar = query.charAt(pos);
            if ((nextChar >= '0' && nextChar <= '9') || isHexDigit(nextChar)) {
                pos++;
            } else {
                return pos;
            }
        }
        return pos;
    }
}
