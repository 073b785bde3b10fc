/*
 * Gives read access to an index backup. The constructor loads the index options from the metadata
 * entry, then the backup description through BackupMetadata; both are used by the later calls.
 * getQuads lazily decodes the quad entry with a compressor chosen from the stored order and sorted
 * flag. getValues streams the gzip-compressed dictionary entry, taking the entry count and the
 * value serializer from the backup description. Each iterator owns an open stream that the caller
 * releases through close.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteSources;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.CompactValueSerializer;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.backup.Backup;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.io.Closeables;

public class DefaultIndexBackup implements IndexBackup {

    private final Backup mBackup;

    private final BackupMetadata mBackupMetadata;

    private final Metadata mOptions;

    /**
     * Create a new {@link DefaultIndexBackup}
     *
     * @param theBackup           the {@link Backup} to wrap
     * @throws IOException if the backup metadata cannot be read
     */
    public DefaultIndexBackup(final Backup theBackup) throws IOException {
        mBackup = theBackup;

        ByteSource aByteSource = theBackup.get("metadata.bk");

        try (InputStream aMetaStream = aByteSource.openStream()) {
            // Options must be loaded first because BackupMetadata.read may fall back to the
            // dictionary size held in them.
            mOptions = MetadataIO.readBytes(ByteReaders.of(aMetaStream, aByteSource.size()));
        }
        mBackupMetadata = BackupMetadata.read(theBackup, mOptions);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        ByteSource aIndexBackup = mBackup.get("index.bk");
        // Returns the raw, still compressed quad bytes; the caller owns and must close the stream.
        return aIndexBackup.openBufferedStream();
    }

    @Override
    public CloseableIterator<Quad> getQuads() throws IOException {
        ByteSource aIndexBackup = mBackup.get("index.bk");
        final InputStream aStream = aIndexBackup.openBufferedStream();
        ByteReader aIndexInput = ByteReaders.of(aStream, aIndexBackup.size());
        IndexOrder aIndexOrder = mBackupMetadata.getOrder();
        boolean aSorted = mBackupMetadata.isSorted();

        // The order and sorted flag recorded at backup time select the decoder, so they must agree
        // with how the quads were written.
        DataCompressor<Quad> aCompressor = aSorted ? QuadCompressors.sorted(aIndexOrder) : QuadCompressors.unsorted(aIndexOrder);
        // Decoding is lazy, so aStream must stay open until iteration ends; close only releases
        // the stream and does not check that every quad was consumed.
        final Iterator<Quad> aIt = aCompressor.decompressLazy(aIndexInput);

        return new CloseableIterator<Quad>() {
            @Override
            public boolean hasNext() {
                return aIt.hasNext();
            }

            @Override
            public Quad next() {
                return aIt.next();
            }

            @Override
            public void close() {
                Closeables.closeQuietly(aStream);
            }
        };
    }

    @Override
    public long getQuadCount() {
        // The quad count comes from the index options, not from the quad entry itself.
        return mOptions.get(IndexOptions.SIZE);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException {
        ByteSource aDictBackup = ByteSources.gzip(mBackup.get("dict.bk"));
        final InputStream aStream = aDictBackup.openBufferedStream();
        final ByteReader aDictInput = ByteReaders.of(aStream);
        // Backup versions below 3 use the older serializer: version 2 gets ValueSerializer,
        // version 4 gets CompactValueSerializer.
        final ValueSerializer mValueSerializer = mBackupMetadata.getVersion() < 3 ? new ValueSerializer() : new CompactValueSerializer();
        // One cursor is overwritten and returned by every next call, so callers must copy key and
        // value before advancing.
        final ObjectLongCursor<Value> mCursor = new ObjectLongCursor<>();
        return new CloseableIterator<ObjectLongCursor<Value>>() {
            // The dictionary stream carries no count of its own here, so hasNext relies entirely
            // on the size recorded in the backup description.
            private final long size = mBackupMetadata.getDictSize();
            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public ObjectLongCursor<Value> next() {
                i++;
                try {
                    // Each entry is a long id followed by the serialized value, read in this
                    // order.
                    mCursor.value = aDictInput.readLong();
                    mCursor.key = mValueSerializer.read(aDictInput);
                    return mCursor;
                } catch (IOException e) {
                    // Read failures surface unchecked because Iterator.next cannot throw
                    // IOException.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void close() throws RuntimeException {
                Closeables.closeQuietly(aStream);
            }
        };
    }

    @Override
    public long getValueCount() {
        return mBackupMetadata.getDictSize();
    }

    @Override
    public Metadata getOptions() {
        return mOptions;
    }
}
