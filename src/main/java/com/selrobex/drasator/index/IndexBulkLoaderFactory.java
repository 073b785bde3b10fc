/*
 * Creates bulk loaders for new on-disk indexes, either inside a transaction the caller supplies or
 * in one the loader manages itself.
 */
package com.selrobex.drasator.index;

import java.io.File;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.mvcc.api.Txn;

/**
 * Creates {@link IndexBulkLoader}s for new indexes on disk (the Guice assisted factory of the loaders).
 */
public interface IndexBulkLoaderFactory {

	/**
	 * @param theHome    the directory of the index
	 * @param theOptions the options of the index
	 * @param theTxn     the transaction creating the index, or {@code null} to create it in the loader's own
	 * @param theAlive   the liveness of the load
	 */
	@Disk
	IndexBulkLoader create(File theHome, Metadata theOptions, @Nullable Txn theTxn, Liveness theAlive) throws IndexException;

	/**
	 * A loader creating the index in its own transaction
	 */
	@Disk
	default IndexBulkLoader createDiskIndexBulkLoader(final File theHome, final Metadata theOptions, final Liveness theAlive) throws IndexException {
		// Passes a null transaction, which the create contract takes to mean the loader opens its
		// own; the home directory, options and liveness go through unchanged.
		return create(theHome, theOptions, null, theAlive);
	}
}
