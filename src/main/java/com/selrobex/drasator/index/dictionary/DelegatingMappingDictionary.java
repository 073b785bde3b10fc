/*
 * Forwards each MappingDictionary operation unchanged to a wrapped dictionary fixed at
 * construction. Subclasses override only the calls they alter and reach the rest through super or
 * delegate(). It keeps no state beyond that reference, so cache counters, listeners, persistence,
 * closing and disposal all belong to the wrapped dictionary.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

public class DelegatingMappingDictionary implements MappingDictionary {

    /**
     * Never reassigned and read by every method, so a null passed to the constructor surfaces as a
     * NullPointerException on the first call, not at construction.
     */
    private final MappingDictionary mDict;

    public DelegatingMappingDictionary(MappingDictionary theDict) {
        mDict = theDict;
    }

    @Override
    public long add(Value theValue) throws NullPointerException {
        return mDict.add(theValue);
    }

    @Override
    public void close() throws IOException {
        mDict.close();
    }

    @Override
    public long getID(Value theValue) {
        return mDict.getID(theValue);
    }

    /**
     * The interface default getValue(long) calls getValue(index, true), which also lands here and
     * so reaches the wrapped dictionary with the cache flag set.
     */
    @Override
    public Value getValue(long index, boolean theUseCache) throws NullPointerException {
        return mDict.getValue(index, theUseCache);
    }

    /**
     * Overridden so the wrapped dictionary's own batch lookup runs instead of the interface
     * default, which would call getValue one index at a time.
     */
    @Override
    public void getValues(long[] theIndices, Value[] results) {
        mDict.getValues(theIndices, results);
    }

    @Override
    public void persist() throws IOException {
        mDict.persist();
    }

    @Override
    public long size() {
        return mDict.size();
    }

    @Override
    @MustBeClosed
    public CloseableIterator<Value> iterator() {
        return mDict.iterator();
    }

    @Override
    @MustBeClosed
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return mDict.entries();
    }

    @Override
    public void registerDictionaryListener(DictionaryListener theListener) {
        mDict.registerDictionaryListener(theListener);
    }

    @Override
    public void unregisterDictionaryListener(DictionaryListener theListener) {
        mDict.unregisterDictionaryListener(theListener);
    }

    @Override
    public DictionaryListener getListener() {
        return mDict.getListener();
    }

    @Override
    public ValueIO getValueIO() {
        return mDict.getValueIO();
    }

    @Override
    public long getCacheHits() {
        return mDict.getCacheHits();
    }

    @Override
    public long getCacheMisses() {
        return mDict.getCacheMisses();
    }

    @Override
    public void dispose() {
        mDict.dispose();
    }

    /**
     * Exposes the wrapped dictionary so subclasses can reach interfaces it implements beyond
     * MappingDictionary.
     */
    public MappingDictionary delegate() {
        return mDict;
    }
}
