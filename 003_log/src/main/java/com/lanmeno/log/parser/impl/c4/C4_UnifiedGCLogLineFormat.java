/*
 * Finds the bracketed decorations at the start of a unified GC log line and takes the absolute and
 * relative timestamps out of them. guess scans one sample line, sorts each bracketed field into a
 * Decorator and returns a format that holds that sequence. parse then walks each line against that
 * sequence, reading a timestamp where a decorator carries one and skipping other fields to their
 * ']'. If a line no longer fits, parse runs guess on that line and replaces the stored sequence,
 * so one instance follows later changes of layout.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineFormat;
import com.lanmeno.log.parser.utils.TextUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final class C4_UnifiedGCLogLineFormat implements C4_LogLineFormat {

    /**
     * The pattern yields 28 characters: a 10-character date, 'T', a 12-character time with
     * milliseconds, and a 5-character zone offset. TIME fields are read at exactly this width, and
     * TIME_MS values are formatted with it.
     */
    private static final SimpleDateFormat time_fmt = initTimeFormat();
    /**
     * The expected decorators in line order. It is not final because parse swaps in a newly
     * guessed sequence.
     */
    private Decorator[] decorators;

    private C4_UnifiedGCLogLineFormat(Decorator[] decorators) {
        this.decorators = decorators;
    }

    private static SimpleDateFormat initTimeFormat() {
        SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
        fmt.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return fmt;
    }

    /**
     * Returns null if the line lacks a leading '[', has no space after its decorations, or holds a
     * field that Decorator.guess rejects. For example "[12.345s][info][gc] Pause" yields UPTIME_S,
     * OTHER, OTHER.
     */
    public static C4_UnifiedGCLogLineFormat guess(CharSequence line) {
        if (line == null || line.length() == 0)
            return null;

        if (line.charAt( 0 ) != '[')
            return null;

        int start = 0;
        List<CharSequence> fields = new ArrayList<>();

        int i = 0;
        boolean in_decorator = false;
        // Spaces inside brackets are kept, so padded fields such as "[   1.5s]" survive; the first
        // space outside a bracket ends the scan.
        for(; i < line.length(); i++) {
            char c = line.charAt( i );
            if (!in_decorator && c == ' ')
                break;
            switch(c) {
                case '[' :
                    start = i + 1;
                    in_decorator = true;
                    break;
                case ']' :
                    fields.add( line.subSequence( start, i ) );
                    in_decorator = false;
                    break;
            }
        }
        if (i >= line.length() || line.charAt( i ) != ' ') //decorator has to be followed by log message
            return null;
        if (fields.isEmpty())
            return null;

        List<Decorator> decorators = new ArrayList<>();
        for(CharSequence field : fields) {
            Decorator decorator = Decorator.guess( TextUtils.trim( field ) );
            if (decorator == null)
                return null;
            decorators.add( decorator );
        }

        return new C4_UnifiedGCLogLineFormat( decorators.toArray( new Decorator[0] ) );
    }

    private static final class DecorationsParseResult {
        private final CharSequence absoluteTimestamp;
        private final CharSequence relativeTimestamp;
        private final int decorationsLength;

        public DecorationsParseResult(CharSequence absoluteTimestamp, CharSequence relativeTimestamp, int decorationsLength) {
            this.absoluteTimestamp = absoluteTimestamp;
            this.relativeTimestamp = relativeTimestamp;
            this.decorationsLength = decorationsLength;
        }
    }

    /**
     * Any runtime exception while walking the line becomes a mismatch and returns null. Examples
     * are an index past the end when a TIME field is shorter than 28 characters, or a number that
     * Long.parseLong rejects.
     */
    private DecorationsParseResult parseDecorations(CharSequence line) {
        try {
            return parseDecorationsExpectExceptions(line);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * pos sits on each field's '[' in turn; the first field that is not where expected returns
     * null. The returned length is the index of the space that separates the decorations from the
     * message.
     */
    private DecorationsParseResult parseDecorationsExpectExceptions(CharSequence line) {

        int pos = 0;
        CharSequence absTime = null;
        CharSequence relTime = null;

        for(Decorator decorator : decorators) {
            if (line.charAt( pos ) != '[')
                return null;
            switch(decorator) {
                case TIME:
                    // The width is fixed: pos+29 holds the ']' and pos+30 is the next field, so no
                    // bracket search is needed.
                    absTime = line.subSequence( pos + 1, pos + 29 );
                    pos+=30;
                    break;
                case UPTIME_S:
                    // For "[  3.210s]", skipSpaces lands on '3' and readNum stops at 's', so
                    // relTime is "3.210" and pos moves just past the ']'.
                    int start = skipSpaces( line, pos + 1 );
                    int suffixPos;
                    if ((suffixPos = readNum( line, 's', start )) < 0)
                        return null;
                    relTime = line.subSequence( start, suffixPos );
                    if ((pos = skipPastCloseBracket( line, suffixPos + 1 )) < 0)
                        return null;
                    break;
                case TIME_MS:
                case UPTIME_MS:
                    start = skipSpaces( line, pos + 1 );
                    if ((suffixPos = readNum( line, 'm', start )) < 0)
                        return null;
                    // A value is converted only while one of the two timestamps is still unset;
                    // once both are known, later fields are only skipped. For example, 1500 ms as
                    // UPTIME_MS becomes 1.5 seconds. Long.parseLong takes digits only, so a '.' or
                    // ',' here ends in the exception path.
                    if (relTime == null || absTime == null) {
                        long value = Long.parseLong( (String) line.subSequence( start, suffixPos ) );
                        if (decorator == Decorator.UPTIME_MS) {
                            relTime = "" + RelativeTimestamp.of( value, TimeUnit.MILLISECONDS ).getInUnits( LogUnits.SECONDS );
                        } else {
                            absTime = time_fmt.format( new Date( value ) );
                        }
                    }
                    if ((pos = skipPastCloseBracket( line, suffixPos + 1)) < 0)
                        return null;
                    break;
                case TIME_NS:
                case UPTIME_NS:
                    start = skipSpaces( line, pos + 1 );
                    if ((suffixPos = readNum( line, 'n', start )) < 0)
                        return null;
                    if (relTime == null || absTime == null) {
                        long value = Long.parseLong( (String) line.subSequence( start, suffixPos ) );
                        if (decorator == Decorator.UPTIME_NS) {
                            relTime = "" + RelativeTimestamp.of( value, TimeUnit.NANOSECONDS ).getInUnits( LogUnits.SECONDS );
                        } else {
                            absTime = time_fmt.format( new Date( TimeUnit.MILLISECONDS.convert( value, TimeUnit.NANOSECONDS )) );
                        }
                    }
                    if ((pos = skipPastCloseBracket( line, suffixPos + 1)) < 0)
                        return null;
                    break;
                default:
                    // OTHER, and any decorator without its own case, is skipped from its '[' to
                    // just past the next ']'. A field that ends the line leaves no message and
                    // fails.
                    if ((pos = skipPastCloseBracket( line, pos )) < 0)
                        return null;
                    if (pos >= line.length())
                        return null;
                    break;
            }
        }
        // The separator must be followed by at least two more characters, so a line with only
        // decorations is rejected.
        if (pos >= line.length() - 2)
            return null;
        if (line.charAt( pos ) != ' ')
            return null;
        return new DecorationsParseResult( absTime, relTime, pos );
    }

    private int skipPastCloseBracket(CharSequence line, int from) {
        int i = TextUtils.indexOf( line, ']', from );
        return i < 0 ? -1 : i + 1;
    }

    private int skipSpaces(CharSequence line, int pos) {
        while (pos < line.length()) {
            if (line.charAt( pos ) != ' ')
                return pos;
            pos++;
        }
        return pos;
    }

    /**
     * Returns the index of suffix when everything from pos up to it is digits, '.' or ','. Any
     * other character, or reaching the end, gives -1.
     */
    private int readNum(CharSequence line, char suffix, int pos) {
        while (pos < line.length()) {
            char c = line.charAt( pos );
            if (c == suffix)
                return pos;
            if ((c < '0' || c > '9') && c != '.' && c != ',')
                return -1;
            pos++;
        }
        return -1;
    }

    @Override
    public LogLineWithTime parse(CharSequence line) {
        if (line == null || line.length() == 0)
            return null;
        if (line.charAt( 0 ) != '[')
            return null;

        DecorationsParseResult dpr = parseDecorations( line );
        if (dpr == null) { //could be log format has changed - trying to guess once more
            C4_UnifiedGCLogLineFormat f = C4_UnifiedGCLogLineFormat.guess( line );
            if (f == null)
                return null;
            // The new sequence stays even if the second parse below still fails, and every later
            // line is read with it.
            this.decorators = f.decorators;
            dpr = parseDecorations( line );
        }
        return dpr == null ? null : new LogLineWithTime( dpr.absoluteTimestamp, dpr.relativeTimestamp, dpr.decorationsLength, line );
    }

    enum Decorator {
        TIME,
        UPTIME_S,
        TIME_MS,
        UPTIME_MS,
        TIME_NS,
        UPTIME_NS,
        OTHER;

        private final static NumberFormat intFormat = NumberFormat.getIntegerInstance();
        /**
         * This is 365 days in milliseconds (365 × 86 400 000). A ms value above it is taken as an
         * epoch time rather than an uptime.
         */
        private static final long YEAR_MS = 31536000000L;
        private static final long YEAR_NS = 31536000000000000L;

        /**
         * A full time_fmt timestamp is TIME. Otherwise the leading run of digits, '.' and ',' is
         * split from its suffix. No leading number, or a bare number, gives OTHER; 's', 'ms' and
         * 'ns' pick the kind. Any other suffix returns null, which makes guess reject the whole
         * line.
         */
        private static Decorator guess(CharSequence str) {
            String field = str.toString();
            try {
                time_fmt.parse( field );
                return TIME;
            } catch (ParseException e)  {
                int i = 0;
                for(; i < field.length(); i++) {
                    char c = field.charAt( i );
                    if (! Character.isDigit( c ) && c != '.' && c != ',')
                        break;
                }
                if (i == 0)
                    return OTHER;
                try {
                    switch (field.substring( i )) {
                        case "s" : return UPTIME_S;
                        case "ms" : {
                            // intFormat reads the leading integer, so "250ms" gives 250, which is
                            // below YEAR_MS and so UPTIME_MS, while a 13-digit epoch value gives
                            // TIME_MS.
                            long val = intFormat.parse( field ).longValue();
                            return val > YEAR_MS ? TIME_MS : UPTIME_MS;
                        }
                        case "ns" : {
                            long val = intFormat.parse( field ).longValue();
                            return val > YEAR_NS ? TIME_NS : UPTIME_NS;
                        }
                        case "" : return OTHER;
                        default : return null;
                    }
                } catch (ParseException e1) {
                    return null;
                }
            }
        }
    }
}
