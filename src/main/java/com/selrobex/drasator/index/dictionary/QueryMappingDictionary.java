/*
 * Adds registration and reset of path serialization contexts to the mapping dictionary; its cache
 * hit and miss counts throw UnsupportedOperationException unless an implementation overrides them.
 */
package com.selrobex.drasator.index.dictionary;

/**
 * Extension of mapping dictionary with path serialization context
 *
 */
public interface QueryMappingDictionary extends MappingDictionary {

    int registerPathSerializationContext(final PathSerializationContext theEntry);

    void resetPathSerializationContexts();

    @Override
    default long getCacheHits() {
        throw new UnsupportedOperationException("not support on query dictionary");
    }

    @Override
    default long getCacheMisses() {
        throw new UnsupportedOperationException("not support on query dictionary");
    }

}
