package com.lorsavio.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean class as mapped to a local SQLite table. DbMgr and DatabaseReflectUtil read it by
 * reflection, so it is kept at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {
    /**
     * Name of the table the bean's rows live in.
     */
    String tableName();
}
