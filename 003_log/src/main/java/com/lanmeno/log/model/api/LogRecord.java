/*
 * One record parsed from a log: its event time, the log line it came from, and its fields (the
 * public fields whose annotations are marked @LogRecordField).
 */
package com.lanmeno.log.model.api;

import com.lanmeno.log.parser.spi.annotations.LogRecordField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class LogRecord {
    private int lineNumber;

    /** @return the number of the log line (1-based, across all files) this record came from */
    public int getLineNumber() {
        return lineNumber;
    }

    protected void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /** @return the time of the event, or null when unknown */
    public abstract RelativeTimestamp getEventRelativeTimestamp();

    public abstract FieldDescription getFieldDescription(Field field);

    public String getFieldValueAsString(Field field) {
        try {
            return String.valueOf(field.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(field.getName(), e);
        }
    }

    /** @return the record fields of the class, in declaration order */
    public static List<Field> getRecordFields(Class<? extends LogRecord> recordClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : recordClass.getDeclaredFields()) {
            if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && isRecordField(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isRecordField(Field field) {
        for (Annotation a : field.getAnnotations()) {
            if (a.annotationType().isAnnotationPresent(LogRecordField.class)) {
                return true;
            }
        }
        return false;
    }
}
