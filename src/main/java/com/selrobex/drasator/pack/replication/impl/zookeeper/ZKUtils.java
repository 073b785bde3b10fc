package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.util.EnhancedProperties;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;

/**
 * Helpers for working with ZooKeeper through Curator.
 */
public class ZKUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZKUtils.class);

	private static final String newLine = System.lineSeparator();

	/**
	 * Reads the ZooKeeper address from the {@code pack.zookeeper.*} properties.
	 *
	 * @param configuration props
	 * @return conn string
	 */
	public static String getZkConnString(EnhancedProperties configuration) {
		// Keys starting with "pack.zookeeper" are selected and the "pack.zookeeper." prefix is
		// stripped, so the value of "pack.zookeeper.address" is returned.
		return configuration.select(theStr -> theStr.startsWith("pack.zookeeper"))
		                    .transformKeys(theStr -> theStr.substring("pack.zookeeper.".length())).getProperty("address");
	}

	public static Closeable watchPath(CuratorFramework curator, String path, BiConsumer<String, byte[]> addedHandler, Consumer<String> removedHandler) throws Exception {
		// Without an update handler, a CHILD_UPDATED event throws IllegalArgumentException inside
		// the listener.
		return watchPath(curator, path, addedHandler, null, removedHandler);
	}

	public static Closeable watchPath(CuratorFramework curator, String path, BiConsumer<String, byte[]> addedHandler, BiConsumer<String, byte[]> updatedHandler, Consumer<String> removedHandler) throws Exception {

		// Passing true makes the cache keep node data, so events carry the child's bytes.
		final PathChildrenCache cache = new PathChildrenCache(curator, path, true);

		cache.getListenable().addListener((client, event) -> {

			// Event types other than these three, such as connection changes or INITIALIZED, are
			// ignored.
			switch (event.getType()) {

				case CHILD_ADDED:
					addedHandler.accept(event.getData().getPath(), event.getData().getData());
					break;
				case CHILD_REMOVED:
					removedHandler.accept(event.getData().getPath());
					break;
				case CHILD_UPDATED:
					if (updatedHandler == null) throw new IllegalArgumentException();
					updatedHandler.accept(event.getData().getPath(), event.getData().getData());
					break;
			}
		});

		// The caller owns the returned cache; closing it stops the watch.
		cache.start();

		return cache;
	}

	public static void visitKids(CuratorFramework curator, String path, BiConsumer<String, byte[]> addedOrUpdateHandler) throws Exception {
		List<String> children = curator.getChildren().forPath(path);
		for (String child : children) {
			// Only direct children are visited, and path must not end with '/'. For example, "/a"
			// with child "b" gives "/a/b".
			String zkNodePath = path + "/" + child;
			addedOrUpdateHandler.accept(zkNodePath, curator.getData().forPath(zkNodePath));
		}
	}

	/**
	 * Walks the tree depth-first, adding two spaces of indent per level. For example, a child of a
	 * node at indent "" is printed at "  ".
	 */
	public static String getTree(CuratorFramework framework, String path, String name, String indent) throws Exception {
		String zkTree = getNode(framework, path, name, indent);

		indent += "  ";

		final List<String> children = framework.getChildren().forPath(path);

		for (String child : children) {
			zkTree += getTree(framework, path + "/" + child, child, indent);
		}

		return zkTree;
	}

	private static String getNode(CuratorFramework framework, String path, String name, String indent) throws Exception {
		String zkNode = indent + name + newLine;

		Stat stat = new Stat();

		final byte[] data = framework.getData().storingStatIn(stat).forPath(path);

		// Null or empty data is left out of the output.
		if (data != null && data.length != 0) {
			zkNode += " - " + new String(data, Charsets.UTF_8) + newLine;
		}

		long owner = stat.getEphemeralOwner();

		// A nonzero ephemeral owner marks an ephemeral node, and the value is the owning session's
		// id.
		if (owner != 0) {
			zkNode += " (owner: " + owner + ")" + newLine;
		}

		return zkNode;
	}

	/**
	 * Recursively apply a set of ACLs to a ZK node and its children.
	 * @param framework The Curator client.
	 * @param znodePath The znode to set the ACLs on.
	 * @param acls The list of ACLs to apply.
	 */
	public static void setACLsForZnodeAndChildren(CuratorFramework framework, String znodePath, List<ACL> acls) {
		// Errors are logged, not thrown. Because each recursive call catches its own failure, the
		// parent still goes on to its remaining children.
		try {
			LOGGER.debug("Applying ACLs {} to znode {}", acls, znodePath);
			 // Set the ACLs on the znode path. currently assuming znode exists.
			framework.setACL().withACL(acls).forPath(znodePath);
			List<String> children = framework.getChildren().forPath(znodePath);
			// Recursively do this to children.
			for (String child :children) {
				String zchildPath = znodePath + "/" + child;
				setACLsForZnodeAndChildren(framework, zchildPath, acls);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to apply ACLs to znode {} and its children", znodePath, e);
		}
	}

	/**
	 * Get the ACLs defined on a particular znode
	 * @param framework The Curator client connection.
	 * @param znodePath The znode path.
	 * @return The list of ACLs.
	 */
	public static List<ACL> getZnodeACLs(CuratorFramework framework, String znodePath) {
		List<ACL> acls = new ArrayList<>();
		try {
			// On failure this returns an empty list, never null.
			acls.addAll(framework.getACL().forPath(znodePath));
		} catch (Exception e) {
			LOGGER.error("Failed to get ZooKeeper ACLs for znode: {}", znodePath, e);
		}
		LOGGER.debug("Obtained ACLs {} from ZK path {}", acls, znodePath);
		return acls;
	}

}
