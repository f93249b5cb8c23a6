/*
 * Parses one record type whose header line names the columns of its data lines. Each data value
 * is filled into the @C4_GCLogRecordField field with that column header: int, long,
 * double or String. A value written with a size or time suffix ("1.5M", "2ms", "1:02:03") is
 * converted to the field's units; "-" leaves the field as it is. Columns without a field, and
 * fields without a column, are skipped.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.utils.TextUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

public abstract class C4_SingleHeaderDataParser<T extends C4_LogRecord> implements C4_LogLineParser {
    private final Class<T> recordClass;
    private final C4_LogDataRecord markers;
    private final Map<String, Field> fieldsByHeader = new HashMap<>();
    /** The field of each column of the last header line; null before the header. */
    private Field[] columns;

    protected C4_SingleHeaderDataParser(Class<T> recordClass) {
        this.recordClass = recordClass;
        this.markers = recordClass.getAnnotation(C4_LogDataRecord.class);
        for (Field field : recordClass.getFields()) {
            C4_GCLogRecordField column = field.getAnnotation(C4_GCLogRecordField.class);
            if (column != null) {
                fieldsByHeader.put(column.header(), field);
            }
        }
    }

    @Override
    public String getHeaderMarker() {
        return markers.header_marker();
    }

    @Override
    public String getDataMarker() {
        return markers.data_marker();
    }

    @Override
    public final void init(Lookup lookup) {
        columns = null;
        init_impl(lookup);
    }

    /** Resets the parser's own state before a log; the lookup holds the log's C4_LogHeader. */
    public void init_impl(Lookup lookup) {
    }

    @Override
    public void parseHeaderLine(C4_ParserState ps, C4_LogParser.DataLine headerLine) {
        List<String> headers = headerLine.getValues();
        columns = new Field[headers.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = fieldsByHeader.get(headers.get(i));
        }
    }

    @Override
    public final DataLineParseResult parseDataLine(C4_ParserState ps, C4_LogParser.DataLine dataLine) throws ParserException {
        if (columns == null) {
            throw new ParserException("Line " + dataLine.getLineNumber() + ": " + getDataMarker() + " data before its header " + getHeaderMarker());
        }
        return parseDataLineImpl(ps, dataLine);
    }

    protected DataLineParseResult parseDataLineImpl(C4_ParserState ps, C4_LogParser.DataLine dataLine) throws ParserException {
        T record;
        try {
            record = recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(recordClass.getName(), e);
        }
        record.setLine(ps.getCurrentLineNumber(), ps.getCurrentLineRelativeTimestamp());
        List<String> values = dataLine.getValues();
        for (int i = 0; i < Math.min(columns.length, values.size()); i++) {
            if (columns[i] != null) {
                setValue(record, columns[i], values.get(i), dataLine.getLineNumber());
            }
        }
        computeCalculatedFields(record);
        return new DataLineParseResult(record);
    }

    /** Fills the fields derived from the parsed ones. */
    protected void computeCalculatedFields(T record) throws ParserException {
    }

    private static void setValue(Object record, Field field, String text, int lineNumber) throws ParserException {
        try {
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(record, text);
                return;
            }
            Double value = toNumber(text, field.getAnnotation(C4_GCLogRecordField.class).defaultUnits());
            if (value == null) {
                return;
            }
            if (type == double.class) {
                field.setDouble(record, value);
            } else if (type == long.class) {
                field.setLong(record, Math.round(value));
            } else {
                field.setInt(record, Math.toIntExact(Math.round(value)));
            }
        } catch (ParserException | ArithmeticException | NumberFormatException | IndexOutOfBoundsException e) {
            throw new ParserException("Line " + lineNumber + ": bad value '" + text + "' for " + field.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(field.toString(), e);
        }
    }

    private static Double toNumber(String text, LogUnits units) throws ParserException {
        boolean withUnits = Character.isLetter(text.charAt(text.length() - 1)) || text.indexOf(':') >= 0;
        if (withUnits && units.isSize()) {
            return LogUnits.BYTES.convertTo(TextUtils.parseSize(text, units), units);
        }
        if (withUnits && units.isTime()) {
            return LogUnits.NANOSECONDS.convertTo(TextUtils.parseDuration(text, units).getNanos(), units);
        }
        return TextUtils.parseDouble(text);
    }
}
