/*
 * Null-tolerant helpers for reading Guice providers, plus a Guava Function that calls get on a
 * provider.
 */
package com.selrobex.common.inject;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.inject.google.inject.Provider;

/**
 * Useful Guice utilities
 */
public final class Providers {

    private Providers() {
        throw new AssertionError();
    }

    public static <T> T orNull(Provider<T> theProvider) {
        return Providers.or(theProvider, null);
    }

    /**
     * Falls back to the default both when the provider is null and when it returns null; a
     * provider yielding null with default "x" gives "x".
     */
    public static <T> T or(Provider<T> theProvider, T theDefault) {
        T aValue = theDefault;
        if (theProvider != null) {
            T aProviderValue = theProvider.get();
            if (aProviderValue != null) {
                aValue = aProviderValue;
            }
        }
        return aValue;
    }

    public static <T> Function<Provider<T>, T> get() {
        return input -> input.get();
    }
}
