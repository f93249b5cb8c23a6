/*
 * One log line with the texts of its stamps as its decorations hold them: the absolute time as
 * yyyy-MM-dd'T'HH:mm:ss.SSSZ and the uptime in seconds. Each is parsed when first asked for; a
 * missing or unreadable stamp gives null.
 */
package com.lanmeno.log.parser.api;

import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

public final class LogLineWithTime {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final CharSequence absoluteTimestampText;
    private final CharSequence relativeTimestampText;
    private final int decorationsLength;
    private final CharSequence line;
    private AbsoluteTimestamp absoluteTimestamp;
    private RelativeTimestamp relativeTimestamp;

    /**
     * @param decorationsLength index of the space that ends the decorations, -1 for a line without any
     */
    public LogLineWithTime(CharSequence absoluteTimestamp, CharSequence relativeTimestamp, int decorationsLength, CharSequence line) {
        this.absoluteTimestampText = absoluteTimestamp;
        this.relativeTimestampText = relativeTimestamp;
        this.decorationsLength = decorationsLength;
        this.line = line;
    }

    public CharSequence getLine() {
        return line;
    }

    /** @return the line's text after its decorations */
    public CharSequence getMessage() {
        return line.subSequence(decorationsLength + 1, line.length());
    }

    public AbsoluteTimestamp getAbsoluteTimestamp() {
        if (absoluteTimestamp == null && absoluteTimestampText != null) {
            try {
                OffsetDateTime t = OffsetDateTime.parse(absoluteTimestampText, TIME_FORMAT);
                absoluteTimestamp = AbsoluteTimestamp.of(t.toInstant(), t.getOffset());
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return absoluteTimestamp;
    }

    /** @return this line with both stamps moved by the given time */
    public LogLineWithTime shift(long millis) {
        LogLineWithTime shifted = new LogLineWithTime(null, null, decorationsLength, line);
        AbsoluteTimestamp absolute = getAbsoluteTimestamp();
        RelativeTimestamp relative = getRelativeTimestamp();
        shifted.absoluteTimestamp = absolute == null ? null : absolute.shift(millis, TimeUnit.MILLISECONDS);
        shifted.relativeTimestamp = relative == null ? null : RelativeTimestamp.of(relative.getInUnits(LogUnits.MILLISECONDS) + millis, LogUnits.MILLISECONDS);
        return shifted;
    }

    public RelativeTimestamp getRelativeTimestamp() {
        if (relativeTimestamp == null && relativeTimestampText != null) {
            try {
                relativeTimestamp = RelativeTimestamp.of(Double.parseDouble(relativeTimestampText.toString().replace(',', '.')), TimeUnit.SECONDS);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return relativeTimestamp;
    }
}
