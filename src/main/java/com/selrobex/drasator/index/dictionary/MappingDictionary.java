/*
 * Declares a two-way mapping between Value objects and long IDs that can be persisted, closed,
 * disposed, observed through listeners and iterated. Two default methods are provided:
 * single-value lookup with the cache flag set to true, and a batch lookup built on that
 * single-value call. Implementations supply everything else.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

public interface MappingDictionary extends ValueMapper, Iterable<Value>, AutoCloseable, Disposable {
	
	public long add(Value theValue) throws NullPointerException;

	public long getID(Value theValue);

    /**
     * Always passes true for theUseCache.
     */
    default Value getValue(long index) {
        return getValue(index, true);
    }
	public Value getValue(long index, boolean theUseCache);

    /**
     * Fills only slots whose result is still null and whose ID is nonzero, so already resolved
     * entries and ID 0 are left alone. Example: IDs {5, 0, 7} with results {null, null, v} calls
     * getValue(5) only.
     */
    default void getValues(final long[] theIndices, final Value[] theResults) {
        // With assertions off, a theResults array shorter than theIndices throws
        // ArrayIndexOutOfBoundsException inside the loop, while a longer one has its extra slots
        // ignored.
        assert theIndices.length == theResults.length;

        for (int i = 0; i < theIndices.length; i++) {
            if (theResults[i] == null && theIndices[i] != 0) {
                theResults[i] = getValue(theIndices[i]);
            }
        }
    }

    public long size();

    public void persist() throws IOException;
	
	public void close() throws IOException;

    @MustBeClosed
    public CloseableIterator<ObjectLongCursor<Value>> entries();

    public void registerDictionaryListener(DictionaryListener theListener);


    public void unregisterDictionaryListener(DictionaryListener theListener);

    /**
     * Return the {@code DictionaryListener} implementation used to register index
     * changes, when necessary.
     *
     * @return  the listener
     */
    public DictionaryListener getListener();


    public ValueIO getValueIO();

	/**
	 * @return a count of cache hits
	 */
	public long getCacheHits();

	/**
	 * @return a count of cache misses
	 */
	public long getCacheMisses();

    @Override
    @MustBeClosed
	public CloseableIterator<Value> iterator();
}
