/*
 * Gives restore code the parts of an index separately: the quads as dictionary ids, the dictionary
 * values paired with their ids, and the options. It can also give the whole backup as one stream.
 * Both iterators are closeable.
 */
package com.selrobex.drasator.index.io;

import java.io.IOException;
import java.io.InputStream;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.drasator.stark.Value;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;

/**
 * The contents of an index to restore (or migrate) from: its quads, the values of its dictionary with their ids, and
 * its options.
 */
public interface IndexBackup {

	/**
	 * @return a stream of the whole backup
	 */
	InputStream openInputStream() throws IOException;

	/**
	 * @return the quads of the index, as dictionary ids
	 */
	CloseableIterator<Quad> getQuads() throws IOException, IndexException;

	/**
	 * The number of quads in the backup.
	 */
	long getQuadCount();

	/**
	 * @return the values of the dictionary, each with its id
	 */
	CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException;

	/**
	 * The number of value and id pairs that getValues yields.
	 */
	long getValueCount();

	/**
	 * @return the options of the index
	 */
	Metadata getOptions();
}
