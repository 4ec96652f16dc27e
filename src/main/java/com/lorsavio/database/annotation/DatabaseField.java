package com.lorsavio.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as mapped to a table column. Only fields declared on the annotated class itself
 * are scanned; fields without this annotation are neither stored nor loaded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {
    /**
     * Column name; empty means the Java field name.
     */
    String columnName() default "";

    /**
     * A read-only field is filled by queries (e.g. from a joined alias) but left out of inserts.
     */
    boolean readOnly() default false;

    /**
     * Marks the field that identifies the row.
     */
    boolean id() default false;
}
