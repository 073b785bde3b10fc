package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.utils.ZookeeperFactory;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.io.Closeables;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Builds started, connected Curator clients from cluster options. When configured, it first copies
 * ACLs from a chosen znode onto /drasator.
 */
public class ConfiguredCuratorFactory implements CuratorFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(CuratorFactory.class);

	@Override
	public CuratorFramework newCurator(String theZKConnString, Options theZKClusterOptions) throws DrasatorException {
		LOGGER.debug("Initializing ZooKeeper instance");

		// The address is checked before any connection is attempted; null and empty both fail.
		if (Strings.isNullOrEmpty(theZKConnString)) {
			throw new DrasatorException("Can't initialize Drasator Cluster: `pack.zookeeper.address` setting is required in drasator.properties file.");
		}
		String aZKAuthString = theZKClusterOptions.get(ClusterOptions.ZOOKEEPER_AUTH_STRING);

		// The auth string is required because every client authenticates with it as digest
		// credentials.
		if (Strings.isNullOrEmpty(aZKAuthString)) {
			throw new DrasatorException("Can't initialize Drasator Cluster: `pack.zookeeper.auth` setting username:password is required in " +
			                           "drasator.properties file.");
		}

		List<ACL> acls = new ArrayList<>();

		String znodePath = theZKClusterOptions.get(ClusterOptions.ZK_INHERIT_ACL_PATH);
		// The path must start with '/' and must not end with '/' unless it is the root. For
		// example, "/" and "/a/b" are accepted, while "a/b" and "/a/b/" are rejected. A rejected
		// path only logs a warning; startup continues without inherited ACLs.
		if (znodePath != null) {
			if (!znodePath.startsWith("/")) {
				LOGGER.warn("Option {} must start with / ACLs from znode {} will not be applied to Drasator znodes.",
				            ClusterOptions.ZK_INHERIT_ACL_PATH.getName(),
				            znodePath);
			}
			else if (znodePath.length() > 1 && znodePath.endsWith("/")) {
				LOGGER.warn("Option {} cannot end with a / (except when root is specified) ACLs from znode {} will not be applied to Drasator " +
				            "znodes.",
				            ClusterOptions.ZK_INHERIT_ACL_PATH.getName(),
				            znodePath);
			}
			else {
				LOGGER.info("Using ZK path for inherited ACLs: {}", znodePath);
				// A temporary client with no ACLs reads the source ACLs and rewrites /drasator, and
				// it is closed before the returned client is built. If reading fails, getZnodeACLs
				// returns an empty list, so only the default ACL is applied.
				CuratorFramework origCurator = getInitializedCurator(theZKConnString, theZKClusterOptions, aZKAuthString, Collections.<ACL>emptyList());
				acls.addAll(ZKUtils.getZnodeACLs(origCurator, znodePath));
				// The default ACL is appended after the inherited ones, so Drasator's own entry is
				// always part of the set.
				acls.add(ZkACLProvider.defaultACL);
				ZKUtils.setACLsForZnodeAndChildren(origCurator, "/drasator", acls);
				origCurator.close();
			}
		}
		else {
			LOGGER.debug("Option to inherit ACLs from a specific znode is not specified, skipping");
		}

		// The returned client's ACL provider gets acls, which is empty when no inherit path is
		// configured.
		return getInitializedCurator(theZKConnString, theZKClusterOptions, aZKAuthString, acls);
	}

	private CuratorFramework getInitializedCurator(String theZKConnString, Options theZKClusterOptions, String theZKAuthString, List<ACL> theACLs) throws DrasatorException {
		CuratorFramework aFramework = null;
		try {

			// Ints.checkedCast throws if a value exceeds int range. For example, a timeout above
			// 2^31-1 ms (about 24.8 days) fails here, and the catch below wraps it in a
			// DrasatorException.
			int aConnTimeout = Ints.checkedCast(theZKClusterOptions.get(ClusterOptions.CONNECTION_TIMEOUT).getMillis());
			int aSessionTimeout = Ints.checkedCast(theZKClusterOptions.get(ClusterOptions.SESSION_TIMEOUT).getMillis());
			int aCuratorRetryCount = Ints.checkedCast(theZKClusterOptions.get(ClusterOptions.CURATOR_RETRY_COUNT));
			int aCuratorRetryDelayMs = Ints.checkedCast(theZKClusterOptions.get(ClusterOptions.CURATOR_RETRY_DELAY).getMillis());
			boolean aEnsembleTracker = theZKClusterOptions.get(ClusterOptions.CURATOR_ENSEMBLE_TRACKER);
			ZookeeperFactory zkFactory = theZKClusterOptions.get(ClusterOptions.ZOOKEEPER_FACTORY);

			final CuratorFrameworkFactory.Builder aClientBuilder = CuratorFrameworkFactory.builder()
			                                                                   .connectString(theZKConnString)
			                                                                   .defaultData(null) // Disabling default data
			                                                                   .connectionTimeoutMs(aConnTimeout)
			                                                                   .sessionTimeoutMs(aSessionTimeout)
			                                                                   .retryPolicy(new RetryNTimes(aCuratorRetryCount,
			                                                                                                aCuratorRetryDelayMs))
			                                                                   .aclProvider(new ZkACLProvider(theACLs))
			                                                                   .zookeeperFactory(zkFactory)
			                                                                   .ensembleTracker(aEnsembleTracker)
			                                                                   .authorization("digest", theZKAuthString.getBytes());

			// Subclasses hook in here, after all the shared builder settings have been applied.
			aFramework = build(aClientBuilder, theZKClusterOptions);

			aFramework.start();

			// This waits at most the connection timeout; it does not throw when the wait runs out.
			boolean aConnected = aFramework.getZookeeperClient().blockUntilConnectedOrTimedOut();

			//Quick last second check since we technically blocked for N seconds
			if (!aConnected || aFramework.getState() != CuratorFrameworkState.STARTED) {
				throw new DrasatorException("Couldn't connect to ZooKeeper: ZK startup timed out");
			}
			//The ZooKeeper server may override the requested session timeout. That can only be adjusted on the server,
			// so only warn about it here.
			int actualSessionTimeout = aFramework.getZookeeperClient().getZooKeeper().getSessionTimeout();
			if (actualSessionTimeout != aSessionTimeout) {
				LOGGER.warn("Session timeout for ZooKeeper client has been overriden by the ZooKeeper Server. Expected: {}, actual {}. Increase the tick time on the ZooKeeper server if this is not acceptable", aSessionTimeout, actualSessionTimeout);
			}

			return aFramework;

		}
		catch (Throwable t) {
			LOGGER.error("Unable to initialize ZooKeeper", t);
			// The partly started client is closed so it does not linger. With swallowIOException
			// set to true, Closeables logs any IOException instead of throwing it.
			if (aFramework != null) {
				try {
					Closeables.close(aFramework, true);
				}
				catch (IOException theE) {
					throw new AssertionError(theE);
				}
			}

			// A DrasatorException, such as the startup timeout above, is rethrown unchanged. Every
			// other Throwable, Errors included, is wrapped.
			Throwables.throwIfInstanceOf(t, DrasatorException.class);

			throw new DrasatorException(t);
		}
	}

	@Override
	public CuratorFramework newCurator(OptionFunction config) throws DrasatorException {
		// Only these five settings are taken from config; all others keep their defaults. As a
		// result, ZOOKEEPER_FACTORY, the ensemble tracker and the ACL inherit path from config are
		// ignored on this route.
		Options aClusterOptions = ClusterOptions.defaults();
		aClusterOptions.set(ClusterOptions.SESSION_TIMEOUT, config.get(ClusterOptions.SESSION_TIMEOUT));
		aClusterOptions.set(ClusterOptions.CONNECTION_TIMEOUT,config.get(ClusterOptions.CONNECTION_TIMEOUT));
		aClusterOptions.set(ClusterOptions.ZOOKEEPER_AUTH_STRING, config.get(ClusterOptions.ZOOKEEPER_AUTH_STRING));
		aClusterOptions.set(ClusterOptions.CURATOR_RETRY_COUNT, config.get(ClusterOptions.CURATOR_RETRY_COUNT));
		aClusterOptions.set(ClusterOptions.CURATOR_RETRY_DELAY, config.get(ClusterOptions.CURATOR_RETRY_DELAY));

		return newCurator(config.get(ClusterOptions.ZOOKEEPER_CONN_STRING), aClusterOptions);
	}

	/**
	 * Builds the curator from the preconfigured builder; subclasses may apply further settings.
	 * @param presetBuilder the preconfigured builder
	 * @param extraOptions the cluster options
	 * @return The built curator instance.
	 */
	protected CuratorFramework build(CuratorFrameworkFactory.Builder presetBuilder, Options extraOptions) {
		return presetBuilder.build();
	}

}
