/*
 * Registry of named child timers sharing one parent, mainTimer, whose timeout each child's check
 * also tests; timers are created on first request and listed in creation order.
 */
package com.selrobex.common.timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named {@link Timer timers}, each a child of the {@link #mainTimer}, so that all of them count against the
 * main timer's timeout.
 */
public class Timers {

    /**
     * Not kept in the map, so toString leaves it out, and createTimer("main") makes a separate
     * child with the same name.
     */
    public final Timer mainTimer = new Timer("main");

    private final Map<String, Timer> mTimers = new LinkedHashMap<>();

    /**
     * Returns the timer with the given name, creating it if needed.
     */
    public synchronized Timer createTimer(final String theName) {
        // computeIfAbsent under the lock creates each name's timer once, so repeated calls return
        // the same object.
        return mTimers.computeIfAbsent(theName, theKey -> new Timer(theKey, mainTimer));
    }

    /**
     * Returns the timer with the given name, created if needed, after starting it.
     */
    public Timer startTimer(final String theName) {
        final Timer aTimer = createTimer(theName);
        aTimer.start();
        return aTimer;
    }

    /**
     * Returns the timer with the given name, or {@code null}.
     */
    public synchronized Timer getTimer(final String theName) {
        return mTimers.get(theName);
    }

    public synchronized Collection<Timer> getTimers() {
        // A copy, so callers can iterate while other threads add timers.
        return new ArrayList<>(mTimers.values());
    }

    @Override
    public synchronized String toString() {
        final TableData aTable = new TableData(java.util.Arrays.asList("Name", "Count", "Total (ms)"));
        for (Timer aTimer : mTimers.values()) {
            aTable.add(java.util.Arrays.asList(aTimer.getName(), aTimer.getCount(), aTimer.getTotal()));
        }
        return aTable.toString();
    }
}
