/*
 * Declares the store of a dictionary's serialized values. write places bytes at a position it is
 * asked for, or picks one itself, and returns that position. read and contains look that position
 * up again, and the iterator pairs each value with its position. estimatedSize, length and
 * usedLength report the store's contents and space.
 */
package com.selrobex.drasator.dht.dictionary;

import java.io.Closeable;
import java.io.IOException;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.drasator.stark.Value;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * The values of a dictionary, serialized by its {@link #io() ValueIO}, each at an offset (or under an id) that the
 * dictionary's hash table maps the hash of the value to.
 */
public interface ValueFile extends Closeable {

	/**
	 * The size of the segments of the value files; a value never crosses a segment boundary
	 */
	ConfigProperty<Integer> SEGMENT_SIZE = MetaProperty.config("dictionary.value.segment.size", 1 << 24)
	                                                   .diskIndex()
	                                                   .temporary()
	                                                   .build();

	/**
	 * Returns the ValueIO of the file, the format that the bytes given to write and contains are
	 * in.
	 */
	ValueIO io();

	/**
	 * Write the serialized value
	 *
	 * @param theRequestedOffset where (or under which id) to write the value; files choosing it themselves take -3
	 * @return where the value was written
	 */
	long write(ByteOutput theBytes, long theRequestedOffset) throws IOException;

	/**
	 * @return the value at the offset
	 */
	Value read(long theOffset) throws IOException;

	/**
	 * @return whether the value at the offset is the given serialized value
	 */
	boolean contains(long theOffset, ByteOutput theBytes) throws IOException;

	/**
	 * @return the values with their offsets
	 */
	CloseableIterator<ObjectLongCursor<Value>> iterator();

	/**
	 * @return the number of values, maybe slightly out of date
	 */
	long estimatedSize();

	/**
	 * @return the size of the file in bytes
	 */
	long length();

	/**
	 * @return the number of bytes of the file holding values
	 */
	long usedLength();

	void persist() throws IOException;
}
