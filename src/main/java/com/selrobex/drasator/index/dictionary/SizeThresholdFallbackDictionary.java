/*
 * Serves query lookups from a default dictionary until its local overlay reaches a size threshold.
 * On the next add it builds a fallback from the supplier, copies the registered path contexts and
 * local value and id pairs into it, and routes all later calls there. The switch happens at most
 * once and is never undone, and mUsingFallback records it. The default dictionary has to be a
 * SimpleQueryMappingDictionary, because add casts it before the switch. Listener registration is
 * ignored, and the listener and value IO are null.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Query dictionary which switches from the default dictionary to a fallback dictionary once the number of
 * local entries reaches a size threshold
 *
 */
public class SizeThresholdFallbackDictionary implements QueryMappingDictionary {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeThresholdFallbackDictionary.class);

    /**
     * The threshold is read once when the class loads, through a system property lookup under the
     * option's name with the database option's default.
     */
    public static final Option<Long> SIZE_THRESHOLD = Option.create(
            DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getName(),
            SystemUtil.getPropertyAsLong(DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getName(),
                    DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getDefaultValue()));

    /** Current dict; the in-memory one until the size threshold is reached, the fallback afterwards */
    private QueryMappingDictionary mDict;

    private final Supplier<MMQueryMappingDictionary> mFallbackSupplier;

    /**
     * Once true, add skips the size check and the cast to SimpleQueryMappingDictionary.
     */
    private boolean mUsingFallback = false;

    private final long mFallbackThreshold;

    public SizeThresholdFallbackDictionary(final QueryMappingDictionary defaultDict, final Options options, Supplier<MMQueryMappingDictionary> fallbackSupplier) {
        mDict = defaultDict;
        mFallbackThreshold = options.get(SIZE_THRESHOLD);
        mFallbackSupplier = fallbackSupplier;
        LOGGER.debug("Initializing fallback dictionary with size threshold {}", mFallbackThreshold);

    }

    @Override
    public int registerPathSerializationContext(PathSerializationContext entry) {
        return mDict.registerPathSerializationContext(entry);
    }

    @Override
    public void resetPathSerializationContexts() {
        mDict.resetPathSerializationContexts();
    }

    @Override
    public long add(Value value) throws NullPointerException {
        // The check runs before the add: with a threshold of 3 and only new values, three adds
        // stay local and the fourth switches; a threshold of 0 switches on the first add.
        if (!mUsingFallback && ((SimpleQueryMappingDictionary) mDict).localSize() >= mFallbackThreshold) {
            MMQueryMappingDictionary fallback = mFallbackSupplier.get();
            final SimpleQueryMappingDictionary simpleDict = (SimpleQueryMappingDictionary) mDict;

            // Local entries are copied with their existing ids, so ids already handed out to
            // callers still resolve after the switch.
            simpleDict.forEachPathEntry(fallback::registerPathSerializationContext);
            simpleDict.localEntries().forEachRemaining(c -> fallback.putDirect(c.value, c.key));

            LOGGER.debug("Using fallback dictionary");
            mDict = fallback;
            mUsingFallback = true;
        }
        return mDict.add(value);
    }

    /**
     * Lookups always go to the current dictionary, so they follow the switch without any further
     * checks.
     */
    @Override
    public long getID(Value value) {
        return mDict.getID(value);
    }

    @Override
    public Value getValue(long index) {
        return mDict.getValue(index);
    }

    @Override
    public Value getValue(long index, boolean theUseCache) {
        return mDict.getValue(index, theUseCache);
    }

    @Override
    public void getValues(long[] theIndices, Value[] results) {
        mDict.getValues(theIndices, results);
    }

    @Override
    public long size() {
        return mDict.size();
    }

    @Override
    public void persist() throws IOException {
        mDict.persist();
    }

    @Override
    public void close() throws IOException {
        // The cast to MMQueryMappingDictionary holds only after the switch, so the cache size is
        // logged only then.
        if (mUsingFallback) {
            LOGGER.debug("Fallback dictionary cached {} entries", ((MMQueryMappingDictionary) mDict).cacheSize());
        }
        mDict.close();
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return mDict.entries();
    }

    @Override
    public void registerDictionaryListener(DictionaryListener theListener) {
        // no-op for query dictionary
    }

    @Override
    public void unregisterDictionaryListener(DictionaryListener theListener) {
        // no-op for query dictionary
    }

    @Override
    public DictionaryListener getListener() {
        // no-op for query dictionary
        return null;
    }

    /**
     * Returns null, so callers of this dictionary must cope with having no value IO.
     */
    @Override
    public ValueIO getValueIO() {
        return null;
    }

    @Override
    public void dispose() {
        mDict.dispose();
    }

    @Override
    public CloseableIterator<Value> iterator() {
        return mDict.iterator();
    }

    @VisibleForTesting
    QueryMappingDictionary getCurrentDictionary() {
        return mDict;
    }
}
