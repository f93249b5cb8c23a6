package com.lanmeno.log.model.spi;

import com.lanmeno.log.model.api.LogRecord;

import java.lang.reflect.Field;

/**
 * Finds the record field that a position in a record's text shows.
 */
public interface LogRecordFieldsProvider {

    /**
     * @param recordClass record class
     * @param plainText   the record as text, one "description: value" line per field
     * @param index       character index in plainText
     * @return the field shown on the line holding index, or null
     */
    Field getFieldAtChar(Class<? extends LogRecord> recordClass, String plainText, int index);
}
