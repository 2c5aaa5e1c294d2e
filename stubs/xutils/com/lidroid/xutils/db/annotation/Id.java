// Replacement for xUtils 2's @Id, written for this app from its calls (not the original library).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the id field when it is not named "id". An int/long id is an autoincrement key;
 * any other type is a plain primary key set by the caller.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
