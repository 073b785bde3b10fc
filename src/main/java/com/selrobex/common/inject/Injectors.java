/*
 * Static helpers around a Guice injector: they turn the bindings found for a type into lazy views
 * of providers or instances, print Guice error messages to standard error grouped by message text,
 * and add the classes returned by ServiceLoaders to a set multibinding. The private constructor
 * throws, so the class is never instantiated.
 */
package com.selrobex.common.inject;

import com.selrobex.common.util.ServiceLoaders;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Binder;
import shadow.com.google.inject.google.inject.Binding;
import shadow.com.google.inject.google.inject.Injector;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.TypeLiteral;
import shadow.com.google.inject.google.inject.internal.Errors;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;
import shadow.com.google.inject.google.inject.spi.Dependency;
import shadow.com.google.inject.google.inject.spi.Message;

/**
 * Utilities
 */
public final class Injectors {

    private Injectors() {
        throw new AssertionError();
    }

    /**
     * The result is a lazy Guava transform view, so every iteration calls Provider.get again; for
     * an unscoped binding each pass can yield new instances.
     */
    public static <T> Iterable<? extends T> instancesOf(Injector theInjector, Class<T> theClass) {
        return Iterables.transform(providers(theInjector.findBindingsByType(TypeLiteral.get(theClass))),
                                   Provider::get);
    }

    public static <T> Iterable<Provider<T>> providers(Injector theInjector, Class<T> theClass) {
        return providers(theInjector.findBindingsByType(TypeLiteral.get(theClass)));
    }

    public static <T> Iterable<Provider<T>> providers(List<Binding<T>> theBindingsByType) {
        return Iterables.transform(theBindingsByType, Binding::getProvider);
    }

    public static void prettyPrintErrors(Iterable<Message> theErrors) {
        if (theErrors == null) {
            return;
        }

        // Messages with equal text are grouped under one heading; messages with null text are
        // dropped, and a null iterable returns without printing.
        Multimap<String, Message> aMap = HashMultimap.create();
        for (Message aMsg : theErrors) {
            if (aMsg.getMessage() != null) {
                aMap.put(aMsg.getMessage(), aMsg);
            }
        }

        // Groups come from a hash multimap, so their print order is not the order of the input.
        for (Map.Entry<String, Collection<Message>> aEntry : aMap.asMap().entrySet()) {
            System.err.println(" *\t" + aEntry.getKey());
            Throwable aCause = null;
            // A set, so a source shared by several messages in the group is printed only once.
            Set<Object> aErrors = Sets.newHashSet();

            for (Message aMsg : aEntry.getValue()) {

                // Only the first non-null cause in a group is kept and printed once after the
                // sources.
                if (aCause == null) {
                    aCause = aMsg.getCause();
                }

                for (Object aSrc : aMsg.getSources()) {
                    Object aError = Errors.convert(aSrc);

                    if (aError == null) {
                        continue;
                    }
                    else if (aError instanceof Dependency) {
                        Dependency aDep = (Dependency) aError;

                        if (aDep.getInjectionPoint() != null) {
                            aErrors.add(aDep.getInjectionPoint().toString());
                        }
                        continue;
                    }
                    else if (aError instanceof StackTraceElement) {
                        continue;
                    }

                    aErrors.add(aError.toString());
                }
            }

            for (Object aError : aErrors) {
                System.err.println("\t\t" + aError);
            }

            if (aCause != null) {
                System.err.println("  \tCaused by:");

                // printStackTrace writes to System.err, so the trace follows the group's lines on
                // the same stream.
                aCause.printStackTrace();
            }
        }
    }

    public static <T> void install(Binder theBinder, Class<T> theClass) {
        // Every class returned by ServiceLoaders.classesOf becomes one element of the Set binding
        // for theClass; with no classes found the set binding still exists and is empty.
        Multibinder<T> aBinder = Multibinder.newSetBinder(theBinder, theClass);

        for (Class<? extends T> aClass : ServiceLoaders.classesOf(theClass)) {
            aBinder.addBinding().to(aClass);
        }
    }
}
