/*
 * Units of the values in a log. Sizes convert among themselves by powers of 1024 and times by
 * their length in nanoseconds; any other unit converts only to itself.
 */
package com.lanmeno.log.model.api;

public enum LogUnits {
    UNSPECIFIED("", null, 1),
    COUNT("", null, 1),
    PERCENT("%", null, 1),
    PAGES("pages", null, 1),
    RATE_MBPS("MB/s", null, 1),
    BYTES("B", Kind.SIZE, 1),
    KILOBYTES("kB", Kind.SIZE, 1024.0),
    MEGABYTES("MB", Kind.SIZE, 1024.0 * 1024),
    GIGABYTES("GB", Kind.SIZE, 1024.0 * 1024 * 1024),
    TERABYTES("TB", Kind.SIZE, 1024.0 * 1024 * 1024 * 1024),
    NANOSECONDS("ns", Kind.TIME, 1),
    MICROSECONDS("us", Kind.TIME, 1e3),
    MILLISECONDS("ms", Kind.TIME, 1e6),
    SECONDS("s", Kind.TIME, 1e9),
    MINUTES("min", Kind.TIME, 60e9),
    HOURS("h", Kind.TIME, 3600e9);

    private enum Kind { SIZE, TIME }

    private final String abbreviation;
    private final Kind kind;
    private final double factor;

    LogUnits(String abbreviation, Kind kind, double factor) {
        this.abbreviation = abbreviation;
        this.kind = kind;
        this.factor = factor;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public boolean isSize() {
        return kind == Kind.SIZE;
    }

    public boolean isTime() {
        return kind == Kind.TIME;
    }

    /**
     * @return value, given in these units, expressed in the target units: 1.5 MEGABYTES is 1572864 BYTES
     * @throws IllegalArgumentException when the units measure different things
     */
    public double convertTo(double value, LogUnits target) {
        if (target == this) {
            return value;
        }
        if (kind == null || kind != target.kind) {
            throw new IllegalArgumentException("Cannot convert " + this + " to " + target);
        }
        return value * factor / target.factor;
    }
}
