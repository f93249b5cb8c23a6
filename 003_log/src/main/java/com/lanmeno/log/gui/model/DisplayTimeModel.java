/*
 * Holds the display settings for log timestamps and converts them to and from text. Settings are
 * the unit for relative times, the time zone for absolute times, and the orientation of time
 * labels. Every setting lives in the global `Config` and is read back on each call, so instances
 * share it. The one cached value is `zoneId`, which `updateZoneId` recomputes from the chosen
 * `TZone`. Setters store the value, refresh `zoneId` and then call `fireChange` so listeners
 * redraw. Relative positions become wall-clock times by shifting the log's absolute base
 * timestamp, and `parseToRelativeSeconds` performs the reverse.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.utils.TextUtils;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DisplayTimeModel extends AbstractModel {

    /**
     * Each constant's suffix is appended by `fromMillis` when requested. ABSOLUTE is handled
     * outside this enum, by shifting the base timestamp.
     */
    public enum Units {
        ABSOLUTE(null),
        SECONDS("sec."),
        MINUTES("min."),
        HOURS("h."),
        AUTO("");

        private final String suffix;

        Units(final String suffix) {
            this.suffix = suffix;
        }

        public String getDescription() {
            return TextUtils.toCamelCase(name().toLowerCase());
        }

        /**
         * Only SECONDS, MINUTES and HOURS map to a unit. `fromMillis` filters out ABSOLUTE and
         * AUTO before it calls this.
         */
        public TimeUnit toTimeUnit() {
            switch (this) {
                case SECONDS:
                    return TimeUnit.SECONDS;
                case MINUTES:
                    return TimeUnit.MINUTES;
                case HOURS:
                    return TimeUnit.HOURS;
                default: throw new IllegalArgumentException();
            }
        }

        /**
         * One shared formatter for every constant. It is configured once in the static block
         * below, so any outside change to it affects all constants.
         */
        private static final NumberFormat format = UIUtils.getNumberFormat();

        /**
         * Returns null for ABSOLUTE, a broken-down duration for AUTO, and otherwise a decimal
         * count of the unit.
         */
        public String fromMillis(final long millis, final boolean with_suffix) {
            if (ABSOLUTE == this) {
                return null;
            }
            if (AUTO == this) {
                // Splits the value by repeated modulo and division into ms, seconds, minutes,
                // hours, days and weeks. For example, 3,723,000 ms gives "01h 02m 03.000s". Weeks
                // and days appear only when non-zero, and days are also printed whenever weeks
                // are.
                final StringBuilder sb = new StringBuilder();
                long remains = millis;
                final int ms = (int) (remains % 1000);
                remains /= 1000L;
                final int s = (int) (remains % 60);
                remains /= 60L;
                final int m = (int) (remains % 60);
                remains /= 60L;
                final int h = (int) (remains % 24);
                remains /= 24L;
                final int d = (int) (remains % 7);
                remains /= 7L;
                final int w = (int) remains;
                if (w > 0) {
                    sb.append(w).append("w ");
                }
                if (w > 0 || d > 0) {
                    sb.append(d).append("d ");
                }
                sb.append(String.format("%02d", h)).append("h ");
                sb.append(String.format("%02d", m)).append("m ");
                sb.append(String.format("%02d", s)).append('.');
                sb.append(String.format("%03d", ms)).append('s');
                return sb.toString();
            } else {
                // The factor is milliseconds per unit. For MINUTES it is 60000, so 90000 ms
                // becomes 1.5, printed with exactly three fraction digits as "1.500" plus " min."
                // when a suffix is wanted.
                final double factor = toTimeUnit().toMillis(1);
                final String res = format.format(millis / factor);
                return with_suffix ? res + ' ' + suffix : res;
            }
        }

        static {
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(3);
        }
    }

    public enum TZone {
        SYSTEM("Local System Time Zone"),
        FILE("Time Zone as in the GCLog"),
        UTC("UTC Time Zone"),
        USER("User Time Zone");

        private final String descr;

        TZone(final String descr) {
            this.descr = descr;
        }

        /**
         * Adds the zone's full US-English name and its offset at the current instant, so the
         * offset shown follows daylight saving as of now.
         */
        public String getDescription() {
            final StringBuilder sb = new StringBuilder("Absolute Time: ");
            sb.append(descr);
            ZoneId zoneId = null;
            switch (this) {
                case SYSTEM:
                    zoneId = getSystemZoneId();
                    break;
                case FILE:
                    // Falls back to the system zone when no `LogTimeModel` is found or it reports
                    // no zone.
                    zoneId = Optional.ofNullable(Context.lookup(LogTimeModel.class)).map(LogTimeModel::getTimeZoneId).orElse(ZoneId.systemDefault());
                    break;
                case USER:
                    zoneId = getUserZoneId();
                    break;
                default:
                    break;
            }
            if (this == UTC) {
                sb.append(" (Coordinated Universal Time, UTC)");
            } else if (zoneId != null) {
                final OffsetDateTime odt = OffsetDateTime.ofInstant(Instant.now(), zoneId);
                String offset = odt.getOffset().toString();
                // A zero offset prints as "Z", which is dropped so the text reads "UTC" instead of
                // "UTCZ".
                if ("Z".equals(offset)) {
                    offset = "";
                }
                sb.append(" (").append(zoneId.getDisplayName(TextStyle.FULL, Locale.US)).append(", UTC").append(offset).append(")");
            }
            return sb.toString();
        }
    }

    private static final String TIME_UNITS_PROPERTY = "DisplayTimeModel.Units";
    private static final String TZONE_PROPERTY = "DisplayTimeModel.TZone";
    private static final String USER_TIME_ZONE_ID_PROPERTY = "UserTimeZone";

    private static final String HORIZONTAL_TIME_LABELS_PROPERTY = "DisplayTimeModel.HorizontalTimeLabels";

    private static final DateTimeFormatter SIMPLE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter ZONED_FORMAT = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss z yyyy");

    // Lenient input formatter: the date part is mandatory, followed by an optional ' ' and an
    // optional 'T' separator; hours and minutes are required, seconds and the fraction are
    // optional; a trailing ISO-8601 offset (Z or +HH:MM) is accepted. Parsed via parseBest so
    // it resolves either to a bare local date-time or to an offset date-time.
    private static final DateTimeFormatter INPUT_FORMAT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral(' ').optionalEnd()
            .optionalStart().appendLiteral('T').optionalEnd()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .optionalStart().appendLiteral(':')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .optionalEnd()
            .optionalStart().appendOffsetId().optionalEnd()
            .toFormatter();

    // Seconds precision only
    private static final DateTimeFormatter SECONDS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Absolute base timestamp of the log. Every relative position is an offset from it.
     */
    private final AbsoluteTimestamp start_ts;

    /**
     * Zone recorded in the log, which may be null. `getLogZoneId` substitutes the system zone when
     * it is.
     */
    private final ZoneId logZoneId;
    /**
     * Cached zone used for all formatting and parsing. It must be refreshed through `updateZoneId`
     * whenever the `TZone` choice or the stored user zone changes.
     */
    private ZoneId zoneId;

    private DisplayTimeModel(final LogTimeModel logTimeModel) {
        start_ts = logTimeModel.getAbsoluteTimestampBase();
        final TZone tzone = getTZone();
        logZoneId = logTimeModel.getTimeZoneId();
        // A FILE choice with no zone in the log is switched to SYSTEM in `Config`. This changes
        // the stored preference for every later model too.
        if (tzone == TZone.FILE && logZoneId == null) {
            Logger.getLogger(DisplayTimeModel.class.getName()).log(Level.WARNING, "Cannot get TimeZone - falling back to the system time");
            setTZone(TZone.SYSTEM);
        }
        updateZoneId();
    }

    private static ZoneId getSystemZoneId( )
    {
        return ZoneId.systemDefault();
    }

    private static ZoneId getUserZoneId() {
        // Uses the stored user zone id when one is set, else the system zone. `ZoneId.of` throws
        // if the stored id is malformed.
        return Optional.ofNullable(Config.getProperty(USER_TIME_ZONE_ID_PROPERTY)).map(ZoneId::of).orElse(getSystemZoneId());
    }

    /**
     * The new zone shows up in `zoneId` only while the `TZone` choice is USER.
     */
    public void setUserZoneId(final ZoneId zoneId) {
        Config.setProperty(USER_TIME_ZONE_ID_PROPERTY, zoneId.getId());
        updateZoneId();
        fireChange();
    }

    public static DisplayTimeModel create(final LogTimeModel logTimeModel) {
        return new DisplayTimeModel(logTimeModel);
    }

    private ZoneId getLogZoneId() {
        return Optional.ofNullable(logZoneId).orElse(ZoneId.systemDefault());
    }

    public String toString(final AbsoluteTimestamp timestamp) {
        return toString(timestamp, ZONED_FORMAT);
    }

    public String toString(final AbsoluteTimestamp timestamp, final DateTimeFormatter formatter) {
        return timestamp.toString(formatter, zoneId);
    }

    public String toString(final RelativeTimestamp timestamp) {
        return toString(timestamp, SIMPLE_FORMAT);
    }

    /**
     * In ABSOLUTE mode the relative milliseconds are added to the log base and shown as a
     * date-time. Every other unit formats the duration itself.
     */
    public String toString(final RelativeTimestamp timestamp, final DateTimeFormatter absTimeFormatter) {
        final Units units = getUnits();
        if (units == Units.ABSOLUTE) {
            final AbsoluteTimestamp abs = start_ts.shift(timestamp.getInUnits(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            return abs.toString(absTimeFormatter, zoneId);
        } else {
            return units.fromMillis(timestamp.getInUnits(TimeUnit.MILLISECONDS), true);
        }
    }

    public boolean isHorizontalTimeLabels() {
        return Config.isActive(HORIZONTAL_TIME_LABELS_PROPERTY);
    }

    public void setHorizontalTimeLabels(final boolean horizontal) {
        Config.setActive(HORIZONTAL_TIME_LABELS_PROPERTY, horizontal);
        fireChange();
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    // Render a position in relative seconds as a wall-clock date-time in the displayed time zone
    public String formatSeconds(final long seconds) {
        // Shifts the base by the given seconds, so 0 renders the log start and negative values
        // render earlier times.
        final AbsoluteTimestamp abs = start_ts.shift(seconds, TimeUnit.SECONDS);
        return abs.toString(SECONDS_FORMAT, zoneId);
    }

    // Parse a wall-clock date-time (interpreted in the currently selected display time zone
    // unless it carries an offset) into relative seconds from the log start. Throws
    // IllegalArgumentException for inputs that do not match the accepted formats. The result
    // is the ceiling-rounded second offset from the log start.
    public long parseToRelativeSeconds(final String text) {
        // Null becomes an empty string, which fails to parse and so ends as
        // IllegalArgumentException.
        final String value = (text == null) ? "" : text.trim();
        final TemporalAccessor parsed;
        try {
            // `parseBest` tries an offset date-time first and falls back to a local one, so only
            // text with an offset is pinned to that offset.
            parsed = INPUT_FORMAT.parseBest(value, OffsetDateTime::from, LocalDateTime::from);
        } catch (final DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid timestamp '" + text
                    + "': expected yyyy-MM-dd HH:mm[:ss[.SSS]] in " + zoneId.getId()
                    + " (or with a trailing Z/offset)", e);
        }
        final Instant instant = (parsed instanceof OffsetDateTime)
                ? ((OffsetDateTime) parsed).toInstant()
                : ((LocalDateTime) parsed).atZone(zoneId).toInstant();
        final long deltaMs = instant.toEpochMilli() - start_ts.toEpochTime();
        // Ceiling to whole seconds
        return -Math.floorDiv(-deltaMs, 1000L);
    }

    public Units getUnits() {
        // Defaults to SECONDS when nothing is stored.
        return Config.getProperty(TIME_UNITS_PROPERTY, Units.SECONDS);
    }

    public void setUnits(final Units units) {
        Config.setProperty(TIME_UNITS_PROPERTY, units);
        // Units do not affect the zone, so this refresh leaves `zoneId` unchanged.
        updateZoneId();
        fireChange();
    }

    public TZone getTZone() {
        // Defaults to FILE when nothing is stored.
        return Config.getProperty(TZONE_PROPERTY, TZone.FILE);
    }

    public void setTZone(final TZone tzone) {
        Config.setProperty(TZONE_PROPERTY, tzone);
        updateZoneId();
        fireChange();
    }

    /**
     * Reads the `TZone` choice from `Config` on each call. The default branch cannot be reached
     * while the switch covers every constant.
     */
    private void updateZoneId() {
        switch (getTZone()) {
            case UTC:
                zoneId = ZoneId.of("UTC");
                break;
            case SYSTEM:
                zoneId = getSystemZoneId();
                break;
            case FILE:
                zoneId = getLogZoneId();
                break;
            case USER:
                zoneId = getUserZoneId();
                break;
            default:
                throw new InternalError();
        }
    }

}
