/*
 * Keeps a delegate dictionary read-only and gives each value it lacks a local negative id,
 * counting down from -10, in two overlay maps kept in step. Id lookups check the overlay first and
 * then the delegate, except that transient values never reach the delegate. Value lookups answer
 * ids at or below -10 only from the overlay and pass larger ids on. Size and iteration cover both
 * the delegate and the overlay.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.model.TransientValue;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Based on another MappingDictionary this will maintain the other dictionary as read-only
 * and use a static write-overlay that will integrate the Value IDs of the delegate and the write-overlay
 *
 */
public class SimpleQueryMappingDictionary extends DelegatingQueryMappingDictionary {

    /** Id of the first add value */
    private static final int START_ID = -10;

    /**
     * Converts the mapping dictionary into a query-only dictionary
     */
    public static SimpleQueryMappingDictionary create(MappingDictionary theDict) {
        // Returns an existing instance as it is, so converting twice never stacks a second overlay
        // on the first.
        return theDict instanceof SimpleQueryMappingDictionary
               ? (SimpleQueryMappingDictionary) theDict
               : new SimpleQueryMappingDictionary(theDict);
    }

    /**
     * Map from negative ids to values
     */
    private final IntObjectScatterMap<Value> mId2Value = new IntObjectScatterMap<>(32);

    /**
     * Map from value to mapped id (always negative)
     */
    private final ObjectIntMap<Value> mValue2Id = new ObjectIntHashMap<>(32);

    /**
     * Ctor. Delegating fetches
     */
    private SimpleQueryMappingDictionary(MappingDictionary theDictionary) {
        super(theDictionary);
    }

    /**
     * Adds a value to the local overlay under the next free negative id
     */
    private long putLocal(Value theValue) {
        // The caller must first check that the value is absent; with no prior entries the id is
        // -10, then -11, -12 and so on, because the size grows by one on each call.
        final int aId = START_ID - mId2Value.size();
        mId2Value.put(aId, theValue);
        mValue2Id.put(theValue, aId);
        return aId;
    }

    private long getLocal(Value theValue) {
        // Returns -3 when the overlay lacks the value, which is the marker that add tests for.
        return mValue2Id.getOrDefault(theValue, -3);
    }

    private Value getLocal(long theId) {
        // ids above START_ID are never local
        return theId > START_ID
                ? null
                : mId2Value.getOrDefault((int) theId, null);
    }

    @Override
    public long add(Value theValue) throws NullPointerException {
        // A value the delegate already knows keeps its delegate id; a local id is created only
        // when both the overlay and the delegate miss.
        final long aId = getID(theValue);
        if (aId == -3L) {
            return putLocal(theValue);
        }
        else {
            return aId;
        }
    }

    @Override
    public long getID(Value theValue) {
        final long aId = getLocal(theValue);
        // Transient values are looked up only in the overlay, so an unseen transient value yields
        // -3 and add stores it locally.
        if (aId == -3L && !(theValue instanceof TransientValue)) {
            return super.getID(theValue);
        }
        else {
            return aId;
        }
    }

    @Override
    public Value getValue(long theIndex, boolean theUseCache) throws NullPointerException {
        final Value aValue = getLocal(theIndex);
        if (aValue != null) {
            return aValue;
        }
        else if (theIndex <= START_ID) {
            return null;
        }
        else {
            return super.getValue(theIndex, theUseCache);
        }
    }

    @Override
    public void getValues(long[] theIndices, Value[] results) {
        int numNotFound = 0;
        for (int i = 0; i < theIndices.length; i++) {
            final long index = theIndices[i];
            // Filled slots and zero ids are skipped and not counted, so the delegate is called
            // once, with the whole arrays, only if some looked-up slot is still null.
            if (results[i] != null || theIndices[i] == 0L) {
                continue;
            }
            results[i] = getLocal(index);
            if (results[i] == null) {
                numNotFound++;
            }
        }
        if (numNotFound > 0) {
            super.getValues(theIndices, results);
        }
    }

    @Nonnull
    @Override
    @MustBeClosed
    public CloseableIterator<Value> iterator() {
        final Iterator<ObjectIntCursor<Value>> aCursor = mValue2Id.iterator();
        // Delegate values come first, then overlay values in hash-map order rather than id order.
        return CloseableIterator.concat(Arrays.asList(
                super.iterator(),
                CloseableIterator.<Value>toCloseable(Iterators.transform(aCursor, c -> c.key))));
    }

    /**
     * Package-level access lets the size-threshold dictionary copy the overlay's value and id
     * pairs.
     */
    Iterator<ObjectIntCursor<Value>> localEntries() {
        return mValue2Id.iterator();
    }

    int localSize() {
        return mValue2Id.size();
    }

    @Override
    public long size() {
        return mId2Value.size() + super.size();
    }
}
