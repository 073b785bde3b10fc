/*
 * Reads index metadata written in any of four layouts and turns each into an IndexMetadata with
 * options. read loads the whole stream into a big-endian buffer, takes the leading int as the
 * layout number and dispatches to the matching parser, which continues from the buffer's current
 * position. Layouts 1 and 2 store fixed binary fields that are mapped onto option values; layout 3
 * stores named options one by one, and layout 4 hands the rest to MetadataIO. The layout number
 * read is kept as the metadata version of the result.
 */
package com.selrobex.drasator.index.io;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * Support the old formats
 */
@SuppressWarnings("deprecation")
public final class DefaultIndexMetadataReader implements IndexMetadataReader {

    private static final int V1 = 1;
    private static final int V2 = 2;
    private static final int V3 = 3;
    private static final int V4 = 4;

    @Override
    public IndexMetadata read(InputStream theStream) throws IOException {
        // The stream is fully consumed and closed here, so a caller must not use it afterwards.
        byte[] aMetadataAsBytes = ByteStreams.toByteArray(theStream);
        theStream.close();
        ByteBuffer aBuffer = ByteBuffers.wrap(aMetadataAsBytes, ByteOrder.BIG_ENDIAN);
        // Bytes 00 00 00 03 at the start select readV3; any value other than 1 to 4 raises an
        // IOException.
        int aVersion = aBuffer.getInt();
        switch (aVersion) {
            case V1:
                return readV1(aBuffer);
            case V2:
                return readV2(aBuffer);
            case V3:
                return readV3(aBuffer);
            case V4:
                return readV4(aBuffer);
            default:
                throw new IOException("Unknown or unsupported metadata file format: " + aVersion);
        }
    }

    private static IndexMetadata readV1(ByteBuffer theBuffer) throws IOException {
        // we know we are at the index type marker
        byte aIndexType = theBuffer.get();
        // Bytes after the type marker and version are used only for the sync flag of memory
        // indexes.
        long aIndexMetaVer = theBuffer.getLong();
        byte[] aData = new byte[theBuffer.remaining()];
        theBuffer.get(aData);

        boolean sync = false;
        // No trailing bytes, or a leading zero byte, both turn sync on; a first byte of 1 leaves
        // it off.
        if (aData.length == 0 || aData[0] == 0) {
            sync = true;
        }

        if (aIndexType != IndexMetadata.MEM && aIndexType != IndexMetadata.DISK)
            throw new IOException("Unknown index marker: " + aIndexType);

        // Options start from the full default set for the index kind, whereas layouts 2 to 4 build
        // only the options they read.
        Metadata aOptions = MetaProperties.defaults(aIndexType == IndexMetadata.MEM ? MetaProperties.memoryProperties() : MetaProperties.diskProperties());
        aOptions.set(IndexOptions.PERSIST, true);

        // Version 2 index added a db name at the beginning of the metadata options
        if (aIndexType == IndexMetadata.MEM) {
            aOptions.set(IndexOptions.SYNC, sync);
        } else {
            int aPageSize = 8192;
            long aFileSize = 33554432;
            // This layout stored no disk sizes, so fixed page and file sizes are set.
            aOptions.set(DiskOptions.PAGESIZE, 8192);
            aOptions.set(DiskOptions.FILESIZE, 33554432L);
        }

        return new IndexMetadata(V1, aIndexMetaVer, aOptions);
    }

