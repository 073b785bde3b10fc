package com.selrobex.common.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shadow.com.google.inject.google.inject.BindingAnnotation;

/**
 * Used with guice binders to indicate a decorated binding<br>
 * To specify a simple decorator:
 * 
 * <b>Same interface</b>
 * 
 * <pre>
 * {@code
 * interface Foo {
 *     //...
 * }
 * 
 * class FooImpl implements Foo {
 *   //...
 * }
 * 
 * class FooDecorator implements Foo {
 *     public FooDecorator(@Decorate Foo theInner) {
 *          //...
 *     }
 * }
 * 
 * Injector injector = Guice.createInjector(new AbstractModule() {
 * 
 *      protected void configure() {
 *            bind(Foo.class).to(FooImpl.class);
 *            bind(Foo.class).to(FooDecorator.class);
 *      }
 * });
 * 
 * }
 * </pre>
 * 
 * <b>Different interface</b>
 * <pre>
 * {@code
 * interface Foo {
 *     //...
 * }
 * 
 * interface FooExt {
 *     //...
 * }
 * 
 * class FooImpl implements Foo {
 *   //...
 * }
 * 
 * class FooExtDecorator implements FooExt {
 *      public FooDecorator(@Decorate Foo theInner) {
 *          //...
 *     }
 * }
 * 
 *
 * Injector injector = Guice.createInjector(new AbstractModule() {
 * 
 *      protected void configure() {
 *            bind(Foo.class).to(FooImpl.class);
 *             bind(FooExt.class).to(FooExtDecorator.class);
 *      }
 * });
 * 
 * }
 * </pre>
 * 
 */
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@BindingAnnotation
public @interface Decorate {
}
