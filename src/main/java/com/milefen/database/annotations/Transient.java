/*
 * Runtime-retained field annotation with one optional string attribute, key, readable through
 * reflection at run time.
 */
package com.milefen.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Transient {
    String key() default "";

}
