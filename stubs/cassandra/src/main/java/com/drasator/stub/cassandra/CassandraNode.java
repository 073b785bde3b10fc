/*
 * Starts a single Cassandra node as a child JVM and returns once its log shows the node listening
 * for CQL clients. start reads the node's classpath from a resource and writes a configuration
 * with two free loopback ports and directories under the given one. It then launches
 * CassandraDaemon with all output going to cassandra.log and polls that file every 250 ms for up
 * to 120 seconds, failing with the log's content if the process ends or time runs out. close stops
 * the process, forcibly after 30 seconds.
 */
package com.drasator.stub.cassandra;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real Apache Cassandra node (cassandra-all) run in a JVM of its own on the loopback address, with its data under a
 * directory: one node, its native transport (CQL) and storage ports chosen free, no authentication. The classpath of
 * the node is the one the build wrote into the resource cassandra.classpath.
 */
public final class CassandraNode implements AutoCloseable {

	private static final String[] JVM_OPTIONS = {
		"--add-exports", "java.base/jdk.internal.misc=ALL-UNNAMED", "--add-exports", "java.base/jdk.internal.ref=ALL-UNNAMED",
		"--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-exports", "java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED",
		"--add-exports", "java.rmi/sun.rmi.registry=ALL-UNNAMED", "--add-exports", "java.rmi/sun.rmi.server=ALL-UNNAMED",
		"--add-exports", "java.sql/java.sql=ALL-UNNAMED", "--add-opens", "java.base/java.lang.module=ALL-UNNAMED",
		"--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.ref=ALL-UNNAMED",
		"--add-opens", "java.base/jdk.internal.reflect=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.math=ALL-UNNAMED",
		"--add-opens", "java.base/jdk.internal.module=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.util.jar=ALL-UNNAMED",
		"--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
		"--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
		"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dio.netty.tryReflectionSetAccessible=true"
	};

	private final Process mProcess;

	private final int mPort;

	private CassandraNode(final Process theProcess, final int thePort) {
		mProcess = theProcess;
		mPort = thePort;
	}

	private static int freePort() throws IOException {
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return aSocket.getLocalPort();
		}
	}

	/**
	 * Starts a node with its data under the directory and waits until it listens for CQL clients.
	 */
	public static CassandraNode start(final Path theDir) throws IOException, InterruptedException {
		final String aClasspath;
		try (InputStream aIn = CassandraNode.class.getResourceAsStream("/cassandra.classpath")) {
			if (aIn == null) {
				throw new IOException("cassandra.classpath is missing: build stubs/cassandra");
			}
			aClasspath = new String(aIn.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		final Path aData = Files.createDirectories(theDir.toAbsolutePath());
		final int aPort = freePort();
		final int aStoragePort = freePort();
		final Path aConfig = aData.resolve("cassandra.yaml");
		Files.writeString(aConfig, String.join("\n",
			"cluster_name: drasator-test",
			"num_tokens: 1",
			"partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
			"data_file_directories: [" + aData.resolve("data") + "]",
			"commitlog_directory: " + aData.resolve("commitlog"),
			"saved_caches_directory: " + aData.resolve("caches"),
			"hints_directory: " + aData.resolve("hints"),
			"cdc_raw_directory: " + aData.resolve("cdc"),
			"commitlog_sync: periodic",
			"commitlog_sync_period: 10000ms",
			"seed_provider:",
			"  - class_name: org.apache.cassandra.locator.SimpleSeedProvider",
			"    parameters:",
			"      - seeds: \"127.0.0.1:" + aStoragePort + "\"",
			"listen_address: 127.0.0.1",
			"storage_port: " + aStoragePort,
			"rpc_address: 127.0.0.1",
			"native_transport_port: " + aPort,
			"start_native_transport: true",
			"endpoint_snitch: SimpleSnitch",
			"authenticator: AllowAllAuthenticator",
			"authorizer: AllowAllAuthorizer",
			""));
		final List<String> aCommand = new ArrayList<>();
		aCommand.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		aCommand.add("-Xmx768m");
		aCommand.addAll(List.of(JVM_OPTIONS));
		aCommand.add("-Dcassandra.config=" + aConfig.toUri());
		aCommand.add("-Dcassandra-foreground=true");
		aCommand.add("-Dcassandra.storagedir=" + aData);
		aCommand.add("-Dcassandra.skip_wait_for_gossip_to_settle=0");
		aCommand.add("-cp");
		aCommand.add(aClasspath);
		aCommand.add("org.apache.cassandra.service.CassandraDaemon");
		final Path aLog = aData.resolve("cassandra.log");
		final Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).redirectOutput(aLog.toFile()).start();
		final CassandraNode aNode = new CassandraNode(aProcess, aPort);
		final long aDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
		while (System.nanoTime() < aDeadline) {
			if (!aProcess.isAlive()) {
				throw new IOException("Cassandra ended with status " + aProcess.exitValue() + ": " + Files.readString(aLog));
			}
			if (Files.exists(aLog) && Files.readString(aLog).contains("Starting listening for CQL clients")) {
				return aNode;
			}
			Thread.sleep(250);
		}
		aNode.close();
		throw new IOException("Cassandra did not start in time: " + Files.readString(aLog));
	}

	/**
	 * @return the port of the native transport (CQL) on 127.0.0.1
	 */
	public int getPort() {
		return mPort;
	}

	@Override
	public void close() throws InterruptedException {
		mProcess.destroy();
		if (!mProcess.waitFor(30, TimeUnit.SECONDS)) {
			mProcess.destroyForcibly().waitFor();
		}
	}
}
