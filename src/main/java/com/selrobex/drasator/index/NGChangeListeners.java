/*
 * Tracks which change listeners are subscribed to which graph ids and publishes one IndexListener
 * over quads that batches their notices. Every subscribe, unsubscribe or clear runs under the
 * object lock and rebuilds that listener from a copy of the current map. It is published through a
 * volatile field that getQuadListener reads without locking. The built listener's added and
 * removed only set flags on the per-graph wrapper chosen by the quad's context; finish then tells
 * each subscribed listener once about adds and once about removes.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

public class NGChangeListeners {
    /**
     * Lists are mutable and are touched only while holding this object's lock; a graph with no
     * listeners has no entry at all.
     */
    private final LongObjectMap<List<NGChangeListener>> mListenerMap = new LongObjectHashMap<>();

    /**
     * Target for quads whose context has no subscriber; it wraps no listeners, so the flags it
     * collects never reach anyone.
     */
    private static final BooleanChangeListener EMPTY = new BooleanChangeListener(ImmutableSet.of());

    /**
     * Volatile so the unsynchronized getQuadListener sees the snapshot most recently built.
     */
    private volatile IndexListener<Quad> mIndexListener = IndexListener.noop();

    /**
     * A graph id given twice puts the listener twice in that graph's list; passing no graphs still
     * rebuilds the snapshot.
     */
    public synchronized void subscribe(NGChangeListener listener, long ...graphs) {
        for (long graph : graphs) {
            List<NGChangeListener> listeners = mListenerMap.get(graph);
            if (listeners != null) {
                listeners.add(listener);
            }
            else {
                listeners = Lists.newArrayList(listener);
                mListenerMap.put(graph, listeners);
            }
        }
        mIndexListener = createIndexListener();
    }

    public synchronized void unsubscribe(NGChangeListener listener) {
        // Keys are copied to an array first because entries may be removed from the map inside the
        // loop.
        for (long graph : mListenerMap.keys().toArray()) {
            List<NGChangeListener> listeners = mListenerMap.get(graph);
            if (listeners.remove(listener)) {
                if (listeners.isEmpty()) {
                    // Dropping empty lists lets createIndexListener return the no-op listener once
                    // nobody is subscribed.
                    mListenerMap.remove(graph);
                }
            }
        }
        mIndexListener = createIndexListener();
    }

    public synchronized void clear() {
        mListenerMap.clear();
        mIndexListener = IndexListener.noop();
    }

    @GuardedBy("this")
    private IndexListener<Quad> createIndexListener() {
        if (mListenerMap.isEmpty()) {
            return IndexListener.noop();
        }
        LongObjectMap<BooleanChangeListener> mapCopy = new LongObjectHashMap<>(mListenerMap.size());
        // Each list is copied into an array, so later subscribe or unsubscribe calls leave this
        // snapshot unchanged.
        mListenerMap.forEach((Consumer<LongObjectCursor<List<NGChangeListener>>>) c -> mapCopy.put(c.key, new BooleanChangeListener(c.value)));
        IndexListener<Quad> listener = new IndexListener<Quad>() {
            @Override
            public void added(Quad quad) {
                mapCopy.getOrDefault(quad.getContext(), EMPTY).added();
            }

            @Override
            public void removed(Quad quad) {
                mapCopy.getOrDefault(quad.getContext(), EMPTY).removed();
            }

            @Override
            public void finish() {
                mapCopy.forEach((Consumer<LongObjectCursor<BooleanChangeListener>>) (LongObjectCursor<BooleanChangeListener> e) -> e.value.finish());
            }
        };
        return listener;
    }

    IndexListener<Quad> getQuadListener() {
        return mIndexListener;
    }

    private static final class BooleanChangeListener implements NGChangeListener {
        private volatile boolean mAdded = false;
        private volatile boolean mRemoved = false;
        private final NGChangeListener[] mListeners;

        BooleanChangeListener(Collection<NGChangeListener> listeners) {
            mListeners = listeners.toArray(new NGChangeListener[0]);
        }

        @Override
        public void added() {
            mAdded = true;
        }

        @Override
        public void removed() {
            mRemoved = true;
        }

        /**
         * Example: three added() calls and one removed() on graph 5 before finish give each
         * listener of graph 5 one added() and then one removed(). The flags are reset afterwards
         * so the next batch starts clear.
         */
        void finish() {
            if (mAdded) {
                for (NGChangeListener l : mListeners) {
                    l.added();
                }
                mAdded = false;
            }
            if (mRemoved) {
                for (NGChangeListener l : mListeners) {
                    l.removed();
                }
                mRemoved = false;
            }
        }

    }
}
