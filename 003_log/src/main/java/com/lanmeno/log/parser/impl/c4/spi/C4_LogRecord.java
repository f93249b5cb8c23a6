/*
 * Base of the C4 records: the event time defaults to the time of the record's line, and field
 * descriptions come from the class's @C4_FieldsDescription file with units from the field's
 * annotation.
 */
package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.model.api.FieldDescription;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses give an event time from their own values by overriding getEventRelativeTimestampEx;
 * getEventRelativeTimestamp is final, so the shift is applied in one place for every record type.
 */
public abstract class C4_LogRecord extends LogRecord {
    /**
     * One Properties per record class, loaded on the first describe of that class and never
     * removed; the concurrent map lets records of different classes be described from several
     * threads.
     */
    private static final Map<Class<?>, Properties> DESCRIPTIONS = new ConcurrentHashMap<>();

    /**
     * Null until setLine; also compared by identity in getEventRelativeTimestamp to tell the
     * line's own time from a time the subclass computed.
     */
    private RelativeTimestamp lineTimestamp;
    /**
     * Zero, the default, means no shift is applied.
     */
    private long shiftMillis;

    /** Sets the line the record came from and that line's time. */
    public void setLine(int lineNumber, RelativeTimestamp lineTimestamp) {
        setLineNumber(lineNumber);
        this.lineTimestamp = lineTimestamp;
    }

    /** Moves the event time that the record's own values give; its line's time comes moved already. */
    public void setShift(long millis) {
        this.shiftMillis = millis;
    }

    /**
     * Default event time is the line's time; GCRecord, for example, overrides this to return its
     * end(s) column instead.
     */
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return lineTimestamp;
    }

    @Override
    public final RelativeTimestamp getEventRelativeTimestamp() {
        RelativeTimestamp time = getEventRelativeTimestampEx();
        // The identity test skips the line's time, since it is already shifted, and a null time
        // passes through unchanged. Example: end_s 2.5 with a shift of 1000 gives 2500 + 1000 =
        // 3500 ms.
        if (time == null || time == lineTimestamp || shiftMillis == 0) {
            return time;
        }
        // Converting to milliseconds lets the shift be added directly; the result is always
        // expressed in milliseconds, whatever units the subclass used.
        return RelativeTimestamp.of(time.getInUnits(LogUnits.MILLISECONDS) + shiftMillis, LogUnits.MILLISECONDS);
    }

    @Override
    public FieldDescription getFieldDescription(Field field) {
        return describe(getClass(), field);
    }

    public static FieldDescription describe(Class<?> recordClass, Field field) {
        // Falls back to the field's own name when the class has no description file or the file
        // has no key for it, so field end_s without an entry is described as "end_s".
        String description = DESCRIPTIONS.computeIfAbsent(recordClass, C4_LogRecord::loadDescriptions).getProperty(field.getName(), field.getName());
        C4_GCLogRecordField column = field.getAnnotation(C4_GCLogRecordField.class);
        LogRecordCalculatedField calculated = field.getAnnotation(LogRecordCalculatedField.class);
        // A calculated field takes its units from LogRecordCalculatedField, not from the column,
        // and gets one note listing its deps, e.g. deps a and b give "Calculated from a, b"; the
        // column header is still kept if the field has both annotations.
        if (calculated != null) {
            List<String> notes = Collections.singletonList("Calculated from " + String.join(", ", calculated.deps()));
            return new FieldDescription(calculated.defaultUnits(), description, column == null ? null : column.header(), notes);
        }
        // A plain field takes its units from the column annotation, or UNSPECIFIED without one,
        // and has a null header when it is not read from a column.
        return new FieldDescription(column == null ? LogUnits.UNSPECIFIED : column.defaultUnits(), description,
                column == null ? null : column.header(), Collections.emptyList());
    }

    private static Properties loadDescriptions(Class<?> recordClass) {
        Properties descriptions = new Properties();
        C4_FieldsDescription fd = recordClass.getAnnotation(C4_FieldsDescription.class);
        if (fd != null) {
            // The file name is used as given, resolved from the class loader's root with no
            // extension added; a resource that is not found leaves the Properties empty, so every
            // lookup falls back to the field name.
            try (InputStream in = recordClass.getClassLoader().getResourceAsStream(fd.file())) {
                if (in != null) {
                    descriptions.load(in);
                }
            } catch (IOException e) {
                // Wrapped in an unchecked exception because the computeIfAbsent function cannot
                // throw a checked one; ConcurrentHashMap then stores no entry, so the next
                // describe of the class retries the load.
                throw new IllegalStateException(fd.file(), e);
            }
        }
        return descriptions;
    }
}
