package com.lanmeno.log.parser.impl.c4.annotations;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.spi.annotations.LogRecordField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A record field filled from the data column whose header is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@LogRecordField
public @interface C4_GCLogRecordField {
    String header();

    /**
     * @return units of the field; a value written with other units is converted to these
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;
}
