/*
 * Runtime-retained marker annotation for fields, carrying no attributes, so reflection can detect
 * it.
 */
package com.milefen.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Id {
}
