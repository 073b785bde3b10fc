package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.model.TransientValue;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * Delegating query dictionary which keeps transient values in a separate local dictionary
 *
 */
public class TransientDelegatingQueryMappingDictionary extends DelegatingQueryMappingDictionary {

    /** Simple implementation of the mapping dictionary specifically for transient values */
    private final SimpleQueryMappingDictionary mTransient;

    /**
     * Ctor
     */
    public TransientDelegatingQueryMappingDictionary(MappingDictionary theDict) {
        super(theDict);
        // Reuse code for transient dict
        mTransient = SimpleQueryMappingDictionary.create(theDict);
    }

    private long putTransient(TransientValue theValue) {
        return mTransient.add(theValue);
    }

    private long getTransient(TransientValue theValue) {
        return mTransient.getID(theValue);
    }

    private Value getTransient(long theId) {
        return mTransient.getValue(theId);
    }

    @Override
    public long add(Value theValue) throws NullPointerException {
        // Only TransientValues get overlay ids; other values are added through the wrapped
        // dictionary.
        return theValue instanceof TransientValue
               ? putTransient((TransientValue) theValue)
               : super.add(theValue);
    }

    @Override
    public long getID(Value theValue) {
        // Transient values are looked up only in the overlay and give -3 when unknown.
        return theValue instanceof TransientValue
               ? getTransient((TransientValue) theValue)
               : super.getID(theValue);
    }

    @Override
    public Value getValue(long index, boolean theUseCache) throws NullPointerException {
        // the transient dictionary falls back to the wrapped dictionary for non-local ids
        return getTransient(index);
    }

    @Override
    public void close() throws IOException {
        super.close();
        mTransient.close();
    }

    @Override
    @MustBeClosed
    public CloseableIterator<Value> iterator() {
        // Yields the wrapped dictionary's values followed by the transient overlay's.
        return mTransient.iterator();
    }
}
