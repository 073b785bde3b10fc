package com.selrobex.drasator.index.io;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An informative object containing the parameters used to create an index. An index can contain one or
 * more metadata sets, at the minimum one for the active, current index, and then any old metadata that can be
 * used to infer the formats contained within the index.
 */
public final class IndexMetadata {

    /**
     * Logger, for all the code that is out there in the wilds
     */
    static final Logger LOGGER = LoggerFactory.getLogger(IndexMetadata.class);

    /**
     * Marker for memory-based indexes.
     */
    @Deprecated
    static final byte MEM = 0x00;

    /**
     * Marker for disk-based indexes.
     */
    @Deprecated
    static final byte DISK = 0x02;

    /**
     * The version of the metadata format used in this file
     */
    public static final int METADATA_VERSION = 4;

    /**
     * The version of the index format used
     */
    public static final int INDEX_FROMAT_VERSION = 4;

    /**
     * Marker for searchable-based indexes.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static final long SEARCHABLE = 0x01 << 1;

    private Metadata mOptions = Metadata.create();

    private final long mMetadataVersion;
    private final long mIndexFormatVersion;

    /**
     * Constructs the most recent version of metadata format
     */
    public IndexMetadata() {
        mMetadataVersion = IndexMetadata.METADATA_VERSION;
        // New metadata gets format version 1, not INDEX_FROMAT_VERSION.
        mIndexFormatVersion = 1;
    }

    /**
     * Constructs an {@link IndexMetadata} object for the given format and options
     */
    public IndexMetadata(long theIdxFormatVer, Metadata theOptions) {
        // This always stamps the current metadata format version. The readers use the
        // package-private constructor to keep the version found in the file.
        this(METADATA_VERSION, theIdxFormatVer, theOptions);
    }

    IndexMetadata(long theVersion, long theIdxFormatVer, Metadata theOptions) {
        mMetadataVersion = theVersion;
        mIndexFormatVersion = theIdxFormatVer;
        mOptions = theOptions;
       }

    /**
     * Returns all of the index options
     *
     * @return the index options
     */
    public Metadata getOptions() {
        return mOptions;
    }

    public boolean isMemory() {
        return IndexOptions.isMemory(mOptions);
    }

    public boolean isDisk() {
        return IndexOptions.isDisk(mOptions);
    }

    public long getMetadataVersion() {
        return mMetadataVersion;
    }

    public long getIndexFormatVersion() {
        return mIndexFormatVersion;
    }

    @Override
    public String toString() {
        StringWriter aWriter = new StringWriter();

        // Builds a two-column text table, 20 and 25 characters wide, with no header row. The two
        // version rows come before the options.
        DataExporter aExporter = new TextTableExporter(aWriter);
        Column p = new StringColumn("Property");
        p.setWidth(20);
        Column v = new StringColumn("Value");
        v.setWidth(25);
        aExporter.addColumns(p, v);
        aExporter.getOptions().setPrintHeaders(false);

        aExporter.startExporting();

        aExporter.addRow("Version", getMetadataVersion());
        aExporter.addRow("Format Version", getIndexFormatVersion());

        for (MetaProperty aOpt : getOptions()) {
           aExporter.addRow(aOpt.toString(), getOptions().get(aOpt));
        }
        aExporter.finishExporting();

        return aWriter.toString();
    }

    /**
     * Read the metadata stored at the given file.
     * @param theFile the file where the metadata is stored
     * @return the metadata
     * @throws IOException if anything goes wrong while reading metadata
     */
    public static IndexMetadata read(Path theFile) throws IOException {
        // delegate to the most recent metadata reader implementation
        return new DefaultIndexMetadataReader().read(theFile);
    }

    /**
     * Write the metadata to the given sink.
     * @param theSink the destination to write
     * @param theMetadata the metadata to write
     * @throws IOException if anything goes wrong while writing metadata
     */
    public static void write(Path theSink, IndexMetadata theMetadata) throws IOException {
        // The writer is closed even when writing fails.
        try (IndexMetadataWriter aWriter = getWriter(theSink)) {
            aWriter.write(theMetadata);
        }
    }

    /**
     * Obtain the writer instance for the given destination
     * @param theSink destination to write
     * @return the writer instance
     */
    public static IndexMetadataWriter getWriter(Path theSink) {
        return FOSIndexMetadataWriter.create(theSink);
    }

    /**
     * Fills in INLINING_VERSION only when it is absent: 1 if INLINE_BOOLEANS is present and true,
     * otherwise 0. An existing value is never changed.
     */
    public static void adjustDefaultInliningVersion(Metadata theOptions) {
        if(!theOptions.contains(IndexOptions.INLINING_VERSION)) {
            if (theOptions.contains(IndexOptions.INLINE_BOOLEANS)) {
                boolean aInlineBooleans = theOptions.get(IndexOptions.INLINE_BOOLEANS);
                theOptions.set(IndexOptions.INLINING_VERSION, aInlineBooleans ? 1 : 0);
            } else {
                theOptions.set(IndexOptions.INLINING_VERSION, 0);
            }
        }
    }
}
