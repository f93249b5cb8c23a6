/*
 * A span of log time between two uptimes.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.model.api.RelativeTimestamp;

import java.util.concurrent.TimeUnit;

/**
 * Holds both bounds as RelativeTimestamps, built once in the constructor from values given in one
 * shared unit.
 */
public final class TimeRange {

    private final RelativeTimestamp start;
    private final RelativeTimestamp end;

    /**
     * Both values are read in the same units, so TimeRange(1500, 3000, TimeUnit.MILLISECONDS)
     * spans 1500 ms to 3000 ms; nothing orders the two values.
     */
    public TimeRange(long start, long end, TimeUnit units) {
        this.start = RelativeTimestamp.of(start, units);
        this.end = RelativeTimestamp.of(end, units);
    }

    public RelativeTimestamp getStart() {
        return start;
    }

    public RelativeTimestamp getEnd() {
        return end;
    }
}
