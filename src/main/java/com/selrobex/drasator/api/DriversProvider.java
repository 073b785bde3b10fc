package com.selrobex.drasator.api;

import com.selrobex.common.inject.OptionalConstructorParam;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * A provider of the drivers bound by the registered driver modules; empty if none are bound.
 */
final class DriversProvider implements Provider<ImmutableSet<Driver>> {

    private final ImmutableSet<Driver> mDrivers;

    @Inject
    DriversProvider(OptionalConstructorParam<Set<Driver>> theDrivers) {
        // When no driver set is bound, this falls back to an empty set, so DriverManager starts
        // with no drivers.
        Set<Driver> aDrivers = theDrivers.or(Collections.emptySet());

        // An immutable copy is kept, so get() returns the same fixed set every time.
        mDrivers = ImmutableSet.copyOf(aDrivers);
    }

    @Override
    public ImmutableSet<Driver> get() {
        return mDrivers;
    }
}
