/*
 * The time frame of one log: the absolute time at uptime 0 (taken from the first line that holds
 * both stamps), the zone offset the log writes, and the time of the latest event.
 */
package com.lanmeno.log.model.api;

import java.time.ZoneId;

public final class LogTimeModel {
    private AbsoluteTimestamp absoluteTimestampBase;
    private ZoneId timeZoneId;
    private RelativeTimestamp lastRelativeTimestamp;
    private RelativeTimestamp lastEventRelativeTimestamp;

    /**
     * Pairs the stamp with the relative one processed just before it (the same line's uptime) to
     * fix the base once.
     */
    public void processAbsoluteTimestamp(AbsoluteTimestamp timestamp) {
        if (timeZoneId == null) {
            timeZoneId = timestamp.getOffset();
        }
        if (absoluteTimestampBase == null && lastRelativeTimestamp != null) {
            absoluteTimestampBase = timestamp.shift(-lastRelativeTimestamp.getInUnits(LogUnits.NANOSECONDS), LogUnits.NANOSECONDS);
        }
        lastRelativeTimestamp = null;
    }

    public void processRelativeTimestamp(RelativeTimestamp timestamp) {
        if (timestamp == null) {
            return;
        }
        lastRelativeTimestamp = timestamp;
        if (lastEventRelativeTimestamp == null || lastEventRelativeTimestamp.compareTo(timestamp) < 0) {
            lastEventRelativeTimestamp = timestamp;
        }
    }

    /** @return the absolute time at uptime 0, or null while no line held both stamps */
    public AbsoluteTimestamp getAbsoluteTimestampBase() {
        return absoluteTimestampBase;
    }

    /** @return the zone offset the log writes, or null */
    public ZoneId getTimeZoneId() {
        return timeZoneId;
    }

    public RelativeTimestamp getLastEventRelativeTimestamp() {
        return lastEventRelativeTimestamp;
    }

    /** @return the uptime of the given time, or null while the base is unknown */
    public RelativeTimestamp toRelative(AbsoluteTimestamp timestamp) {
        if (absoluteTimestampBase == null) {
            return null;
        }
        return RelativeTimestamp.of(AbsoluteTimestamp.delta(timestamp, absoluteTimestampBase, LogUnits.NANOSECONDS), LogUnits.NANOSECONDS);
    }
}
