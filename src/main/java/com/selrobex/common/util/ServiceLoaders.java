/*
 * Looks up service implementations through the thread's context class loader, or the service's own
 * loader if there is none. instancesOf leaves the work to ServiceLoader, which instantiates each
 * provider. classesOf reads the provider-configuration files itself, collecting names from every
 * matching resource, then loads each class without initializing it and checks it against the
 * service type. Both go through loader, so both read the same registration files.
 */
package com.selrobex.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the implementations of a service registered in {@code META-INF/services/<service class name>} files, as
 * {@link ServiceLoader} does: either their classes (not instantiated, e.g. to be bound in Guice) or new instances.
 */
public final class ServiceLoaders {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceLoaders.class);

    private ServiceLoaders() {
        throw new AssertionError();
    }

    private static ClassLoader loader(final Class<?> theService) {
        final ClassLoader aLoader = Thread.currentThread().getContextClassLoader();
        // Falls back when the current thread has no context class loader.
        return aLoader != null ? aLoader : theService.getClassLoader();
    }

    /**
     * Returns a new instance of each registered implementation of the service, in the order of registration.
     */
    public static <T> List<T> instancesOf(final Class<T> theService) {
        final List<T> aResult = new ArrayList<>();
        // A provider that cannot be loaded or instantiated makes ServiceLoader's iteration throw
        // ServiceConfigurationError, which is not caught here.
        ServiceLoader.load(theService, loader(theService)).forEach(aResult::add);
        return aResult;
    }

    /**
     * Returns the registered implementation classes of the service, in the order of registration; a class that cannot
     * be loaded or is no implementation of the service is logged and skipped.
     */
    public static <T> List<Class<? extends T>> classesOf(final Class<T> theService) {
        final ClassLoader aLoader = loader(theService);
        // Ordered by first sight, so a class named in several files, or twice in one file, is
        // loaded once, at its first position.
        final Set<String> aNames = new LinkedHashSet<>();
        try {
            final Enumeration<URL> aFiles = aLoader.getResources("META-INF/services/" + theService.getName());
            while (aFiles.hasMoreElements()) {
                try (BufferedReader aReader = new BufferedReader(new InputStreamReader(aFiles.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String aLine;
                    while ((aLine = aReader.readLine()) != null) {
                        // Text after # is a comment, spaces around the name are dropped and blank
                        // lines are skipped; the line " a.B # x " yields a.B.
                        final int aComment = aLine.indexOf('#');
                        final String aName = (aComment >= 0 ? aLine.substring(0, aComment) : aLine).trim();
                        if (!aName.isEmpty()) {
                            aNames.add(aName);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // A file that cannot be read fails the whole lookup instead of giving a partial list.
            throw new UncheckedIOException(e);
        }

        final List<Class<? extends T>> aClasses = new ArrayList<>();
        for (String aName : aNames) {
            try {
                // Passing false leaves static initializers unrun; asSubclass throws
                // ClassCastException for a class that does not extend the service.
                aClasses.add(Class.forName(aName, false, aLoader).asSubclass(theService));
            }
            catch (ClassNotFoundException | ClassCastException | LinkageError e) {
                // Any of the three failures skips only that one name.
                LOGGER.warn("Ignoring the implementation {} of {}: {}", aName, theService.getName(), e.toString());
            }
        }
        return aClasses;
    }
}
