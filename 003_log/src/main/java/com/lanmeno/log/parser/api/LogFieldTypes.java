package com.lanmeno.log.parser.api;

/**
 * Value types of parsed log fields.
 */
public final class LogFieldTypes {

    private LogFieldTypes() {
    }

    /** A duration in nanoseconds. */
    public static final class Duration {
        private final long nanos;

        public Duration(long nanos) {
            this.nanos = nanos;
        }

        public long getNanos() {
            return nanos;
        }

        public Duration add(Duration other) {
            return new Duration(nanos + other.nanos);
        }
    }
}
