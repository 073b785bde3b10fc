package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.Option;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.impl.oracle.FileBlockTimestampGenerator;
import com.selrobex.mvcc.impl.oracle.SimpleOracle;
import com.selrobex.drasator.DrasatorConfiguration;

import java.io.File;
import java.io.IOException;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Provides;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * <p>A guice module which defines various oracles for the mvcc-based indexes of drasator.</p>
 *
 */
public class MvccModule extends AbstractModule {
	/** {@inheritDoc} */
	@Override
	protected void configure() {
		// One oracle is shared by every index connection in the injector.
		bind(TransactionOracle.class).to(SimpleOracle.class).in(Singleton.class);
	}

	@Provides @Singleton
	public TimestampGenerator getTimestampGenerator(@Named("drasator.home") File theSystemDir,
	                                                DrasatorConfiguration config) throws IOException {
		// Timestamp block state lives in txn_blocks under drasator.home. The block size defaults to
		// 1024 unless mvcc.timestamp.block.size sets it.
		final File blockLoc = new File(theSystemDir, "txn_blocks");
		final long blockSize = config.get(Option.create("mvcc.timestamp.block.size", 1024L));
		return new FileBlockTimestampGenerator(blockLoc, blockSize);
	}
}
