/*
 * Chooses a Driver for a connection URL and asks it to connect. The single instance collects its
 * drivers once, when the class initializes: the DriverModule instances that ServiceLoaders finds
 * configure a Guice injector, and DriversProvider supplies the drivers those modules bind.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.DrasatorException;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Guice;

public final class DriverManager {
    private static final DriverManager INSTANCE = new DriverManager();

    public static DriverManager getInstance() {
        return INSTANCE;
    }

    private final Map<Class, Driver> mDrivers = Maps.newHashMap();

    /* package */ DriverManager() {
        // find all drivers bound by the driver modules on the class path
        Set<Driver> drivers = Sets.newHashSet(Guice.createInjector(ServiceLoaders.instancesOf(DriverModule.class))
                .getInstance(DriversProvider.class)
                .get());

        drivers.forEach(this::register);
    }

    /**
     * Drivers are keyed by class, so registering a second driver of the same class replaces the
     * first; null is ignored.
     */
    public void register(Driver theDriver) {
        if (theDriver != null) {
            mDrivers.put(theDriver.getClass(), theDriver);
        }
    }

    public Driver getDriver(String theURL) throws DrasatorException {
        // The first accepting driver wins, and since HashMap iteration order is unspecified, which
        // one is picked when several accept a URL is not defined.
        for (Driver aDriver : mDrivers.values()) {
            if (aDriver.acceptsURL(theURL)) {
                return aDriver;
            }
        }

        throw new DrasatorException(String.format("No driver was found which supports the connection string: '%s', please double-check the URL and verify the protocol is correct and try again.", theURL));
    }

    public Connection getConnection(String theURL, Options theOptions) throws DrasatorException {
        Driver aDriver = getDriver(theURL);

        return aDriver.connect(theURL, theOptions);
    }
}
