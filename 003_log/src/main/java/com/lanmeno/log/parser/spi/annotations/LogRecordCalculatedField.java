package com.lanmeno.log.parser.spi.annotations;

import com.lanmeno.log.model.api.LogUnits;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates the field of {@link com.lanmeno.log.model.api.LogRecord} that can be inferred from other fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@LogRecordField
public @interface LogRecordCalculatedField {
    /**
     * Fields-units that are used as defaults, when they aren't set otherwise
     *
     * @return units to use if the value is not set
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;

    /**
     * Dependencies - fields that are used to derive the input value
     */
    String[] deps() default {};
}
