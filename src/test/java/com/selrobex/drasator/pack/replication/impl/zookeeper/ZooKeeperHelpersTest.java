/*
 * Each test runs a standalone ZooKeeper server in-process on a loopback port chosen by the system,
 * with its snapshot and log files in a temporary directory, and stops it afterwards. Clients come
 * from ConfiguredCuratorFactory with a short timeout and a single retry. The first test covers
 * ZKUtils: the connection string from properties, watching the children of a path, visiting them,
 * printing the tree, and the failures for bad settings or an unreachable address. The second test
 * checks that ACLs are inherited from the znode named by ZK_INHERIT_ACL_PATH.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterOptions;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZooKeeperHelpersTest {

	@TempDir
	Path mDir;

	private ZooKeeperServer mServer;

	private ServerCnxnFactory mFactory;

	private String mConnString;

	@BeforeEach
	public void startZooKeeper() throws Exception {
		// Snapshots and transaction logs share the temporary directory; the third argument is
		// ZooKeeper's tick time in milliseconds.
		mServer = new ZooKeeperServer(mDir.toFile(), mDir.toFile(), 500);
		// Port 0 lets the system pick a free port, and 10 is the maximum number of client
		// connections.
		mFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		mFactory.startup(mServer);
		// The connection string uses the port that was actually bound.
		mConnString = "127.0.0.1:" + mFactory.getLocalPort();
	}

	@AfterEach
	public void stopZooKeeper() {
		mFactory.shutdown();
		mServer.shutdown();
	}

	/**
	 * A 10 second connection timeout and a single Curator retry keep the failure cases short.
	 */
	private Options options() {
		return ClusterOptions.defaults()
		                     .set(ClusterOptions.CONNECTION_TIMEOUT, new Duration(10, TimeUnit.SECONDS))
		                     .set(ClusterOptions.CURATOR_RETRY_COUNT, 1);
	}

	@Test
	public void clusterMembersAreWatchedThroughZooKeeper() throws Exception {
		final CuratorFactory aFactory = new ConfiguredCuratorFactory();

		// the address as drasator.properties gives it
		final EnhancedProperties aProperties = new EnhancedProperties();
		aProperties.setProperty("pack.enabled", "true");
		aProperties.setProperty("pack.zookeeper.address", mConnString);
		// With pack enabled, the connection string is the value of pack.zookeeper.address as
		// given.
		assertEquals(mConnString, ZKUtils.getZkConnString(aProperties));

		try (CuratorFramework aCurator = aFactory.newCurator(ZKUtils.getZkConnString(aProperties), options())) {
			// The parent must exist before the watch is started, and before children are created
			// under it.
			aCurator.create().creatingParentsIfNeeded().forPath("/drasator/members");

			final BlockingQueue<String> aEvents = new LinkedBlockingQueue<>();
			final Map<String, String> aMembers = new ConcurrentHashMap<>();
			// The three callbacks handle a child being added, updated or removed. They run on a
			// client thread, hence the concurrent map and blocking queue. Each poll waits up to 10
			// seconds and returns null if no event came, which fails the assertion.
			try (Closeable aWatch = ZKUtils.watchPath(aCurator, "/drasator/members",
			                                          (p, d) -> { aMembers.put(p, new String(d, StandardCharsets.UTF_8)); aEvents.add("added " + p); },
			                                          (p, d) -> { aMembers.put(p, new String(d, StandardCharsets.UTF_8)); aEvents.add("updated " + p); },
			                                          p -> { aMembers.remove(p); aEvents.add("removed " + p); })) {
				aCurator.create().forPath("/drasator/members/node1", "host1:5820".getBytes(StandardCharsets.UTF_8));
				assertEquals("added /drasator/members/node1", aEvents.poll(10, TimeUnit.SECONDS));
				aCurator.setData().forPath("/drasator/members/node1", "host1:5821".getBytes(StandardCharsets.UTF_8));
				assertEquals("updated /drasator/members/node1", aEvents.poll(10, TimeUnit.SECONDS));
				// After the update, the map holds the new data, not the data given at creation.
				assertEquals("host1:5821", aMembers.get("/drasator/members/node1"));
				aCurator.delete().forPath("/drasator/members/node1");
				assertEquals("removed /drasator/members/node1", aEvents.poll(10, TimeUnit.SECONDS));
				assertTrue(aMembers.isEmpty());
			}

			// node2 is created after the watch was closed, so no callback sees it; visitKids lists
			// it directly.
			aCurator.create().forPath("/drasator/members/node2", "host2".getBytes(StandardCharsets.UTF_8));
			final Map<String, String> aKids = new ConcurrentHashMap<>();
			ZKUtils.visitKids(aCurator, "/drasator/members", (p, d) -> aKids.put(p, new String(d, StandardCharsets.UTF_8)));
			assertEquals(Map.of("/drasator/members/node2", "host2"), aKids);
			// In the printed tree, a child's name appears indented and its data appears on the
			// next line after " - ".
			assertTrue(ZKUtils.getTree(aCurator, "/drasator", "drasator", "").contains("    node2" + System.lineSeparator() + " - host2"));
		}

		// the address and the credentials are required
		assertThrows(DrasatorException.class, () -> aFactory.newCurator("", options()));
		// An empty auth string is refused in the same way, even though the address is valid.
		assertThrows(DrasatorException.class, () -> aFactory.newCurator(mConnString, options().set(ClusterOptions.ZOOKEEPER_AUTH_STRING, "")));

		// an address where no ZooKeeper answers: the start times out instead of returning an unconnected client
		final int aPort;
		// The socket is bound and then closed again to get a local port on which nothing is
		// listening; a one second timeout keeps this case short.
		try (ServerSocket aClosed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			aPort = aClosed.getLocalPort();
		}
		assertThrows(DrasatorException.class, () -> aFactory.newCurator("127.0.0.1:" + aPort, options().set(ClusterOptions.CONNECTION_TIMEOUT, new Duration(1, TimeUnit.SECONDS))));
	}

	@Test
	public void aclsAreInheritedFromTheConfiguredZnode() throws Exception {
		final CuratorFactory aFactory = new ConfiguredCuratorFactory();
		// One digest identity other than the client's with every permission, and read access for
		// anyone.
		final ACL aOther = new ACL(ZooDefs.Perms.ALL, new Id("digest", DigestAuthenticationProvider.generateDigest("other:otherpw")));
		final ACL aWorldRead = new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE);

		try (CuratorFramework aCurator = aFactory.newCurator(mConnString, options())) {
			aCurator.create().forPath("/secure");
			// Drasator's own identity administers it too, else ZooKeeper hides the digests of its ACLs
			aCurator.setACL().withACL(List.of(aOther, aWorldRead, ZkACLProvider.defaultACL)).forPath("/secure");
			// These nodes are created while no inheritance is configured, so they start with the
			// client's default ACL only.
			aCurator.create().creatingParentsIfNeeded().forPath("/drasator/members/node1");
		}

		// a path that is not absolute is ignored
		try (CuratorFramework aCurator = aFactory.newCurator(mConnString, options().set(ClusterOptions.ZK_INHERIT_ACL_PATH, "secure"))) {
			// With the relative path "secure", the node still has exactly its one ACL from
			// creation.
			assertEquals(1, ZKUtils.getZnodeACLs(aCurator, "/drasator/members/node1").size());
		}

		try (CuratorFramework aCurator = aFactory.newCurator(mConnString, options().set(ClusterOptions.ZK_INHERIT_ACL_PATH, "/secure"))) {
			// /drasator and everything under it get the ACLs of /secure and Drasator's own
			for (String aPath : List.of("/drasator", "/drasator/members", "/drasator/members/node1")) {
				// Nodes that existed before this client connected are given the inherited ACLs as
				// well.
				assertTrue(ZKUtils.getZnodeACLs(aCurator, aPath).containsAll(List.of(aOther, aWorldRead)), aPath);
			}
			// and so do the nodes the client creates
			aCurator.create().forPath("/drasator/members/node2");
			assertTrue(ZKUtils.getZnodeACLs(aCurator, "/drasator/members/node2").containsAll(List.of(aOther, aWorldRead)));
			// no ACLs of a node that does not exist
			assertTrue(ZKUtils.getZnodeACLs(aCurator, "/missing").isEmpty());
		}
	}
}
