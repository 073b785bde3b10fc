/*
 * Keeps listeners in a copy-on-write list, so a loop that notifies them walks a snapshot that
 * later adds and removes do not change.
 */
package com.selrobex.common.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of something, safe to notify while listeners are added or removed.
 */
public final class ListenerSupport<L> implements Iterable<L> {

    private final CopyOnWriteArrayList<L> mListeners = new CopyOnWriteArrayList<>();

    private ListenerSupport() {
    }

    public static <L> ListenerSupport<L> create() {
        return new ListenerSupport<>();
    }

    /**
     * Adds the listener, unless it is there already.
     */
    public void addListener(final L theListener) {
        // Listeners are compared by equals, so one added twice is notified once, and a single
        // removal takes it out.
        mListeners.addIfAbsent(theListener);
    }

    public void removeListener(final L theListener) {
        mListeners.remove(theListener);
    }

    public boolean isEmpty() {
        return mListeners.isEmpty();
    }

    @Override
    public Iterator<L> iterator() {
        return mListeners.iterator();
    }
}
