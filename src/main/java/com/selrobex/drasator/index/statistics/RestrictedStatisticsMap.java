/*
 * Keeps one statistics object per long key and bounds how many survive, evicting those ranked
 * lowest by the comparator given to the factories. Each newly created entry goes both into the
 * mutable map, which serves lookups, and into a priority queue, whose head is the next eviction
 * candidate. compact polls from the queue, removes the same keys from the map and hands their
 * objects back to the pool. update triggers compaction to half the build threshold, and finish
 * trims the queue to the final size and then shuts the pool down. sequentialPooled wires an HPPC
 * map, a PriorityQueue and a recycling fixed-size pool; concurrent wires a ConcurrentHashMap, a
 * PriorityBlockingQueue and a pool that always allocates.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.pool.Pool;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A map which supports insertion and updates for objects identified via a longs and which can be
 * "compacted" when there are more than a certain amount of elements in it.
 * <p>
 * The map supports two modes: sequential (which is more memory efficient) and parallel, which
 * is less memory efficient but supports concurrent access by multiple threads.
 * <p/>
 *
 * @param <T> The type of the stored objects.
 */
@SuppressWarnings("MethodMayBeStatic")
class RestrictedStatisticsMap<T> implements IndexedStatisticsMap<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedStatisticsMap.class);
    private final MutableIndexedStatisticsMap<T> mStatsMap;
    private final Pool<T, ?> mStatsPool;
    /**
     * Queue size at which update compacts; the factories also use it as the capacity of the pool,
     * the map and the queue.
     */
    private final int mThreshold;
    /**
     * Entry count that finish compacts down to; the constructor requires it to be no larger than
     * mThreshold.
     */
    private final int mMaxSize;
    private final Queue<IndexedStatistics<T>> mPriorityQueue;
    /**
     * Lets only one call run compact at a time; a call that finds the flag already set returns
     * without removing anything.
     */
    private final AtomicBoolean mCompacting = new AtomicBoolean(false);

    RestrictedStatisticsMap(Pool<T, ?> theStatsPool,
                            MutableIndexedStatisticsMap<T> theStatsMap,
                            Queue<IndexedStatistics<T>> thePriorityQueue,
                            int theBuildSizeThreshold,
                            int theMaxSize) {
        Preconditions.checkArgument(theBuildSizeThreshold >= theMaxSize,
                      "The threshold during the build phase is expected to be " +
                      "larger than the final upper bound on the number of stored statistics objects");
        mStatsPool = theStatsPool;
        mStatsMap = theStatsMap;
        mThreshold = theBuildSizeThreshold;
        mMaxSize = theMaxSize;
        mPriorityQueue = thePriorityQueue;
    }

    @Override
    public T get(final long theProperty) {
        return mStatsMap.get(theProperty);
    }

    @Override
    public int size() {
        return mStatsMap.size();
    }

    /**
     * Counts queue entries, not map entries; each created entry is added to both, and compact
     * removes from both.
     */
    long uncompactedSize() {
        return mPriorityQueue.size();
    }

    @Override
    public void forEach(LongStatisticsConsumer<T> theConsumer) {
        // Iterates the queue, not the map, so it visits every entry created and not yet evicted,
        // in the queue's internal order rather than in priority order.
        mPriorityQueue.forEach(is -> theConsumer.consume(is.getProperty(), is.getStatistics()));
    }

    private T obtain() {
        try {
            return mStatsPool.obtain();
        } catch (Exception e) {
            // Any pool failure, such as the fixed pool's NoSuchElementException once every slot is
            // handed out, surfaces as an unchecked exception from update.
            throw new RuntimeException("Unable to create enough objects to hold statistics", e);
        }
    }

    private void release(T theStats) {
        try {
            mStatsPool.release(theStats);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void update(final long theProperty, final Consumer<T> theUpdater) {
        // Captures the object the factory creates, if any. It stays null when the key already
        // existed and the map's update applied theUpdater to the existing object.
        final MutableObject<T> aNew = new MutableObject<>();
        mStatsMap.update(theProperty,
                         theUpdater,
                         () -> {
                             T aStats = obtain();
                             aNew.setValue(aStats);
                             return aStats;
                         });
        if (aNew.getValue() != null) {
            // modify stats outside of the lock if they are new
            theUpdater.accept(aNew.getValue());
            // Only new keys are queued, so each key enters the queue once. The comparator places
            // it according to its state after the first update.
            mPriorityQueue.add(new IndexedStatistics<>(theProperty, aNew.getValue()));
            if (mPriorityQueue.size() >= mThreshold) {
                // Example: with a build threshold of 1000, adding the 1000th key compacts to 500,
                // which polls the 500 lowest-ranked entries.
                compact(mThreshold / 2);
            }
        }
    }

    /**
     * Reduces the number of entries, down to {@link #mMaxSize}.
     */
    public void finish() {
        if (mPriorityQueue.size() > mMaxSize) {
            // Example: with 500 queued entries and a max size of 100, the 400 lowest-ranked
            // entries are removed.
            compact(mMaxSize);
        }
        try {
            // Shutdown failures are swallowed, so finish still returns normally after compaction.
            mStatsPool.shutdown();
        } catch (Exception ignore) {/*ignore*/}
    }

    private void compact(int theMaxSize) {
        if (mCompacting.compareAndSet(false, true)) {
            LOGGER.trace("Compacting statistics map ({} entries)", mStatsMap.size());

            // Zero or negative when the queue is already small enough, in which case the loop
            // removes nothing.
            final int aToRemove = mPriorityQueue.size() - theMaxSize;
            for (int i = 0; i < aToRemove; i++) {
                final IndexedStatistics<T> aNext = mPriorityQueue.poll();
                if (aNext == null) { // queue ran empty
                    break;
                }

                // The map entry and the object leave together; releasing the object lets the fixed
                // pool reset it and hand it out again.
                mStatsMap.remove(aNext.getProperty());
                release(aNext.getStatistics());
            }
            LOGGER.trace("{} entries remained", mStatsMap.size());
            mCompacting.set(false);
        }
    }

    static <T> RestrictedStatisticsMap<T> sequentialPooled(Supplier<T> theCreator,
                                                           Consumer<T> theResetter,
                                                           Comparator<T> theComparator,
                                                           int theBuildThreshold,
                                                           int theFinalThreshold) {
        // The pool, the map and the queue are all sized by the build threshold. The queue head is
        // the statistics object the comparator ranks smallest, which compaction evicts first.
        return new RestrictedStatisticsMap<>(fixedPool(theBuildThreshold, theCreator, theResetter),
                                             new HPPCMap<>(theBuildThreshold),
                                             new PriorityQueue<>(theBuildThreshold,
                                                                 (s1, s2) -> theComparator.compare(s1.getStatistics(),
                                                                                                   s2.getStatistics())),
                                             theBuildThreshold,
                                             theFinalThreshold);
    }

    static <T> RestrictedStatisticsMap<T> concurrent(Supplier<T> theCreator,
                                                     Comparator<T> theComparator,
                                                     int theBuildThreshold,
                                                     int theFinalThreshold) {
        // Released objects are dropped and every obtain creates a new one, so threads share no
        // pool state beyond the factory.
        return new RestrictedStatisticsMap<>(noPool(theCreator),
                                             new ConcurrentMap<>(theBuildThreshold),
                                             new PriorityBlockingQueue<>(theBuildThreshold,
                                                                         (s1, s2) -> theComparator.compare(s1.getStatistics
                                                                                                               (),
                                                                                                           s2.getStatistics
                                                                                                               ())),
                                             theBuildThreshold,
                                             theFinalThreshold);
    }

    /**
     * update must either apply theUpdater to an existing value or store the factory's value
     * without applying theUpdater. The outer update relies on this to apply theUpdater to new
     * values itself.
     */
    private interface MutableIndexedStatisticsMap<T> extends IndexedStatisticsMap<T> {

        void add(long theProperty, T theStats);

        void remove(long theProperty);

        void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory);
    }

    private static final class HPPCMap<T> implements MutableIndexedStatisticsMap<T> {

        private final LongObjectMap<T> mStatsMap;

        HPPCMap(int theInitSize) {
            mStatsMap = new LongObjectHashMap<>(theInitSize);
        }

        @Override
        public T get(long theProperty) {
            return mStatsMap.get(theProperty);
        }

        @Override
        public void add(long theProperty, T theStats) {
            mStatsMap.put(theProperty, theStats);
        }

        @Override
        public void remove(long theProperty) {
            mStatsMap.remove(theProperty);
        }

        @Override
        public void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory) {
            // HPPC does not have anything like ConcurrentMap#compute
            final T aExisting = mStatsMap.get(theProperty);
            if (aExisting == null) {
                // The new value is stored without applying theUpdater;
                // RestrictedStatisticsMap.update applies it afterwards.
                mStatsMap.put(theProperty, theFactory.get());
            } else {
                theUpdater.accept(aExisting);
            }
        }

        @Override
        public void forEach(LongStatisticsConsumer<T> theConsumer) {
            mStatsMap.forEach((LongObjectProcedure<T>) theConsumer::consume);
        }

        @Override
        public int size() {
            return mStatsMap.size();
        }
    }

    private static final class ConcurrentMap<T> implements MutableIndexedStatisticsMap<T> {

        private final ConcurrentHashMap<Long, T> mStatsMap;

        ConcurrentMap(int theInitSize) {
            mStatsMap = new ConcurrentHashMap<>(theInitSize);
        }

        @Override
        public T get(long theProperty) {
            return mStatsMap.get(theProperty);
        }

        @Override
        public void add(long theProperty, T theStats) {
            mStatsMap.put(theProperty, theStats);
        }

        @Override
        public void remove(long theProperty) {
            mStatsMap.remove(theProperty);
        }

        @Override
        public void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory) {
            // compute runs either the updater or the factory atomically per key, so two threads
            // racing on a new key create only one object. The other thread's updater then runs on
            // that existing object.
            mStatsMap.compute(theProperty, (p, s) -> {
                if (s != null) {
                    theUpdater.accept(s);
                    return s;
                } else {
                    return theFactory.get();
                }
            });
        }

        @Override
        public void forEach(LongStatisticsConsumer<T> theConsumer) {
            mStatsMap.forEach(theConsumer::consume);
        }

        @Override
        public int size() {
            return mStatsMap.size();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Pool<T, Exception> fixedPool(final int theSize, final Supplier<T> theFactory, final Consumer<T> theResetter) {
        return new Pool<T, Exception>() {

            // mCursor counts the objects currently handed out; slots from mCursor upward hold
            // released objects or null.
            private final T[] mArray = (T[]) new Object[theSize];
            private int mCursor = 0;

            @Override
            public T obtain() throws NoSuchElementException {
                // Example: with a size of 1000, the 1001st obtain without any release throws.
                if (mCursor >= mArray.length) {
                    throw new NoSuchElementException("Pool is exhausted");
                }

                T aStats = mArray[mCursor++];
                if (aStats == null) {
                    aStats = theFactory.get();
                } else {
                    // A recycled object is reset before reuse, so it carries no counts from the
                    // key it was evicted from.
                    theResetter.accept(aStats);
                }

                return aStats;
            }

            @Override
            public void shutdown() {
                // Drops references to recycled objects; mCursor is left unchanged, and later
                // obtains create fresh objects for null slots.
                Arrays.fill(mArray, null);
            }

            @Override
            public void release(T theStats) {
                // A release at cursor 0 drops the object instead of writing below the array.
                if (mCursor > 0) {
                    mArray[--mCursor] = theStats;
                }
            }
        };
    }

    private static <T> Pool<T, Exception> noPool(final Supplier<T> theFactory) {
        return new Pool<T, Exception>() {

            @Override
            public T obtain() {
                return theFactory.get();
            }

            @Override
            public void shutdown() {
            }

            @Override
            public void release(T theObj) {
            }
        };
    }
}
