/*
 * Guice wiring for the index layer: it shares one index I/O service and one dictionary cache set
 * per injector, registers the index option metadata, and installs the MVCC and RocksDB modules.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.index.disk.rocks.RocksIndexModule;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.mvcc.MvccModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.assistedinject.FactoryModuleBuilder;

public final class IndexModule extends AbstractModule {
	@Override
	protected void configure() {
		// Singleton scope makes every injection point in an injector receive the same instance.
		bind(IndexIO.class).in(Singleton.class);

		bind(DictionaryCaches.class).in(Singleton.class);

		MetaProperties.register(IndexOptions.class);

		install(new MvccModule());
		install(new RocksIndexModule());
		// Factory methods returning an IndexBulkLoader marked with Disk get the loader class that
		// the RocksDB module supplies.
		install(new FactoryModuleBuilder()
			.implement(IndexBulkLoader.class, Disk.class, RocksIndexModule.getLoaderClass())
			.build(IndexBulkLoaderFactory.class));
	}
}