    private static IndexMetadata readV2(ByteBuffer theBuffer) throws IOException {
        // we know we are at the index type marker
        byte aIndexType = theBuffer.get();
        long aIndexMetaVer = theBuffer.getLong();

        if (aIndexType != IndexMetadata.MEM && aIndexType != IndexMetadata.DISK)
            throw new IOException("Unknown index marker: " + aIndexType);

        // The database name is length-prefixed: an int byte count followed by that many UTF-8
        // bytes.
        int aSize = theBuffer.getInt();
        byte[] aNameBuffer = new byte[aSize];
        theBuffer.get(aNameBuffer);
        String aName = new String(aNameBuffer, Charsets.UTF_8);

        // search.enabled was indicated on flags
        long aFlags = theBuffer.getLong();

        Metadata aOptions = aIndexType == IndexMetadata.MEM ? Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory) : Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);
        aOptions.set(DatabaseOptions.NAME, aName);
        aOptions.set(IndexOptions.PERSIST, true);

        // Flags 6 contain the SEARCHABLE bit (value 2), so both search options are enabled; flags
        // 1 leaves them unset.
        if ((aFlags & IndexMetadata.SEARCHABLE) == IndexMetadata.SEARCHABLE) {
            aOptions.set(MetaProperty.config("search.enabled", false).build(), true);
            aOptions.set(MetaProperty.config("embeddings.search.enabled", false).build(), true);
        }

        byte[] aData = new byte[theBuffer.remaining()];
        theBuffer.get(aData);

        boolean sync = false;
        if (aData.length == 0 || aData[0] == 0) {
            sync = true;
        }

        if (aIndexType == IndexMetadata.MEM) {
            aOptions.set(IndexOptions.SYNC, sync);
        } else {
            MemoryByteReader aByteReader = new MemoryByteReader(aData);
            // The disk tail holds page size and file size as ints, then single bytes for
            // dictionary type, index order, file factory and stats type, in that order.
            int aPageSize = aByteReader.readInt();
            long aFileSize = aByteReader.readInt();
            byte aMapType = aByteReader.readByte();
            //skip the index order
            aByteReader.readByte();

            byte aFileFactory = aByteReader.readByte();
            byte aStatsType = aByteReader.readByte();

            aOptions.set(DiskOptions.PAGESIZE, aPageSize);
            aOptions.set(DiskOptions.FILESIZE, aFileSize);
            aOptions.set(DiskOptions.STATS_TYPE, aStatsType);
            aOptions.set(DiskOptions.FILE_FACTORY, aFileFactory);
            aOptions.set(DiskOptions.DICTIONARY_TYPE, aMapType);
        }
        return new IndexMetadata(V2, aIndexMetaVer, aOptions);
    }

    private static IndexMetadata readV3(ByteBuffer theBuffer) throws IOException {
        // we know we are at the index format
        long aIndexFormatVer = theBuffer.getLong();
        // The rest of the buffer is copied out so the byte reader sees only the option entries.
        MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(), theBuffer.position(), theBuffer.limit()));

        Metadata aOptions = Metadata.create();
        // Each entry is an option name followed by its value, repeated until the bytes run out.
        while (!ByteReaders.isConsumed(aReader)) {
            String aOptionName = aReader.readString();

            MetaProperty<Object> aOption = MetaProperties.get(aOptionName);

            if (aOption == null) {
                IndexMetadata.LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
                // Unknown names are kept as generic config options rather than dropped.
                aOption = MetaProperty.config(aOptionName, Object.class).build();
            }

            ByteIO<Object> aByteIO = aOption.getByteIO();

            if (aByteIO == null) {
                IndexMetadata.LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);

                aByteIO = ByteIO.getGeneric();
            }

            // Every reader, generic or specific, is wrapped with the two package prefixes before
            // any value is read.
            aByteIO = ByteIO.legacySerializable("com.clarkparsia", "com.selrobex", aByteIO);

            try {
                Object aVal = aByteIO.read(aReader);

                aOptions.set(aOption, aVal);
            } catch (IOException e) {
                // The rethrown exception names the option that failed, so a corrupt entry can be
                // located.
                throw new IOException(String.format("There was an error while reading the value for %s, message was: %s", aOptionName, e.getMessage()), e.getCause());
            }
        }

        return new IndexMetadata(V3, aIndexFormatVer, aOptions);
    }

    private static IndexMetadata readV4(ByteBuffer theBuffer) throws IOException {
        // we know we are at the index format
        long aIndexFormatVer = theBuffer.getLong();
        MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(), theBuffer.position(), theBuffer.limit()));

        // Layout 4 delegates all option parsing to MetadataIO, the same reader DefaultIndexBackup
        // uses for backup options.
        Metadata aOptions = MetadataIO.readBytes(aReader);

        return new IndexMetadata(V4, aIndexFormatVer, aOptions);
    }
}
