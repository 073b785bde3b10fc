/*
 * Wraps a single Metadata for use across threads. Whole reads return immutable snapshots, while
 * single properties are read and written in place on the shared object.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

/**
 * A ConnectableMetadata that shares one mutable Metadata. Reads and writes synchronize on this
 * object.
 */
public final class DefaultConnectableMetadata implements ConnectableMetadata {

    private final Metadata mMetadata;

    DefaultConnectableMetadata(Metadata theMetadata) {
        mMetadata = theMetadata;
    }

    public static ConnectableMetadata of(Metadata theMetadata) {
        return new DefaultConnectableMetadata(theMetadata);
    }

    @Override
    public synchronized Metadata get() {
        // Returns an immutable copy, so later set or setAll calls do not change a Metadata already
        // handed out; get(property) reads the live object instead.
        return mMetadata.copy().immutable();
    }

    @Override
    public synchronized <V> V get(MetaProperty<V> theProperty) {
        return mMetadata.get(theProperty);
    }

    @Override
    public synchronized <V> void set(MetaProperty<V> theProperty, V theValue) throws DrasatorException {
        mMetadata.set(theProperty, theValue);
    }

    @Override
    public synchronized void setAll(Metadata theMetadata) {
        mMetadata.setAll(theMetadata);
    }

}
