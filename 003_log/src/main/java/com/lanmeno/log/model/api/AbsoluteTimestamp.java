/*
 * A point in time with the zone offset the log wrote it in (null when the log wrote none).
 */
package com.lanmeno.log.model.api;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

public final class AbsoluteTimestamp {
    private final Instant instant;
    private final ZoneOffset offset;

    private AbsoluteTimestamp(Instant instant, ZoneOffset offset) {
        this.instant = instant;
        this.offset = offset;
    }

    public static AbsoluteTimestamp of(Instant instant, ZoneOffset offset) {
        return new AbsoluteTimestamp(instant, offset);
    }

    /** @return the zone offset written in the log, or null */
    public ZoneOffset getOffset() {
        return offset;
    }

    public AbsoluteTimestamp shift(double amount, LogUnits units) {
        return new AbsoluteTimestamp(instant.plusNanos(Math.round(units.convertTo(amount, LogUnits.NANOSECONDS))), offset);
    }

    public AbsoluteTimestamp shift(long amount, TimeUnit unit) {
        return new AbsoluteTimestamp(instant.plusNanos(unit.toNanos(amount)), offset);
    }

    /** @return a - b in the given time units */
    public static double delta(AbsoluteTimestamp a, AbsoluteTimestamp b, LogUnits units) {
        double nanos = (a.instant.getEpochSecond() - b.instant.getEpochSecond()) * 1e9 + (a.instant.getNano() - b.instant.getNano());
        return LogUnits.NANOSECONDS.convertTo(nanos, units);
    }

    public String toString(DateTimeFormatter formatter, ZoneId zone) {
        return formatter.format(instant.atZone(zone));
    }

    /** @return milliseconds since the epoch */
    public long toEpochTime() {
        return instant.toEpochMilli();
    }
}
