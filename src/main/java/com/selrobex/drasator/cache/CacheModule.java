/*
 * Registers the cache and cache-target resource types for permissions and binds a single
 * CacheManager. It also adds CachedGraphRewriter.Factory to the set of connectable factories, so
 * every database gets the rewriting connectable.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.security.SecurityResourceTypes;

import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Wires the cache manager, the rewriting of queries hinted to a cached graph, and the permission types of caches and
 * cache targets.
 */
public final class CacheModule extends AbstractDrasatorModule {

	@Override
	protected void configure() {
		SecurityResourceTypes.register(CacheManager.CACHE);
		SecurityResourceTypes.register(CacheManager.CACHE_TARGET);
		bind(CacheManager.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(CachedGraphRewriter.Factory.class).in(Singleton.class);
	}
}
