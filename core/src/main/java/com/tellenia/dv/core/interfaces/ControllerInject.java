/*
 * Runtime-retained, inherited method annotation with one required string value, readable through
 * reflection.
 */
package com.tellenia.dv.core.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ControllerInject {
    public String value();
}
