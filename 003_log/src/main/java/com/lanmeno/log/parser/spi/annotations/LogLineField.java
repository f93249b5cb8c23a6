package com.lanmeno.log.parser.spi.annotations;

import com.lanmeno.log.model.api.LogUnits;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that the setter field represents value which is parsed directly from the log line.
 */
@Retention(RetentionPolicy.RUNTIME)
@LogRecordField
public @interface LogLineField {
    /**
     * @return the prefix to be searched in the log line, empty if none
     */
    String prefix() default "";

    /**
     * @return the name of the field, empty if none is set
     */
    String name() default "";

    /**
     * @return unit used as units when parsing values where units weren't detected
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;
}
