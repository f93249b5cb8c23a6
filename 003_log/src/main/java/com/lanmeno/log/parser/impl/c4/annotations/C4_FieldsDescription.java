package com.lanmeno.log.parser.impl.c4.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource (a properties file: field name = short description) that describes a record class's fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C4_FieldsDescription {
    String file();
}
