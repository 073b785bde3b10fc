/*
 * Names cluster settings and gives each a default. They cover timeouts for each transaction action
 * and lock type, ZooKeeper and Curator connection settings, join retries and strategy, standby and
 * replica modes, Kerberos identity and ACL inheritance. ConfiguredCuratorFactory reads the
 * connection, auth, retry, ensemble and ACL-path options from an Options object when it builds a
 * client. The class only holds constants.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.impl.TxAction;
import com.selrobex.drasator.pack.replication.util.LockType;

import java.util.concurrent.TimeUnit;

import org.apache.curator.utils.DefaultZookeeperFactory;
import org.apache.curator.utils.ZookeeperFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Configuration options for the cluster.
 */
public final class ClusterOptions {

	private ClusterOptions() {
		// Throws even if the constructor is reached through reflection, so no instance can exist.
		throw new AssertionError();
	}

	/**
	 * These named durations are reused as values in the two timeout maps below.
	 */
	public static final Duration TX_LONG_TIMEOUT = new Duration(1, TimeUnit.HOURS);

	public static final Duration TX_MID_TIMEOUT = new Duration(30, TimeUnit.MINUTES);

	public static final Duration TX_SHORT_TIMEOUT = new Duration(10, TimeUnit.MINUTES);

	public static final Duration TX_VERY_SHORT_TIMEOUT = new Duration(5, TimeUnit.MINUTES);

	/**
	 * Same length as TX_MID_TIMEOUT, but a separate Duration object.
	 */
	public static final Duration DEFAULT_TIMEOUT = new Duration(30, TimeUnit.MINUTES);

	public static final Option<Boolean> FALLBACK_TO_FULL_SYNC = Option.create("pack.fallback.fullsync", true);

	/**
	 * Defaults by action: BEGIN waits 10 minutes, PREPARE, COMMIT and REPLICATE wait 1 hour, and
	 * ROLLBACK waits 30 minutes. The builder throws at build time if a key is repeated.
	 */
	public static final Option<ImmutableMap<TxAction, Duration>> TX_TIMEOUTS = Option.create("tx_timeouts", ImmutableMap.<TxAction, Duration>builder().
                                                                                                             put(TxAction.BEGIN, TX_SHORT_TIMEOUT).
                                                                                                             put(TxAction.PREPARE, TX_LONG_TIMEOUT).
                                                                                                             put(TxAction.COMMIT, TX_LONG_TIMEOUT).
                                                                                                             put(TxAction.REPLICATE, TX_LONG_TIMEOUT).
                                                                                                             put(TxAction.ROLLBACK, TX_MID_TIMEOUT).build());

	/**
	 * Defaults by lock type: JOIN waits 5 minutes, WRITE 30 minutes and ADMIN 10 minutes.
	 */
	public static final Option<ImmutableMap<LockType, Duration>> LOCK_TIMEOUTS = Option.create("locks_timeouts", ImmutableMap.<LockType, Duration>builder().
                                                                                                             put(LockType.JOIN, TX_VERY_SHORT_TIMEOUT).
                                                                                                             put(LockType.WRITE, DEFAULT_TIMEOUT).
                                                                                                             put(LockType.ADMIN, TX_SHORT_TIMEOUT).build());

	public static final Option<Integer> PREPARE_TIMEOUT_COEFFICIENT = Option.create("pack.coefficient.timeouts.tx.prepare", 3);

	/**
	 * The default is read once from the system property curator-default-session-timeout when the
	 * class initializes. Integer.getInteger falls back to 60_000 when the property is absent or
	 * not an integer. The factory narrows getMillis() to int and logs a warning if the server
	 * grants a different value.
	 */
	public static final Option<Duration> SESSION_TIMEOUT = Option.create("pack.session.timeout", new Duration(Integer.getInteger("curator-default-session-timeout", 60_000)));
	/**
	 * The factory passes these two values to RetryNTimes. With the defaults, Curator retries 3
	 * times, 5 seconds apart.
	 */
	public static final Option<Integer> CURATOR_RETRY_COUNT = Option.create("pack.curator.retry.count", 3);
	public static final Option<Duration> CURATOR_RETRY_DELAY = Option.create("pack.curator.retry.delay", new Duration(5, TimeUnit.SECONDS));
	/**
	 * The default is one factory instance, created at class initialization and shared by every
	 * Options object that does not replace it.
	 */
	public static final Option<ZookeeperFactory> ZOOKEEPER_FACTORY = Option.create("pack.curator.zookeeperFactory", new DefaultZookeeperFactory());

	/**
	 * By default, up to 20 join retries, 5 seconds apart.
	 */
	public static final Option<Integer> NODE_JOIN_RETRY_COUNT = Option.create("pack.node.join.retry.count", 20);
	public static final Option<Duration> NODE_JOIN_RETRY_DELAY = Option.create("pack.node.join.retry.delay", new Duration(5, TimeUnit.SECONDS));

