/*
 * Parses numbers, sizes, durations and booleans from slices of log text, and offers search, trim,
 * split and case helpers over CharSequence. The numeric parsers are small state machines. Each
 * splits a value into integer digits, fraction digits and a count of fraction digits, then
 * combines them through the POWERS_OF_10 table. Sizes and durations then convert through LogUnits
 * to bytes or nanoseconds. In every numeric parser, empty input and a lone "-" yield null rather
 * than an exception. All methods are static and keep no state.
 */
package com.lanmeno.log.parser.utils;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.LogFieldTypes;
import com.lanmeno.log.parser.api.ParserException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Indexed by the number of fraction digits read, which turns the fraction accumulator into its
     * decimal value: 5 read as one digit becomes 5/10. Fraction digits past its last entry are
     * dropped, so the accumulator cannot overflow.
     */
    private static final long[] POWERS_OF_10 = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
            100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
            1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L};

    /**
     * Narrows the parseDouble result; null stays null.
     */
    public static Float parseFloat(final CharSequence num) throws NumberFormatException {
        final Double result = parseDouble(num);
        return result == null ? null : result.floatValue();
    }

    public static Double parseDouble(final CharSequence num) throws NumberFormatException {
        final int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }

        // State 0 reads an optional sign, state 1 the integer part and state 2 the fraction. r1
        // and r2 hold the digits and p counts the fraction digits. An 'e' in either part hands the
        // whole text to Double.parseDouble, so forms like 1e5 still parse.
        int state = 0;
        long r1 = 0;
        long r2 = 0;
        int p = 0;
        int sign = 1;
        for (int i = 0; i < len; i++) {
            final char c = num.charAt(i);
            switch (state) {
                case 0:
                    // A first character other than '-' falls through into case 1 and is read there
                    // as part of the integer.
                    state = 1;
                    if ('-' == c) {
                        sign = -1;
                        continue;
                    }
                case 1:
                    if ('0' <= c && c <= '9') {
                        r1 = r1 * 10 + (c - '0');
                    } else if (c == '.' || c == ',') {
                        // Both '.' and ',' act as the decimal separator.
                        state = 2;
                    } else if ('e' == c) {
                        // last chance it could be in scientific format
                        return Double.parseDouble(num.toString());
                    } else {
                        throw new NumberFormatException("Unable to parse double from " + num);
                    }
                    break;
                case 2:
                    if ('0' <= c && c <= '9') {
                        if (p < POWERS_OF_10.length - 1) {
                            r2 = r2 * 10 + (c - '0');
                            p++;
                        }
                    } else if ('e' == c) {
                        // last chance it could be in scientific format
                        return Double.parseDouble(num.toString());
                    } else {
                        throw new NumberFormatException("Unable to parse double from " + num);
                    }
                    break;
                default:
                    throw new InternalError();
            }
        }

        // For "-12.5": sign -1, r1 12, r2 5, p 1, giving -1 * (12 + 5/10) = -12.5.
        return sign * (r1 + ((double) r2) / POWERS_OF_10[p]);
    }

    public static Short parseShort(final CharSequence num) throws NumberFormatException {
        final Integer result = parseInt(num);
        return result == null ? null : result.shortValue();
    }

    /**
     * A single character is true only if it is '1'. Otherwise only a case-insensitive "true"
     * counts, and null or any other text is false.
     */
    public static Boolean parseBoolean(final CharSequence val) {
        if (val != null && val.length() == 1) {
            return val.charAt(0) == '1';
        } else {
            return (val != null && val.length() == 4 &&
                    (val.charAt(0) == 't' || val.charAt(0) == 'T') &&
                    (val.charAt(1) == 'r' || val.charAt(1) == 'R') &&
                    (val.charAt(2) == 'u' || val.charAt(2) == 'U') &&
                    (val.charAt(3) == 'e' || val.charAt(3) == 'E'));
        }
    }

    public static Integer parseInt(final CharSequence num) throws NumberFormatException {
        final int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }

        long r = 0;
        int i = 0;
        boolean neg = false;
        // Only a leading '-' is accepted; '+' or any other non-digit, or a value past the int range,
        // throws.
        if (num.charAt(0) == '-') {
            neg = true;
            i = 1;
        }

        for (; i < len; i++) {
            final char c = num.charAt(i);
            if ('0' <= c && c <= '9' && r * 10 + (c - '0') <= Integer.MAX_VALUE + (neg ? 1L : 0L)) {
                r = r * 10 + (c - '0');
            } else {
                throw new NumberFormatException("Unable to parse integer");
            }
        }

        return (int) (neg ? -r : r);
    }

    public static Long parseLong(final CharSequence num) throws NumberFormatException {
        final int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }

        // Same scheme as parseInt, but the result is a long.
        long r = 0;
        int i = 0;
        boolean neg = false;
        if (num.charAt(0) == '-') {
            neg = true;
            i = 1;
        }

        for (; i < len; i++) {
            final char c = num.charAt(i);
            if ('0' <= c && c <= '9') {
                r = r * 10 + (c - '0');
            } else {
                throw new NumberFormatException("Unable to parse long");
            }
        }

        return neg ? -r : r;
    }

    /**
     * Parses values like "512 K" or "1.5M". Spaces are skipped only in the integer part; in the
     * fraction a space throws. The first unit letter ends the scan, so anything after it is
     * ignored. Without a unit letter, defaultUnits applies.
     */
    public static Long parseSize(final CharSequence size, final LogUnits defaultUnits) throws ParserException {

        final int len = size.length();
        if (len == 0 || "-".contentEquals(size)) {
            return null;
        }

        int state = 0;
        long r1 = 0;
        long r2 = 0;
        int p = 0;
        LogUnits units = defaultUnits;
        scan:
        for (int i = 0; i < len; i++) {
            final char c = size.charAt(i);
            switch (state) {
                case 0:
                    if ('0' <= c && c <= '9') {
                        r1 = r1 * 10 + (c - '0');
                    } else if (c == '.' || c == ',') {
                        state = 1;
                    } else if (c == 'B') {
                        units = LogUnits.BYTES;
                        break scan;
                    } else if (c == 'K') {
                        units = LogUnits.KILOBYTES;
                        break scan;
                    } else if (c == 'M') {
                        units = LogUnits.MEGABYTES;
                        break scan;
                    } else if (c == 'G') {
                        units = LogUnits.GIGABYTES;
                        break scan;
                    } else if (c == 'T') {
                        units = LogUnits.TERABYTES;
                        break scan;
                    } else if (c != ' ') {
                        throw new ParserException("Unable to parse size: " + size);
                    }
                    break;
                case 1:
                    if ('0' <= c && c <= '9') {
                        if (p < POWERS_OF_10.length - 1) {
                            r2 = r2 * 10 + (c - '0');
                            p++;
                        }
                    } else if (c == 'B') {
                        units = LogUnits.BYTES;
                        break scan;
                    } else if (c == 'K') {
                        units = LogUnits.KILOBYTES;
                        break scan;
                    } else if (c == 'M') {
                        units = LogUnits.MEGABYTES;
                        break scan;
                    } else if (c == 'G') {
                        units = LogUnits.GIGABYTES;
                        break scan;
                    } else if (c == 'T') {
                        units = LogUnits.TERABYTES;
                        break scan;
                    } else {
                        throw new ParserException("Unable to parse size: " + size);
                    }
                    break;
                default:
                    throw new ParserException("Unable to parse size: " + size);
            }
        }
        // For "1.5M": r1 1, r2 5, p 1 and units MEGABYTES, so 1.5 megabytes is converted to bytes
        // and truncated to a long.
        return (long) units.convertTo(r1 + ((double) r2) / POWERS_OF_10[p], LogUnits.BYTES);
    }

    /**
     * Reads a number, then an optional unit suffix in state 2 after any spaces. A ':' in the
     * integer part hands the whole string to parseDurationWithColon. The result is in nanoseconds.
     */
    public static LogFieldTypes.Duration parseDuration(final String duration, final LogUnits defaultUnits)
            throws ParserException {
        final int len = duration.length();
        if (len == 0 || "-".equals(duration)) {
            return null;
        }

        int state = 0;
        long r1 = 0;
        long r2 = 0;
        LogUnits units = defaultUnits;
        int p = 0;
        for (int i = 0; i < len; i++) {
            final char c = duration.charAt(i);
            switch (state) {
                case 0:
                    if ('0' <= c && c <= '9') {
                        r1 = r1 * 10 + (c - '0');
                    } else if (c == '.' || c == ',') {
                        state = 1;
                    } else if (c == ':') {
                        return parseDurationWithColon(duration);
                    } else {
                        // push back the char - to be processed in case #2
                        i--;
                        state = 2;
                    }
                    break;
                case 1:
                    if ('0' <= c && c <= '9') {
                        if (p < POWERS_OF_10.length - 1) {
                            r2 = r2 * 10 + (c - '0');
                            p++;
                        }
                    } else {
                        // push back the char - to be processed in case #2
                        i--;
                        state = 2;
                    }
                    break;
                case 2:
                    if (' ' == c) {
                        break;
                    } else if (checkSuffix("ms", duration, i)) {
                        units = LogUnits.MILLISECONDS;
                    } else if (checkSuffix("s", duration, i)) {
                        units = LogUnits.SECONDS;
                    } else if (checkSuffix("min", duration, i)) {
                        units = LogUnits.MINUTES;
                    } else if (checkSuffix("mic", duration, i)) {
                        units = LogUnits.MICROSECONDS;
                    } else if (checkSuffix("us", duration, i)) {
                        units = LogUnits.MICROSECONDS;
                    } else {
                        throw new ParserException("Unable to parse duration: " + duration);
                    }
                    // Ends the loop once a suffix matches, so text after the suffix is ignored.
                    i = len;
                    break;
                default:
                    throw new ParserException("Unable to parse duration: " + duration);
            }
        }
        // For "2.5ms": r1 2, r2 5, p 1 and units MILLISECONDS give 2.5 ms, which is 2,500,000 ns.
        return new LogFieldTypes.Duration(Math.round(units.convertTo(r1 + ((double) r2) / POWERS_OF_10[p],
                LogUnits.NANOSECONDS)));
    }

    /**
     * Walks the colon-separated fields from right to left, reads them as seconds, minutes and
     * hours, and sums them. Each field goes through parseDuration, so fractions and suffixes work
     * per field, and empty fields add nothing.
     */
    private static LogFieldTypes.Duration parseDurationWithColon(final String duration) throws ParserException {
        final LogUnits[] units = new LogUnits[]{LogUnits.SECONDS, LogUnits.MINUTES, LogUnits.HOURS};
        int uidx = 0;
        int sidx = duration.length();
        LogFieldTypes.Duration r = new LogFieldTypes.Duration(0L);
        do {
            final int eidx = sidx;
            // For "1:02:03" the fields read are "03" as seconds, then "02" as minutes, then "1" as
            // hours. At that point lastIndexOf returns -1, which also ends the loop.
            sidx = duration.lastIndexOf(':', sidx - 1);
            final LogFieldTypes.Duration d = parseDuration(duration.substring(sidx + 1, eidx), units[uidx]);
            if (d != null) {
                r = r.add(d);
            }
            uidx++;
        } while (sidx >= 0);
        return r;
    }

    private static boolean checkSuffix(final String suffix, final String str, final int pos) {
        // Near the end of the string the slice is shorter than the suffix, so the comparison fails
        // instead of throwing.
        return suffix.contentEquals(str.subSequence(pos, Math.min(str.length(), pos + suffix.length())));
    }

    /**
     * Compares only the first needleLength characters of needle. Each position is first filtered
     * on the needle's first character in lower or upper case, before the full case-insensitive
     * regionMatches runs.
     */
    public static boolean findIgnoreCase(final String haystack, final String needle, final int needleLength) {
        if (needleLength == 0) {
            return false;
        }

        final char c1_lo = Character.toLowerCase(needle.charAt(0));
        final char c1_hi = Character.toUpperCase(needle.charAt(0));
        for (int i = 0; i <= haystack.length() - needleLength; i++) {
            final char ch = haystack.charAt(i);
            if ((ch == c1_lo || ch == c1_hi) && haystack.regionMatches(true, i, needle, 0, needleLength)) {
                return true;
            }
        }

        return false;
    }

    public static int indexOf(final CharSequence haystack, final char needle, final int idx) {
        for (int i = idx; i < haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end and returns -1 when needle is absent.
     */
    public static int lastIndexOf(final CharSequence haystack, final char needle) {
        for (int i = haystack.length() - 1; i >= 0; i--) {
            if (haystack.charAt(i) == needle) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(final CharSequence haystack, final String needle, final int idx) {
        final int needle_length = needle.length();

        // Tries each start position from idx with a character-by-character comparison. An empty
        // needle matches at idx whenever idx is within the haystack length.
        for (int i, j = idx; j <= haystack.length() - needle_length; j++) {
            for (i = 0; i < needle_length && haystack.charAt(j + i) == needle.charAt(i); i++) {
                ;
            }
            if (i == needle_length) {
                return j;
            }
        }
        return -1;
    }

    public static int indexOfIgnoreCase(final CharSequence haystack, String needle, final int idx) {
        final int needle_length = needle.length();
        // The needle is lowercased once, and each haystack character is lowercased as it is
        // compared; neither follows the default locale's rules.
        needle = needle.toLowerCase(Locale.ROOT);
        for (int i, j = idx; j <= haystack.length() - needle_length; j++) {
            for (i = 0; i < needle_length && Character.toLowerCase(haystack.charAt(j + i)) == needle.charAt(i); i++) {
                ;
            }
            if (i == needle_length) {
                return j;
            }
        }
        return -1;
    }

    public static boolean startsWith(final CharSequence haystack, final CharSequence prefix) {
        if (haystack.length() < prefix.length()) {
            return false;
        }

        for (int i = 0; i < prefix.length(); i++) {
            if (haystack.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares character by character from the end; a suffix longer than the haystack gives false.
     */
    public static boolean endsWith(final CharSequence haystack, final CharSequence suffix) {
        if (haystack.length() < suffix.length()) {
            return false;
        }

        for (int i = suffix.length() - 1, j = haystack.length() - 1; i >= 0; i--, j--) {
            if (haystack.charAt(j) != suffix.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uppercases the first character of each space-separated token, leaves the rest of the token
     * as it is, and rejoins tokens with single spaces: "foo bar" becomes "Foo Bar".
     */
    public static String toCamelCase(final CharSequence line) {
        final StringBuilder sb = new StringBuilder();
        final CharSequenceTokenizer tokenizer = new CharSequenceTokenizer(" ");
        tokenizer.init(line);
        while (tokenizer.hasMoreTokens()) {
            final CharSequence word = tokenizer.nextToken();
            final char first = word.charAt(0);
            sb.append(Character.toUpperCase(first));
            sb.append(word.subSequence(1, word.length())).append(' ');
        }

        if (sb.length() > 0) {
            // get rid of the last separator
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public static CharSequence trim(final CharSequence line) {
        int s = 0;
        int e = line.length() - 1;
        // For all-whitespace input, s passes e and the result is empty.
        for (; s <= e && Character.isWhitespace(line.charAt(s)); s++) {
            ;
        }

        for (; e >= s && Character.isWhitespace(line.charAt(e)); e--) {
            ;
        }

        return line.subSequence(s, e + 1);
    }

    /**
     * Removes only trailing whitespace; all-whitespace input gives an empty sequence.
     */
    public static CharSequence trimRight(final CharSequence line) {
        int e = line.length() - 1;
        for (; e >= 0 && Character.isWhitespace(line.charAt(e)); e--) {
            ;
        }
        return line.subSequence(0, e + 1);
    }

    /**
     * Spaces separate words, and each ':' counts as a word of its own and ends the current one:
     * "key: value" gives 3.
     */
    public static int countWords(final CharSequence string) {
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < string.length(); i++) {
            switch (string.charAt(i)) {
                case ':':
                    inWord = false;
                    count++;
                    break;
                case ' ':
                    inWord = false;
                    break;
                default:
                    if (!inWord) {
                        inWord = true;
                        count++;
                    }
            }
        }

        return count;
    }

    /**
     * Maps each TimeUnit to a short abbreviation ending in a period.
     */
    public static String getTimeUnitSuffix(final TimeUnit timeUnit) {
        switch (timeUnit) {
            case NANOSECONDS:
                return "ns.";
            case MICROSECONDS:
                return "us.";
            case MILLISECONDS:
                return "ms.";
            case SECONDS:
                return "sec.";
            case MINUTES:
                return "min.";
            case HOURS:
                return "h.";
            case DAYS:
                return "d.";
        }
        throw new InternalError("Unknown TimeUnit " + timeUnit);
    }

    /**
     * Strips leading and trailing runs of the delimiter, then passes each piece between delimiters
     * to the consumer in order. Repeated inner delimiters give empty pieces: ",a,,b," yields "a",
     * "", "b". Empty or delimiter-only input yields one empty piece.
     */
    public static void split(CharSequence line,
                             final char delimiter, final Consumer<CharSequence> consumer) {
        int idx = 0;
        while (idx < line.length() && line.charAt(idx) == delimiter) {
            idx++;
        }

        line = line.subSequence(idx, line.length());
        idx = line.length();
        while (idx > 0 && line.charAt(idx - 1) == delimiter) {
            idx--;
        }

        line = line.subSequence(0, idx);
        int start = 0;
        while (true) {
            final int end = indexOf(line, delimiter, start);
            if (end < 0) {
                consumer.accept(line.subSequence(start, line.length()));
                break;
            }
            consumer.accept(line.subSequence(start, end));
            start = end + 1;
        }
    }

    /**
     * Replaces every character that cannot be part of a Java identifier, or start one if it is
     * the first, with '_'. When any character was replaced, prefix is prepended and the hex hash
     * of the original column is appended, so "a-b" and "a.b", which both become "a_b", still
     * differ. Otherwise the characters come back unchanged.
     */
    public static String toValidJavaIdentifier(final String prefix, final String column) {

        final char[] chars = column.toCharArray();
        boolean hasBadChars = false;
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (i == 0 ? !Character.isJavaIdentifierStart(c) : !Character.isJavaIdentifierPart(c)) {
                chars[i] = '_';
                hasBadChars = true;
            }
        }

        return hasBadChars ? prefix + new String(chars) + Long.toHexString(column.hashCode()) : new String(chars);
    }

}
