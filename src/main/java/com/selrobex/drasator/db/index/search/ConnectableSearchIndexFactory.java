/*
 * A Guice-injected factory that creates a search index for a database only when the database
 * metadata has SearchOptions.SEARCHABLE set, and passes its single process manager to every index
 * it makes. restore first replaces the index directory with the backup's files and then creates
 * the index in the same way.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Makes the full-text index of a database whose {@link SearchOptions#SEARCHABLE search.enabled} option is set.
 */
public final class ConnectableSearchIndexFactory implements ConnectableFactory<ConnectableSearchIndex> {

	private final KernelProcessManager mProcessManager;

	@Inject
	public ConnectableSearchIndexFactory(final KernelProcessManager theProcessManager) {
		mProcessManager = theProcessManager;
	}

	@Override
	public Optional<ConnectableSearchIndex> create(final ConnectableMetadata theMetadata, final Index theIndex) {
		return theMetadata.get(SearchOptions.SEARCHABLE)
		       ? Optional.of(new ConnectableSearchIndex(theIndex, mProcessManager))
		       : Optional.empty();
	}

	/**
	 * The index files of the backup go in the database's directory; a backup without them leaves the index to be
	 * rebuilt from the restored database.
	 */
	@Override
	public Optional<ConnectableSearchIndex> restore(final ConnectableMetadata theMetadata, final Index theIndex,
	                                                final Backup theBackup, final PrintStream theValidation) throws Exception {
		// A database without the option gets no index, and the index files in its backup are not
		// restored.
		if (!theMetadata.get(SearchOptions.SEARCHABLE)) {
			return Optional.empty();
		}
		// Runs before create, so that initialize later finds either the restored files or an empty
		// directory, which makes it rebuild the index from the database.
		ConnectableSearchIndex.restore(theIndex, theBackup);
		return create(theMetadata, theIndex);
	}
}