	/**
	 * Built the same way as SESSION_TIMEOUT, from the property curator-default-connection-timeout
	 * with a fallback of 15_000.
	 */
	public static final Option<Duration> CONNECTION_TIMEOUT = Option.create("pack.connection.timeout", new Duration(Integer.getInteger("curator-default-connection-timeout", 15_000)));
	/**
	 * The factory sends this username:password string as digest authorization and rejects a null
	 * or empty value.
	 */
	public static final Option<String> ZOOKEEPER_AUTH_STRING = Option.create("pack.zookeeper.auth", "admin:admin");

	/**
	 * Has no default. The factory throws DrasatorException when this is null or empty.
	 */
	public static final Option<String> ZOOKEEPER_CONN_STRING = Option.create("pack.zookeeper.address");

	public static final Option<Integer> RETRY_COUNT = Option.create("pack.retry.count", 3);
	public static final Option<Duration> RETRY_DELAY = Option.create("pack.retry.delay", new Duration(10, TimeUnit.SECONDS));

	public static final Option<Integer> JOIN_RETRY_COUNT = Option.create("pack.join.retry.count", 3);
	public static final Option<Integer> JOIN_LOCK_THRESHOLD_START = Option.create("pack.join.lock.threshold.start", 1);
	public static final Option<Integer> JOIN_LOCK_THRESHOLD_END = Option.create("pack.join.lock.threshold.end", 10);
	/**
	 * The join strategy is chosen by name, as a string.
	 */
	public static final Option<String> JOIN_STRATEGY_NAME = Option.create("pack.join.strategy", "UNDER_LOCK_AFTER_N");

	public static final Option<Boolean> STANDBY = Option.create("pack.standby", false);
	public static final Option<Duration> STANDBY_NODE_SYNC_INTERVAL = Option.create("pack.standby.node.sync.interval", new Duration(5, TimeUnit.MINUTES));

	public static final Option<Boolean> READ_REPLICA = Option.create("pack.readReplica", false);

	public static final Option<Boolean> GEO_REPLICA = Option.create("pack.geoReplica", false);
	/**
	 * Address in host:port form.
	 */
	public static final Option<String> GEO_REPLICA_CLUSTER_ADDRESS = Option.create("pack.geoReplica.address", "localhost:5820");
	public static final Option<String> GEO_REPLICA_CLUSTER_USER = Option.create("pack.geoReplica.connection.user", "zkadmin");
	public static final Option<String> GEO_REPLICA_CLUSTER_PASSWORD = Option.create("pack.geoReplica.connection.password", "password");

	/**
	 * The sync strategy is chosen by name, as a string.
	 */
	public static final Option<String> SYNC_STRATEGY_NAME = Option.create("pack.sync.strategy", "ROUND_ROBIN");

	public static final Option<Boolean> SHUTDOWN_ON_EVICTION = Option.create("pack.rejoin.shutdown", true);

	public static final Option<String> BACKUP_REPLICATION_SCHEME = Option.create("pack.backups.replicated.scheme", "file");

	public static final Option<String> KRB5_CLUSTER_PEER_PRINCIPAL = Option.create("pack.krb5.principal", null); // Kerberos principal of the cluster peers.

	public static final Option<String> PEER_KEYTAB = Option.create("pack.krb5.keytab", null); // pass the keytab file path.

	/**
	 * The factory passes this flag straight to the Curator builder's ensembleTracker setting.
	 */
	public static final Option<Boolean> CURATOR_ENSEMBLE_TRACKER = Option.create("pack.zookeeper.ensembleTracker", true);
	public static final Option<Boolean> ZK_CLUSTER_CACHED_MEMBERS = Option.create("pack.zookeeper.cachedMembers", false);
	public static final Option<Boolean> ZK_CLUSTER_INACTIVE_ON_SUSPEND = Option.create("pack.zookeeper.inactiveOnSuspend", true);

	// Lock Vetoing/Transaction Interrupt/Cancel procedure to propagate to cluster nodes
	public static final Option<Boolean> PROCESS_CANCEL_ENABLED = Option.create("pack.process.cancel.enabled", true);

	/**
	 * Specify a path in Zookeeper (or the root) to retrieve ACLs from that should get inherited by drasator's Znodes.
	 * '/path/to/some/node' will refer to a ZK node called 'node' in ZK's namespace.
	 * drasator znode is '/drasator'.
	 * The ACLs read from this path are assigned to the '/drasator' path in ZK.
	 * They are recursively assigned to all children of '/drasator', so both '/drasator' and all the child
	 * paths are updated with same set of ACLs.
	 */
	public static final Option<String> ZK_INHERIT_ACL_PATH = Option.create("pack.zookeeper.znodePathInheritedACLs", null);

	/**
	 * Defaults to 10 minutes.
	 */
	public static final Option<Duration> CACHE_TARGET_REPLICATION_TIMEOUT = Option.create("pack.cacheTarget.replication.timeout", new Duration(10, TimeUnit.MINUTES));

	/**
	 * @return The default options
	 */
	public static Options defaults() {
		// The factory's OptionFunction overload starts from this object and copies in only five
		// values: session and connection timeout, auth string, retry count and retry delay.
		return Options.create();
	}
}
