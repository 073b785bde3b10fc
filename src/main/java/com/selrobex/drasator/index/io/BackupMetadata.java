/*
 * Describes a backup's layout: its format version, the number of dictionary entries, the quad
 * index order and whether quads are stored sorted. It is stored in the backup under its own key.
 * write stores these four fields, and read first tries that entry; if the entry is absent or
 * unreadable, read rebuilds the description from the older separate version and dictionary-size
 * entries. Instances are immutable and are created only through Builder.
 */
package com.selrobex.drasator.index.io;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.primitives.Ints;

public class BackupMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupMetadata.class);

    /**
     * The backup version
     */
    public static final String BACKUP_VERSION = "version";

    /**
     * The current backup version
     */
    public static final int BACKUP_VERSION_CURRENT = 4; // version to write when backing up and the one supported when restoring

    /**
     * Number of values in the backup
     */
    public static final String BACKUP_DICT_SIZE = "dict_size.bk";

    /**
     * Other stuff we need to know about backup
     */
    public static final String BACKUP_METADATA = "backup.metadata.bk";

    private final int version;//older version, in a way inlining version
    private final long dictSize;
    private final IndexOrder order;
    private final boolean sorted;

    private BackupMetadata(Builder builder) {
        this.version = builder.version;
        this.dictSize = builder.dictSize;
        this.order = builder.order;
        this.sorted = builder.sorted;
    }

    public int getVersion() {
        return version;
    }

    public long getDictSize() {
        return dictSize;
    }

    public IndexOrder getOrder() {
        return order;
    }

    public boolean isSorted() {
        return sorted;
    }

    /**
     * Field order here must match readV4: int version, long dictionary size, order name in
     * modified UTF-8, then the boolean sorted flag. Failures are thrown as IOException.
     */
    public void write(Backup.BackupSink theDestination) throws IOException {
        // Closing the stream is inside the try, so a failure while flushing on close is also
        // wrapped below, and so is any runtime exception such as the one a null order would raise
        // at order.name().
        try (DataOutputStream out = new DataOutputStream(theDestination.get(BACKUP_METADATA).openBufferedStream())) {
            out.writeInt(version);
            out.writeLong(dictSize);
            // Stores the enum constant name so readV4 can restore it with IndexOrder.valueOf;
            // renaming a constant makes readV4 fail on existing backups and fall back to the old
            // entries.
            out.writeUTF(order.name());
            out.writeBoolean(sorted);
        } catch (Exception e) {
            throw new IOException("Error writing backup metadata", e);
        }
    }

    public static BackupMetadata read(Backup theBackup, Metadata theIndexMetadata) throws IOException {
        // A null result means the new-style entry is missing or could not be parsed, and only then
        // are the older entries consulted.
        BackupMetadata metadata = readV4(theBackup);
        if (metadata == null) {
            metadata = readOldMetadata(theBackup, theIndexMetadata);
            // Only version 0 is rejected; an old version entry holding 2 passes, and getValues
            // later picks the older value serializer for it because 2 is below 3.
            if (metadata.getVersion() == 0)
                throw new UnsupportedOperationException("The backup is created with Drasator version 3 or earlier and cannot be restored");
        }
        return metadata;
    }

    private static BackupMetadata readV4(Backup theBackup) throws IOException {
        // Old backups lack this key, which yields null without logging.
        if (!theBackup.keys().contains(BACKUP_METADATA))
            return null;
        // Fields are read in the order write produced them; a short or corrupt entry, or an order
        // name unknown to IndexOrder, lands in the catch and is logged rather than thrown.
        try (DataInputStream in = new DataInputStream(theBackup.get(BACKUP_METADATA).openBufferedStream())) {
            return new Builder()
                    .version(in.readInt())
                    .dictSize(in.readLong())
                    .order(IndexOrder.valueOf(in.readUTF()))
                    .sorted(in.readBoolean())
                    .build();
        } catch (Exception e) {
            LOGGER.warn("Invalid backup metadata", e);
        }
        return null;
    }

    private static BackupMetadata readOldMetadata(Backup theBackup, Metadata theIndexMetadata) throws IOException {
        // Old backups carry no order or sorted flag, so those are fixed, while the version and
        // size readers throw DrasatorException instead of returning null when their entries are
        // unusable.
        return new Builder()
                .version(readOldVersion(theBackup))
                .dictSize(readOldDictSize(theBackup, theIndexMetadata))
                .order(IndexOrder.SPOC) // default, for old backups only quads in SPOC order are supported
                .sorted(true)
                .build();
    }

    private static int readOldVersion(Backup theBackup) {
        if (theBackup.keys().contains(BACKUP_VERSION)) {
            // The entry must hold a 4-byte big-endian int as decoded by Ints.fromByteArray; a
            // single read returning fewer than 4 bytes falls through to the "does not exist"
            // exception.
            try (InputStream aIn = theBackup.get(BACKUP_VERSION).openStream()) {
                byte[] bytes = new byte[4];
                if (aIn.read(bytes) == 4)
                    return Ints.fromByteArray(bytes);
            } catch (Exception e) {
                throw new DrasatorException("Cannot read backup version", e);
            }
        }
        throw new DrasatorException("Backup version does not exist");
    }

    private static long readOldDictSize(Backup theBackup, Metadata theIndexMetadata) {
        try {
            // Any failure here, including an absent size entry, is handled by the catch below.
            ByteSource aByteSourceSize = theBackup.get(BACKUP_DICT_SIZE);
            try (InputStream aSizeMetaStream = aByteSourceSize.openStream()) {
                ByteReader aReader = ByteReaders.of(aSizeMetaStream);

                return aReader.readLong();
            }
        }
        //for backwards compatibility
        catch (Exception theE) {
            // Fallback for backups that kept the dictionary size among the index options; the
            // value is taken with remove, and a missing value makes the restore fail.
            Long aDictSize = theIndexMetadata.remove(IndexIO.BackupOptions.DICT_SIZE);
            if (aDictSize == null) {
                throw new DrasatorException("Backup metadata does not exist");
            }
            return aDictSize;
        }
    }

    public static class Builder {

        /**
         * Defaults are the current version, an empty dictionary, SPOC order and sorted, though
         * both read paths set every field explicitly.
         */
        private int version = BACKUP_VERSION_CURRENT;//older version, in a way inlining version
        private long dictSize = 0;
        private IndexOrder order = IndexOrder.SPOC;
        private boolean sorted = true;

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder dictSize(long size) {
            this.dictSize = size;
            return this;
        }

        public Builder order(IndexOrder order) {
            this.order = order;
            return this;
        }

        public Builder sorted(boolean sorted) {
            this.sorted = sorted;
            return this;
        }

        public int getVersion() {
            return version;
        }

        public long getDictSize() {
            return dictSize;
        }

        public IndexOrder getOrder() {
            return order;
        }

        public boolean isSorted() {
            return sorted;
        }

        public BackupMetadata build() {
            return new BackupMetadata(this);
        }
    }
}
