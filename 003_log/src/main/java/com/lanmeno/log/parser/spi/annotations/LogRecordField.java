package com.lanmeno.log.parser.spi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation that indicates that field represents value that is present in model.<br/>
 * Model fields can have multiple annotations - they can be both {@link LogLineField} (can be part of logline itself)
 * as well as {@link LogRecordCalculatedField} (can be calculated from other provided fields)
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogRecordField {
}
