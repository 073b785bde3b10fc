/*
 * Provides the caching layer shared by hash-dictionary implementations. It holds a value-to-id
 * index cache and an id-to-value cache, both taken from the DictionaryCaches stored in the
 * options. Subclasses update hit/miss counters and value-length and value-type statistics, and
 * logStats reports them. The constructor installs an invalidation listener as the initial
 * listener, so a removed entry is evicted from both caches, and later listeners are combined with
 * it. iterator() adapts the subclass's entries() cursors to plain values.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CachingHashDictionary implements MappingDictionary {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachingHashDictionary.class);

    /**
     * Contains the {@link DictionaryCaches} to be used by the Dictionary.
     */
    public static final ConfigProperty<DictionaryCaches> DICT_CACHES =
            MetaProperty.config("dictionary.caches", DictionaryCaches.class).temporary().build();

    public static final int MAX_LENGTH_IN_CACHE = 32;

    public static final int MAX_LENGTH_IN_VALUE_CACHE = 4096;

    protected static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

    /**
     * Maps a value to its dictionary id; ids are boxed as Integer or Long, see number().
     */
    protected final SharedCache<Value, Number> mIndexCache;

    /**
     * Maps an id back to its value; the invalidation listener removes entries from this cache and
     * mIndexCache together.
     */
    protected final SharedLongCache<Value> mValueCache;

    protected final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(11000000);

    protected Hasher mHasher;

    /**
     * Counts per value type; the array is one slot longer than the number of types, and logStats
     * reads from slot 1 upward, so slot 0 never appears in the report.
     */
    protected long[] valueTypeCounts = new long[1 + ValueIO.ValueType.values().length];

    /**
     * Hit and miss counters are plain fields updated by subclasses; getCacheHits and
     * getCacheMisses sum the index and value counters.
     */
    protected long indexCacheHits = 0;

    protected long indexCacheMisses = 0;

    protected long valueCacheHits = 0;

    protected long valueCacheMisses = 0;

    protected SummaryStatistics valueLengthStats = new SummaryStatistics();

    protected DictionaryListener mListener;

    protected CachingHashDictionary(Metadata options) {
        final DictionaryCaches aCaches = options.get(DICT_CACHES);
        mIndexCache = aCaches.getIndexCache();
        mValueCache = aCaches.getValueCache();
        // Assigned after both caches because the listener's methods use them;
        // registerDictionaryListener combines further listeners with this one rather than
        // replacing it.
        mListener = invalidationListener();
    }

    @Override
    public void close() throws IOException {
        // Clears the entries of both underlying cache maps; the dictionary's own storage is not
        // touched by this method.
        mIndexCache.getCache().clear();
        mValueCache.getCache().clear();
    }

    @Override
    public synchronized void registerDictionaryListener(final DictionaryListener theListener) {
        mListener = DictionaryListener.combine(mListener, theListener);
    }

    @Override
    public void unregisterDictionaryListener(final DictionaryListener theListener) {
        mListener = DictionaryListener.remove(mListener, theListener);
    }

    @Override
    public long getCacheHits() {
        return indexCacheHits + valueCacheHits;
    }

    @Override
    public long getCacheMisses() {
        return indexCacheMisses + valueCacheMisses;
    }

    @Override
    public final DictionaryListener getListener() {
        return mListener;
    }

    private DictionaryListener invalidationListener() {
        return new DictionaryListener() {
            @Override
            public void onEntryRemoved(final long theId, final ByteBuffer theByteBufferValue) {
                // Tries the cheap path first: if the id is in the value cache, its value gives the
                // index-cache key. Only when the id is not cached are the removed entry's bytes
                // decoded to find the index-cache entry.
                if (!invalidateID(theId)) {
                    invalidateValue(valueOf(theId, theByteBufferValue));
                }
            }

            private boolean invalidateID(final long theID) {
                // Both directions are removed so that a later lookup can return neither the
                // removed id nor the removed value.
                Value val = mValueCache.remove(mValueCache.key(theID));
                if (val != null) {
                    mIndexCache.remove(mIndexCache.key(val));
                    return true;
                }
                return false;
            }

            private boolean invalidateValue(final Value theValue) {
                Number id = mIndexCache.remove(mIndexCache.key(theValue));
                if (id != null) {
                    mValueCache.remove(mValueCache.key(id.longValue()));
                    return true;
                }
                return false;
            }

            private Value valueOf(final long id, final ByteBuffer buffer) {
                try {
                    // mark and the reset in finally restore the buffer position after decoding,
                    // whether reading succeeds or fails, so the caller's buffer is left where it
                    // was.
                    buffer.mark();
                    return getValueIO().read(buffer, CachingHashDictionary.this);
                }
                catch (IOException e) {
                    // An unreadable removed entry becomes an unchecked DrasatorException that
                    // carries the id.
                    throw new DrasatorException("Vacuuming listener received invalid value for a removed entry: " + id, e);
                }
                finally {
                    buffer.reset();
                }
            }
        };
    }

    /**
     * Return an {@link CloseableIterator iterator} over the entire /mapped/ contents of this {@link MappingDictionary}.  Note that implementations of
     * this method are free to return items in any arbitrary order.
     *
     * @return the iterator
     * @see #entries()
     */
    @Override
    public CloseableIterator<Value> iterator() {
        // Only the key of each cursor is exposed; the mapped long id is dropped.
        final CloseableIterator<ObjectLongCursor<Value>> baseIter = entries();
        return Disposables.markCreated(new CloseableIterator<Value>() {

            @Override
            public void close() throws RuntimeException {
                // Marked released before the base iterator is closed, pairing with markCreated
                // below.
                Disposables.markReleased(this);
                baseIter.close();
            }

            @Override
            public boolean hasNext() {
                return baseIter.hasNext();
            }

            @Override
            public Value next() {
                return baseIter.next().key;
            }
        });
    }

    protected Number number(long value) {
        // Boxes small ids as Integer and larger ones as Long; for example, 42 gives Integer 42
        // while 5000000000 stays Long, and Integer.MAX_VALUE itself stays Long because the test is
        // strict.
        if (value < Integer.MAX_VALUE) {
            return (int) (value);
        }
        return value;
    }

    protected void logStats() {
        // Returns at once unless debug logging is on, so the formatting and the size() call cost
        // nothing otherwise.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        LOGGER.debug("HashDictionary stats");
        LOGGER.debug(String.format("Total Dict Size: %s JVM Mem: %s OS Mem: %s ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
            Numbers.readable(size()),
            Memory.readable(Memory.used()),
            Memory.readable(OSUtil.getNativeMemory().mResidentMem),
            valueLengthStats.getMean(), valueLengthStats.getMin(), valueLengthStats.getMax()));
        long cacheHits = indexCacheHits;
        long cacheMisses = indexCacheMisses;
        // Success is hits/(hits+misses) as a float; for example, 900 hits and 100 misses give
        // 0.90, and with no lookups yet it prints NaN.
        LOGGER.debug(String.format("Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s",
            Numbers.readable(mIndexCache.size()), cacheHits / (float) (cacheHits + cacheMisses), Numbers.readable(cacheHits), Numbers.readable(cacheMisses)));
        // The value cache line is skipped while that cache is empty.
        if (mValueCache.size() > 0) {
            cacheHits = valueCacheHits;
            cacheMisses = valueCacheMisses;
            LOGGER.debug(String.format("Value Cache Size: %s Success: %1.2f Hits: %s Misses %s",
                Numbers.readable(mValueCache.size()), cacheHits / (float) (cacheHits + cacheMisses), Numbers.readable(cacheHits), Numbers.readable(cacheMisses)));
        }
        StringBuilder sb = new StringBuilder("Value types: ");
        // Starts at slot 1 and lists only types whose count is nonzero.
        for (int i = 1; i < valueTypeCounts.length; i++) {
            long count = valueTypeCounts[i];
            if (count > 0) {
                ValueIO.ValueType valueType = ValueIO.getType(i);
                sb.append(valueType).append("=").append(Numbers.readable(count)).append("; ");
            }
        }
        LOGGER.debug(sb.toString());
    }
}
