package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

import org.apache.curator.framework.CuratorFramework;

/**
 * Creates the ZooKeeper clients of the cluster.
 */
public interface CuratorFactory {

	/**
	 * Create a client, not started yet.
	 *
	 * @param theZKConnString     the connection string of the ZooKeeper ensemble
	 * @param theZKClusterOptions the options of the cluster
	 * @return the client
	 */
	CuratorFramework newCurator(String theZKConnString, Options theZKClusterOptions) throws DrasatorException;

	/**
	 * Create a client from the configuration of the server, not started yet.
	 *
	 * @param theConfig the configuration
	 * @return the client
	 */
	CuratorFramework newCurator(OptionFunction theConfig) throws DrasatorException;
}
