/*
 * Serializes metadata into a fresh in-memory buffer on each write and passes it to the subclass's
 * flush, which decides where the bytes go. write is synchronized, so two writes on the same writer
 * run one after the other, flush included.
 */
package com.selrobex.drasator.index.io;

import java.io.IOException;

import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.metadata.MetadataIO;

/**
 * Serializes the metadata in the current format (read by {@link DefaultIndexMetadataReader}): the metadata format
 * version and the index format version as big-endian numbers, then the options. Subclasses write the bytes out.
 */
public abstract class AbstractIndexMetadataWriter implements IndexMetadataWriter {

	protected AbstractIndexMetadataWriter() {
	}

	@Override
	public synchronized void write(final IndexMetadata theMetadata) throws IOException {
		// A new buffer per call, so flush sees only this metadata, starting from position 0.
		final MemoryByteWriter aWriter = new MemoryByteWriter(1024);

		aWriter.writeInt(IndexMetadata.METADATA_VERSION);
		aWriter.writeLong(theMetadata.getIndexFormatVersion());
		MetadataIO.writeBytes(theMetadata.getOptions(), aWriter);

		// Called while the lock is still held, so a slow flush delays other writers.
		flush(aWriter);
	}

	/**
	 * Write out the bytes of the writer, up to its position
	 */
	protected abstract void flush(MemoryByteWriter theWriter) throws IOException;
}
