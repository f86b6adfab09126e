/*
 * Runtime-retained annotation for classes and other types, with optional key and name string
 * attributes, readable through reflection.
 */
package com.milefen.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {

    String key() default "";

    String name() default "";
}
