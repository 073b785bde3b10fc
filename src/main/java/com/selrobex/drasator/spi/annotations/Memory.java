/*
 * A Guice binding annotation with runtime retention, usable on fields, parameters and methods to
 * select the instance bound under this qualifier.
 */
package com.selrobex.drasator.spi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shadow.com.google.inject.google.inject.BindingAnnotation;

@BindingAnnotation @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD }) @Retention(RetentionPolicy.RUNTIME)
public @interface Memory {
}
