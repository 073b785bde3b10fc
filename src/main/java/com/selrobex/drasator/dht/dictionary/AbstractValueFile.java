/*
 * Keeps the open channel to a dictionary value file, plus the ValueIO that encodes and decodes
 * values, for the concrete value file classes built on it. The constructor opens the file
 * according to the dictionary mode and builds the ValueIO from the database metadata, with one
 * flag taken from a system property. Subclasses use the protected channel, ValueIO and size
 * counter directly, and close releases the channel.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.io.LanguageHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the channel, the size counter and the ValueIO are set up here, so reading and writing
 * values is left to subclasses.
 */
public abstract class AbstractValueFile implements ValueFile {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractValueFile.class);

    /**
     * Property to configure whether literal types should be compressed.
     */
    public static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);

    /**
     * Not final, because close sets it to null once the channel is closed.
     */
    protected FileChannel channel;
    protected final MappingDictionary mDictionary;
    /**
     * LongAdder keeps concurrent updates cheap, and estimatedSize reads its current sum.
     */
    protected final LongAdder size = new LongAdder();

    protected ValueIO mValueIO;

    public AbstractValueFile(MappingDictionary theDictionary, Path theFile, final Metadata theOptions) throws IOException {
        mDictionary = theDictionary;
        DictionaryMode mode = theOptions.get(DictionaryMode.DICT_MODE);

        // Read-only mode opens without WRITE or CREATE, so the file must already exist; every
        // other mode creates the file if it is missing.
        if (mode == DictionaryMode.READ_ONLY) {
            this.channel = FileChannel.open(theFile, StandardOpenOption.READ);
        }
        else {
            this.channel = FileChannel.open(theFile, StandardOpenOption.READ,  StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        }

        final boolean compressURIs = theOptions.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
        // Unlike the other settings, this comes from the JVM-wide system property read once when
        // the class loads, not from the per-database metadata.
        final boolean compressLiteralTypes = COMPRESS_LITERAL_TYPES;
        final int compressLiteralThreshold = theOptions.get(DiskOptions.DICT_COMPRESS_LITERAL);
        final LanguageHandler languageHandler = theOptions.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler();
        final boolean edgeProps = theOptions.is(DatabaseOptions.EDGE_PROPERTIES);

        mValueIO = new ValueIO(compressURIs, compressLiteralTypes, compressLiteralThreshold, languageHandler, edgeProps);
    }

    @Override
    public ValueIO io() {
        return mValueIO;
    }

    @Override
    public long estimatedSize() {
        return size.longValue();
    }

    @Override
    public void close() throws IOException {
        channel.close();
        channel = null;
    }
}
