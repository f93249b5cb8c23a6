/*
 * A time relative to the start of the JVM (its uptime), held in nanoseconds.
 */
package com.lanmeno.log.model.api;

import java.util.concurrent.TimeUnit;

public final class RelativeTimestamp implements Comparable<RelativeTimestamp> {
    private final double nanos;

    private RelativeTimestamp(double nanos) {
        this.nanos = nanos;
    }

    public static RelativeTimestamp of(double value, TimeUnit unit) {
        return new RelativeTimestamp(value * unit.toNanos(1));
    }

    public static RelativeTimestamp of(long value, TimeUnit unit) {
        return of((double) value, unit);
    }

    public static RelativeTimestamp of(double value, LogUnits units) {
        return new RelativeTimestamp(units.convertTo(value, LogUnits.NANOSECONDS));
    }

    public double getInUnits(LogUnits units) {
        return LogUnits.NANOSECONDS.convertTo(nanos, units);
    }

    /** @return the time in whole units, truncated */
    public long getInUnits(TimeUnit unit) {
        return (long) (nanos / unit.toNanos(1));
    }

    @Override
    public int compareTo(RelativeTimestamp o) {
        return Double.compare(nanos, o.nanos);
    }
}
