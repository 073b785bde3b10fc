package com.selrobex.drasator.cache.api;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * An interface which allows administration of a cache.
 *
 */

public interface CacheAdminConnection extends AdminConnection {


	/**
	 * Registers a cache target.
	 * @param theTarget the target to be registered
	 */
    void addTarget(CacheTarget theTarget);

	/**
	 * Registers a cache target, optionally replacing one already registered under the same name.
	 * @param theTarget the target to be registered
	 * @param overwrite if true, will replace an existing target by name
	 */
    void addTarget(CacheTarget theTarget, boolean overwrite);

	/**
	 * Removes a target.
	 * @param targetName the name of the target
	 */
    void removeTarget(String targetName);

    /**
     * Removes a registered target by name, like removeTarget, without being a plain removal; see
     * implementations for what happens to graphs using it.
     */
    void orphanTarget(String targetName);

	/**
	 * Obtains all of the targets registered with the cache server.
	 *
	 * @return a collection of all available targets
	 */
    Collection<? extends CacheTarget> getTargets();
	
	/**
	 * Caches a Graph, passing null for the two trailing optional arguments.
	 *
	 * @param cachedDatasetName the name of the cached dataset.
	 * @param targetName        the named cache target to use as the source of the named graph.
	 * @param graphName         the name of the graph to cache.
	 * @return an identifier of this operation.
	 */
	default String cacheGraph(IRI cachedDatasetName,
			 				  @Nullable String database, 
			 				  @Nullable String refreshScript,
			 				  String targetName,
			 				  IRI graphName,
			 				  boolean registerOnly){
		// Both trailing arguments are passed as null, so implementations of the full overload must
		// accept null remotePassword and refreshSchedule.
		return cacheGraph(cachedDatasetName, database, refreshScript, targetName, graphName, registerOnly, null, null);
	}	
	
	/**
	 * Caches a Graph.
	 *
	 * @param cachedDatasetName the name of the cached dataset.
	 * @param targetName        the named cache target to use as the source of the named graph.
	 * @param graphName         the name of the graph to cache.
	 * @return an identifier of this operation.
	 */
	String cacheGraph(IRI cachedDatasetName,
			 		  @Nullable String database, 
			 		  @Nullable String refreshScript,
			 		  String targetName,
			 		  IRI graphName,
			 		  boolean registerOnly,
			 		  @Nullable String remotePassword,
			 		  @Nullable String refreshSchedule);

	/**
	 * Drops the named cache
	 *
	 * @param theName the name of the cache.
	 */
	void dropCache(IRI theName);

	/**
	 * Obtains a list of all cached graphs stored in the cache server.
	 *
	 * @return a list of all cached graphs
	 */
    Collection<? extends CachedGraph> getCachedGraphs();

	/**
	 * Forces a resynchronization of the cache.
	 *
	 * @param theGraph the IRI of the cache to refresh
	 * @return an identifier of this operation
	 */
	String refreshCache(final IRI theGraph);

	/**
	 * Returns details about the caches' status
	 *
	 * @return the caches' status
	 */
	List<CachedDatasetStatus> cacheStatus(final Iterable<IRI> theCaches);
	
	/**
	 * Returns details about a cache's status
	 *
	 * @return the cache's status
	 */
	default CachedDatasetStatus cacheStatus(final IRI cachedDatasetName) {
		// With a single requested cache, the last element of the result is its only expected
		// entry. An empty result makes Iterables.getLast throw NoSuchElementException instead of
		// returning null.
		return Iterables.getLast(cacheStatus(Collections.singleton(cachedDatasetName)));
	}
}
