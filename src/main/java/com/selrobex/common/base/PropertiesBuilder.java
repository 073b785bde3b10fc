/*
 * Collects key-value settings in a private Properties object, which build() hands out as a copy so
 * that later changes to the builder do not reach it. The static helpers turn Properties into
 * .properties text and back. The writer sorts the keys and escapes each character itself, so its
 * output can be read back by propertiesFromString.
 */
package com.selrobex.common.base;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Builds {@link Properties}, and reads and writes them as text in the {@code .properties} format.
 */
public final class PropertiesBuilder {

    private final Properties mProperties = new Properties();

    private PropertiesBuilder() {
    }

    public static PropertiesBuilder create() {
        return new PropertiesBuilder();
    }

    /**
     * Returns a builder starting with a copy of the given properties.
     */
    public static PropertiesBuilder create(final Properties theProperties) {
        final PropertiesBuilder aBuilder = new PropertiesBuilder();
        if (theProperties != null) {
            // stringPropertyNames also includes keys from the source's default properties, so
            // these become plain entries of the copy. Entries whose key or value is not a String
            // are skipped.
            theProperties.stringPropertyNames().forEach(theKey -> aBuilder.mProperties.setProperty(theKey, theProperties.getProperty(theKey)));
        }
        return aBuilder;
    }

    public PropertiesBuilder set(final String theKey, final String theValue) {
        mProperties.setProperty(theKey, theValue);
        return this;
    }

    public PropertiesBuilder setTrue(final String theKey) {
        return set(theKey, "true");
    }

    public PropertiesBuilder setFalse(final String theKey) {
        return set(theKey, "false");
    }

    public PropertiesBuilder remove(final String theKey) {
        mProperties.remove(theKey);
        return this;
    }

    /**
     * Returns a copy of the properties built.
     */
    public Properties build() {
        final Properties aResult = new Properties();
        // putAll copies the entries into a new object, so later calls on the builder do not change
        // the returned Properties.
        aResult.putAll(mProperties);
        return aResult;
    }

    /**
     * Reads properties written in the {@code .properties} format.
     */
    public static Properties propertiesFromString(final String theText) {
        final Properties aProperties = new Properties();
        // A null text gives empty properties rather than an exception.
        if (theText != null) {
            try {
                aProperties.load(new StringReader(theText));
            }
            catch (IOException e) {
                // Reading a StringReader is not expected to fail, so the checked exception is
                // rethrown unchecked instead of being declared.
                throw new UncheckedIOException(e);
            }
        }
        return aProperties;
    }

    /**
     * Writes the properties in the {@code .properties} format, one per line, sorted by key, without comments.
     */
    public static String propertiesToString(final Properties theProperties) {
        final StringBuilder aBuilder = new StringBuilder();
        // The TreeSet sorts the keys, so the same properties always give the same text.
        for (String aKey : new TreeSet<>(theProperties.stringPropertyNames())) {
            aBuilder.append(escape(aKey, true)).append('=').append(escape(theProperties.getProperty(aKey), false)).append('\n');
        }
        return aBuilder.toString();
    }

    /**
     * Keys and values are escaped differently because only keys end at an unescaped space. For
     * example, the key "a b" becomes "a\ b", while the value "x y" stays as it is.
     */
    private static String escape(final String theText, final boolean theIsKey) {
        final StringBuilder aBuilder = new StringBuilder();
        for (int i = 0; i < theText.length(); i++) {
            final char c = theText.charAt(i);
            switch (c) {
                case '\\': aBuilder.append("\\\\"); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                case '\t': aBuilder.append("\\t"); break;
                case '\f': aBuilder.append("\\f"); break;
                // '=' and ':' would otherwise be read as the separator, and '#' and '!' would
                // start a comment line, so each gets a backslash.
                case '=': case ':': case '#': case '!':
                    aBuilder.append('\\').append(c);
                    break;
                case ' ':
                    // In a value only a leading space is escaped, because load drops unescaped
                    // spaces at the start of a value. For example, " x" is written as "\ x".
                    aBuilder.append(theIsKey || i == 0 ? "\\ " : " ");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        aBuilder.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        aBuilder.append(c);
                    }
            }
        }
        return aBuilder.toString();
    }
}
