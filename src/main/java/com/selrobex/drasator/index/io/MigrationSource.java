/*
 * Exposes an existing index as an IndexBackup so a migration can read its contents directly
 * instead of from a backup stream. Quads come from a fresh connection scanning the SPO ternary
 * index, values and their ids from the index mappings, and the quad count and options from the
 * index metadata.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source which obtains its values from an index, for use during a migration
 */
public class MigrationSource implements IndexBackup {

    private final Index mIndex;
    private final CancelCheck mCheck;

    /**
     * Create a new index backup source for use during a migration
     *
     *
     * @param theIndex the index to migrate
     * @param theCheck the cancellation
     */
    public MigrationSource(final Index theIndex, final CancelCheck theCheck) {
        mIndex = theIndex;
        mCheck = theCheck;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // A live index has no serialized form, so callers must pull data through getQuads and
        // getValues instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public CloseableIterator<Quad> getQuads() throws IndexException {
        IndexConnection aConn = mIndex.openConnection();

        // The same cancellation check governs the transaction and the SPO scan below.
        aConn.begin(mCheck);

        final IndexReader aReader = aConn.getReader();
        final TernaryIndex aTernaryIndex = aReader.getTernaryIndex(IndexOrder.SPO);

        // Each call opens its own connection, and closing the returned iterator is what releases
        // the reader and that connection, so every caller must close it.
        return CloseableIterator.onClose(aTernaryIndex.iterator(mCheck), () -> AutoCloser.close(aReader, aConn));
    }

    @Override
    public long getQuadCount() {
        // Read from the stored SIZE option, so no scan is done and the figure is whatever the
        // metadata records.
        return getOptions().get(IndexOptions.SIZE);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException {
        return mIndex.getMappings().entries();
    }

    @Override
    public long getValueCount() {
        return mIndex.getMappings().size();
    }

    @Override
    public Metadata getOptions() {
        return mIndex.getOptions();
    }
}
