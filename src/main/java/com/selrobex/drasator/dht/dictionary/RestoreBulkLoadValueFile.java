/*
 * Writes restored dictionary values at ids the caller gives and tracks the largest id seen in an
 * atomic counter. On close, that counter becomes the next id of the dictionary's sequence, and
 * only then is the base file closed.
 */
package com.selrobex.drasator.dht.dictionary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import com.drasator.starrocks.NativeKVStore;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Bulk loader for a key-value store restoring a dictionary: each value is stored under the id it had in the backup,
 * so the ids in the restored indexes still resolve. When closed, the id sequence of the dictionary is set to continue
 * after the largest id restored, so values added later get new ids.
 */
public final class RestoreBulkLoadValueFile extends BaseLoadValueFile {

	/**
	 * The largest id written so far (or given as already used)
	 */
	private final AtomicLong mLastId;

	public RestoreBulkLoadValueFile(final MappingDictionary theDictionary, final NativeKVStore theValueStore, final Metadata theOptions,
	                                final Path theRootDir) throws IOException {
		// Starting from 0 means a restore that writes nothing leaves the sequence starting at 1.
		this(theDictionary, theValueStore, theOptions, theRootDir, 0L);
	}

	/**
	 * @param theLastRequestedId the largest id already used by the values restored before (by an earlier file)
	 */
	public RestoreBulkLoadValueFile(final MappingDictionary theDictionary, final NativeKVStore theValueStore, final Metadata theOptions,
	                                final Path theRootDir, final long theLastRequestedId) throws IOException {
		super(theDictionary, theValueStore, theOptions, theRootDir);
		mLastId = new AtomicLong(theLastRequestedId);
	}

	@Override
	public long write(final ByteOutput theBytes, final long theRequestedId) throws IOException {
		// Ids below 1 are refused before anything is written, so a value never lands at id 0 or at
		// a negative id.
		Preconditions.checkArgument(theRequestedId > 0, "The id of the restored value is required: %s", theRequestedId);
		writeNext(theBytes, theRequestedId);
		// Math::max keeps the counter from going down whatever order the writes come in: with 10
		// recorded, id 7 leaves it at 10 and id 12 raises it to 12.
		mLastId.accumulateAndGet(theRequestedId, Math::max);
		return theRequestedId;
	}

	@Override
	public void close() throws IOException {
		// The id sequence continues after the largest restored id. The base file is closed even if that fails.
		try {
			// With 12 as the largest id, the sequence continues at 13.
			createTimestampGenerator(true, mLastId.get() + 1);
		}
		finally {
			super.close();
		}
	}
}
