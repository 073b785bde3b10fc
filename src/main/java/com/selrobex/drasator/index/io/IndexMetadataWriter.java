/*
 * Writes an index's metadata each time it changes, using one writer for the whole life of the
 * index. The writer is closeable.
 */
package com.selrobex.drasator.index.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the metadata of an index to its metadata file; the same writer is used each time the metadata changes.
 */
public interface IndexMetadataWriter extends Closeable {

	void write(IndexMetadata theMetadata) throws IOException;
}
