/*
 * Properties subclass that adds list-valued reads and builds filtered or re-keyed copies; every
 * method returning properties returns a new object and leaves this one unchanged.
 */
package com.selrobex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * {@link Properties} with typed reads (e.g. comma separated lists) and selections of its keys.
 */
public class EnhancedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public EnhancedProperties() {
    }

    /**
     * Reads the properties from the stream ({@code .properties} format).
     */
    public EnhancedProperties(final InputStream theStream) throws IOException {
        load(theStream);
    }

    /**
     * Copies the given properties.
     */
    public EnhancedProperties(final Properties theProperties) {
        if (theProperties != null) {
            // stringPropertyNames also covers the defaults of the given properties, so they become
            // plain entries here, and entries with non-String keys or values are not copied.
            theProperties.stringPropertyNames().forEach(theKey -> setProperty(theKey, theProperties.getProperty(theKey)));
        }
    }

    /**
     * Returns the comma separated elements of the property, trimmed and without empty ones; {@code null} if the
     * property is not set.
     */
    public List<String> getPropertyAsList(final String theKey) {
        // getProperty also reads defaults; e.g. "a, ,b ," gives [a, b], and an unset key gives
        // null, not an empty list.
        final String aValue = getProperty(theKey);
        if (aValue == null) {
            return null;
        }
        final List<String> aResult = new ArrayList<>();
        for (String aElement : aValue.split(",")) {
            if (!aElement.trim().isEmpty()) {
                aResult.add(aElement.trim());
            }
        }
        return aResult;
    }

    public EnhancedProperties copy() {
        return new EnhancedProperties(this);
    }

    /**
     * Returns the properties whose keys pass the filter.
     */
    public EnhancedProperties select(final Predicate<String> theFilter) {
        final EnhancedProperties aResult = new EnhancedProperties();
        // Iterates stringPropertyNames, so defaults are copied in as entries and the result has
        // none of its own.
        for (String aKey : stringPropertyNames()) {
            if (theFilter.test(aKey)) {
                aResult.setProperty(aKey, getProperty(aKey));
            }
        }
        return aResult;
    }

    /**
     * Returns the properties with each key changed by the function.
     */
    public EnhancedProperties transformKeys(final Function<String, String> theFunction) {
        final EnhancedProperties aResult = new EnhancedProperties();
        for (String aKey : stringPropertyNames()) {
            // If the function maps two keys to one, only one value survives, and which one depends
            // on the set's unspecified order.
            aResult.setProperty(theFunction.apply(aKey), getProperty(aKey));
        }
        return aResult;
    }
}
