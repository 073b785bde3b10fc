/*
 * Runs two kernels, each with an HTTP server on a free loopback port. The source holds a
 * PostgreSQL virtual graph and a named graph, and the target receives cache copies. Before each
 * test a table named for this process is created with two rows, and after each test it is dropped.
 * Each test drives CacheAdminConnection from an admin client. It checks copies by querying the
 * target server directly, and checks how the source answers queries hinted with a cache name.
 * Teardown stops the servers before the kernels and skips anything that setup never created.
 */
package com.selrobex.drasator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.stark.IRI;
import com.drasator.stub.emrserverless.EmrServerlessStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.externalcompute.ExternalComputeTest;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cache targets and cached graphs administered through the HTTP admin client: the server of a kernel started behind
 * the licence check caches a virtual graph over the PostgreSQL server of this machine (.ci/run sets it up;
 * drasator.test.postgresql.url/user/password as in RdbmsVirtualGraphTest) and a named graph into a second server on
 * another loopback port.
 */
public class CacheTest {

	/**
	 * The process id in the name keeps runs that share one PostgreSQL server from using the same
	 * table.
	 */
	private static final String EMP = "cache_emp_" + ProcessHandle.current().pid();

	private static final String SMS2 = "PREFIX ex: <http://example.com/>\n"
	                                   + "MAPPING <urn:emp>\n"
	                                   + "FROM SQL { SELECT id, name FROM " + EMP + " }\n"
	                                   + "TO { ?emp ex:name ?name }\n"
	                                   + "WHERE { BIND(template(\"http://example.com/emp/{id}\") AS ?emp) }\n";

	/**
	 * Reads the virtual graph "emp" that sources() registers.
	 */
	private static final String NAMES = "select ?name { graph <virtual://emp> { ?e <http://example.com/name> ?name } }";

	/**
	 * Reads the named graph that sources() writes into database src.
	 */
	private static final String PEOPLE = "select ?name { graph <urn:people> { ?p <urn:name> ?name } }";

	private static final IRI EMP_CACHE = Values.iri("urn:cache:emp");

	private static final IRI PEOPLE_CACHE = Values.iri("urn:cache:people");

	@TempDir
	Path mDir;

	/**
	 * JDBC settings under jdbc.url, jdbc.username and jdbc.password; stop() skips the table drop
	 * while this is still null.
	 */
	private Properties mSource;

	private TestKernel mKernel;

	private Server mServer;

	private TestKernel mTargetKernel;

	private Server mTargetServer;

	/**
	 * Opens a new JDBC connection for each statement; JDBC connections auto-commit by default, so
	 * each change is visible to the source's virtual graph at once.
	 */
	private void sql(final String theStatement) throws SQLException {
		try (java.sql.Connection aConn = DriverManager.getConnection(mSource.getProperty("jdbc.url"), mSource.getProperty("jdbc.username"),
		                                                             mSource.getProperty("jdbc.password"));
		     Statement aStmt = aConn.createStatement()) {
			aStmt.execute(theStatement);
		}
	}

	@BeforeEach
	public void start() throws Exception {
		mSource = ExternalComputeTest.postgresql();
		try {
			// Also serves as a reachability check: if PostgreSQL cannot be reached, the assumption
			// makes JUnit skip the test instead of failing it.
			sql("DROP TABLE IF EXISTS " + EMP);
		}
		catch (SQLException e) {
			Assumptions.assumeTrue(false, "postgresql is not reachable: " + e.getMessage());
		}
		sql("CREATE TABLE " + EMP + " (id INTEGER PRIMARY KEY, name VARCHAR(50) NOT NULL)");
		sql("INSERT INTO " + EMP + " VALUES (1, 'Ann'), (2, 'Bob')");

		// Each kernel gets its own home under mDir, because a kernel locks its home.
		mTargetKernel = TestKernel.start(Files.createDirectories(mDir.resolve("target")).toFile());
		mTargetServer = mTargetKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// Kept separate so cachesOutliveARestart can restart the source on the same home while the
		// target keeps running.
		startSource();
	}

	private void startSource() throws Exception {
		mKernel = TestKernel.start(Files.createDirectories(mDir.resolve("source")).toFile());
		mServer = mKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	private void stopSource() {
		// The server is stopped before its kernel shuts down.
		mServer.stop();
		mKernel.close();
	}

	@AfterEach
	public void stop() throws SQLException {
		// The null checks cover a setup that failed partway through; every server is stopped
		// before any kernel is closed.
		for (Server aServer : new Server[] { mServer, mTargetServer }) {
			if (aServer != null) {
				aServer.stop();
			}
		}
		for (TestKernel aKernel : new TestKernel[] { mKernel, mTargetKernel }) {
			if (aKernel != null) {
				aKernel.close();
			}
		}
		if (mSource != null) {
			sql("DROP TABLE IF EXISTS " + EMP);
		}
	}

	private static String url(final Server theServer) {
		// No trailing slash; it serves both the admin client and the query connections.
		return "http://127.0.0.1:" + ((InetSocketAddress) theServer.getAddress()).getPort();
	}

	private static int port(final Server theServer) {
		return ((InetSocketAddress) theServer.getAddress()).getPort();
	}

	private AdminConnection admin(final String theUser, final String thePassword) {
		return AdminConnectionConfiguration.toServer(url(mServer)).credentials(theUser, thePassword).connect();
	}

	private static Set<String> names(final Server theServer, final String theDb, final String theQuery) {
		final Set<String> aNames = new HashSet<>();
		try (Connection aConn = ConnectionConfiguration.to(theDb).server(url(theServer)).credentials("admin", "admin").connect();
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			while (aResult.hasNext()) {
				final BindingSet aBinding = aResult.next();
				// A literal prints in quotes, maybe with a datatype; the pattern strips both ends,
				// so "Ann"^^<...#string> becomes Ann.
				aNames.add(aBinding.get("name").toString().replaceAll("^\"|\"(\\^\\^.*)?$", ""));
			}
		}
		return aNames;
	}

	private static String hinted(final String theCache, final String theQuery) {
		return "#pragma cached.dataset.name " + theCache + "\n" + theQuery;
	}

	private CacheTarget target(final String theName) {
		// Every target points at the target server with its admin credentials; only the name
		// changes, so two targets here reach the same server.
		return new CacheTarget(theName, "127.0.0.1", port(mTargetServer), "admin", "admin") {};
	}

	/**
	 * The source server's virtual graph over PostgreSQL and a named graph of one of its databases.
	 */
	private void sources(final AdminConnection theAdmin) {
		final VirtualGraphAdminConnection aVirtual = theAdmin.as(VirtualGraphAdminConnection.class);
		aVirtual.addDataSource("pg", mSource);
		final Properties aOptions = new Properties();
		aOptions.setProperty("mappings.syntax", "SMS2");
		aVirtual.addGraph("emp", "pg", aOptions, SMS2);
		theAdmin.newDatabase("src").create();
		try (Connection aConn = ConnectionConfiguration.to("src").server(url(mServer)).credentials("admin", "admin").connect()) {
			// Writes the two names, Cid and Dee, that PEOPLE returns before any change.
			aConn.update("insert data { graph <urn:people> { <urn:p1> <urn:name> \"Cid\" . <urn:p2> <urn:name> \"Dee\" } }").execute();
		}
	}

	@Test
	public void cacheGraphsOnAnotherServer() throws Exception {
		try (AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			sources(aAdmin);

			aCache.addTarget(target("b"));
			final List<CacheTarget> aTargets = List.copyOf(aCache.getTargets());
			assertEquals(1, aTargets.size());
			assertEquals("b", aTargets.get(0).getName());
			assertEquals(port(mTargetServer), aTargets.get(0).getPort());
			// The target read back never carries the stored password in clear.
			assertTrue(!aTargets.get(0).getPassword().equals("admin"), "the password is hidden");

			// Arguments are cache name, target database, refresh script, target, source graph and
			// a register-only flag; a null database means CacheTarget.CACHE_DB, and false loads
			// the copy at once.
			aCache.cacheGraph(EMP_CACHE, null, null, "b", Values.iri("virtual://emp"), false);
			// The copy goes into a database named "people" on the target instead of the default.
			aCache.cacheGraph(PEOPLE_CACHE, "people", null, "b", Values.iri("urn:people"), false);
			// the copies on the target, in the cache's database (drasator-cache unless named) and graph
			assertEquals(Set.of("Ann", "Bob"), names(mTargetServer, CacheTarget.CACHE_DB, "select ?name { graph <urn:cache:emp> { ?e <http://example.com/name> ?name } }"));
			assertEquals(Set.of("Cid", "Dee"), names(mTargetServer, "people", "select ?name { graph <urn:cache:people> { ?p <urn:name> ?name } }"));

			// the sources change: hinted queries answer from the copies until the caches are refreshed, "none" from the sources
			sql("INSERT INTO " + EMP + " VALUES (3, 'Eve')");
			try (Connection aConn = ConnectionConfiguration.to("src").server(url(mServer)).credentials("admin", "admin").connect()) {
				aConn.update("insert data { graph <urn:people> { <urn:p3> <urn:name> \"Fay\" } }").execute();
			}
			// Eve is in PostgreSQL, but the hinted query reads the copy taken before the insert.
			assertEquals(Set.of("Ann", "Bob"), names(mServer, "src", hinted(EMP_CACHE.toString(), NAMES)));
			assertEquals(Set.of("Cid", "Dee"), names(mServer, "src", hinted(PEOPLE_CACHE.toString(), PEOPLE)));
			// With NONE the virtual graph is read live, so Eve appears.
			assertEquals(Set.of("Ann", "Bob", "Eve"), names(mServer, "src", hinted(CachedDatasetNameHint.NONE, NAMES)));
			aCache.refreshCache(EMP_CACHE);
			aCache.refreshCache(PEOPLE_CACHE);
			// The refresh reloaded the copy from the current sources.
			assertEquals(Set.of("Ann", "Bob", "Eve"), names(mServer, "src", hinted(EMP_CACHE.toString(), NAMES)));
			assertEquals(Set.of("Cid", "Dee", "Fay"), names(mServer, "src", hinted(PEOPLE_CACHE.toString(), PEOPLE)));

			assertEquals(new CachedDatasetStatus(EMP_CACHE, "b", CacheManager.LOADED), aCache.cacheStatus(EMP_CACHE));
			// An empty list asks for the status of every cache, and two exist.
			assertEquals(2, aCache.cacheStatus(Collections.emptyList()).size());
			final Set<CachedGraph> aGraphs = Set.copyOf(aCache.getCachedGraphs());
			assertEquals(Set.of(EMP_CACHE, PEOPLE_CACHE), aGraphs.stream().map(CachedGraph::getName).collect(Collectors.toSet()));
			assertTrue(aGraphs.stream().allMatch(aGraph -> aGraph.getTarget().getName().equals("b") && !aGraph.getTarget().getPassword().equals("admin")));

			aCache.dropCache(PEOPLE_CACHE);
			// Dropping a cache also clears its copy on the target.
			assertTrue(names(mTargetServer, "people", "select ?name { graph <urn:cache:people> { ?p <urn:name> ?name } }").isEmpty());
			assertEquals(Set.of(EMP_CACHE), aCache.getCachedGraphs().stream().map(CachedGraph::getName).collect(Collectors.toSet()));

			// A cache on an unknown target is refused.
			assertThrows(DrasatorException.class, () -> aCache.cacheGraph(Values.iri("urn:cache:lost"), null, null, "nowhere", Values.iri("urn:people"), false));

			aCache.removeTarget("b");
			assertTrue(aCache.getTargets().isEmpty());
			assertTrue(aCache.getCachedGraphs().isEmpty());
			// Removing a target drops its caches together with their copies.
			assertTrue(names(mTargetServer, CacheTarget.CACHE_DB, "select ?name { graph <urn:cache:emp> { ?e <http://example.com/name> ?name } }").isEmpty());
		}
	}

	/**
	 * Targets (with their passwords) and cached graphs are kept with the server's metadata; a cache registered only
	 * is loaded by its refresh; a cache with a refresh script on this server's own target runs the script instead of
	 * loading again; a cache named by an IRI with slashes is dropped through its path.
	 */
	@Test
	public void cachesOutliveARestart() throws Exception {
		// The slashes in this IRI test that the drop below reaches the cache through its path.
		final IRI aLocal = Values.iri("http://example.com/cache/people");
		try (AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			sources(aAdmin);
			aCache.addTarget(target("b"));
			// The local target is the source server itself; on refresh, this script writes Gus
			// into the cache graph.
			aCache.cacheGraph(aLocal, null, "insert data { graph <" + aLocal + "> { <urn:p9> <urn:name> \"Gus\" } }", CacheTarget.LOCAL_CACHE_TARGET_NAME,
			                  Values.iri("urn:people"), false);
			// With true the cache is only registered: the status is REGISTERED and the target has
			// no copy yet.
			aCache.cacheGraph(EMP_CACHE, null, null, "b", Values.iri("virtual://emp"), true);
			assertEquals(CacheManager.REGISTERED, aCache.cacheStatus(EMP_CACHE).getStatus());
			assertTrue(names(mTargetServer, CacheTarget.CACHE_DB, "select ?name { graph <urn:cache:emp> { ?e <http://example.com/name> ?name } }").isEmpty());
		}

		stopSource();
		// The same home is reused, so anything that survives here was kept in the server's
		// metadata.
		startSource();

		try (AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			assertEquals(List.of("b"), aCache.getTargets().stream().map(CacheTarget::getName).collect(Collectors.toList()));
			assertEquals(Set.of(aLocal, EMP_CACHE), aCache.getCachedGraphs().stream().map(CachedGraph::getName).collect(Collectors.toSet()));
			// A local cache that was loaded is still LOADED after the restart.
			assertEquals(new CachedDatasetStatus(aLocal, CacheTarget.LOCAL_CACHE_TARGET_NAME, CacheManager.LOADED), aCache.cacheStatus(aLocal));

			// The first refresh of a cache that was only registered loads it; Eve was never
			// inserted in this test, so only Ann and Bob appear.
			aCache.refreshCache(EMP_CACHE);
			assertEquals(Set.of("Ann", "Bob"), names(mServer, "src", hinted(EMP_CACHE.toString(), NAMES)));
			aCache.refreshCache(aLocal);
			// The refresh ran the script on the copy that already held Cid and Dee, adding Gus.
			assertEquals(Set.of("Cid", "Dee", "Gus"), names(mServer, "src", hinted(aLocal.toString(), PEOPLE)));
			// The script wrote only into the copy; urn:people in src still holds two names.
			assertEquals(Set.of("Cid", "Dee"), names(mServer, "src", PEOPLE));

			aCache.dropCache(aLocal);
			// The dropped copy lived in CacheTarget.CACHE_DB on the source server itself.
			assertTrue(names(mServer, CacheTarget.CACHE_DB, "select ?name { graph <" + aLocal + "> { ?p <urn:name> ?name } }").isEmpty());
			// the query answered above from the copy finds the cache gone
			final DrasatorException aDropped = assertThrows(DrasatorException.class, () -> names(mServer, "src", hinted(aLocal.toString(), PEOPLE)));
			assertTrue(aDropped.getMessage().contains("Unknown cached graph: " + aLocal), aDropped.getMessage());
			assertEquals(Set.of(EMP_CACHE), aCache.getCachedGraphs().stream().map(CachedGraph::getName).collect(Collectors.toSet()));
		}
	}

	/**
	 * A target's database that already exists is used only when asked; a name is taken once; an orphaned target is
	 * forgotten with its caches while their copies stay; a cache registered only, with no database on its target, is
	 * dropped.
	 */
	@Test
	public void targetDatabaseAndOrphans() throws Exception {
		try (AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			sources(aAdmin);
			aCache.addTarget(target("b"));
			// A name can be used only once, even when an existing database is allowed.
			assertThrows(DrasatorException.class, () -> aCache.addTarget(target("b"), true));
			// Target c reaches the same server, where the cache database already exists, so it is
			// accepted only with true.
			assertThrows(DrasatorException.class, () -> aCache.addTarget(target("c")));
			aCache.addTarget(target("c"), true);
			assertEquals(Set.of("b", "c"), aCache.getTargets().stream().map(CacheTarget::getName).collect(Collectors.toSet()));

			aCache.cacheGraph(PEOPLE_CACHE, null, null, "c", Values.iri("urn:people"), false);
			// Orphaning forgets the target and its caches but leaves their copies on the server,
			// as checked below.
			aCache.orphanTarget("c");
			assertEquals(Set.of("b"), aCache.getTargets().stream().map(CacheTarget::getName).collect(Collectors.toSet()));
			assertTrue(aCache.getCachedGraphs().isEmpty());
			assertEquals(Set.of("Cid", "Dee"), names(mTargetServer, CacheTarget.CACHE_DB, "select ?name { graph <urn:cache:people> { ?p <urn:name> ?name } }"));

			// a cache registered only has no copy when its target lacks its database: it is dropped, also with its target
			aCache.cacheGraph(PEOPLE_CACHE, null, null, CacheTarget.LOCAL_CACHE_TARGET_NAME, Values.iri("urn:people"), true);
			// The database "nocopy" does not exist on b, so this registered-only cache has no copy
			// to drop.
			aCache.cacheGraph(EMP_CACHE, "nocopy", null, "b", Values.iri("virtual://emp"), true);
			aCache.dropCache(PEOPLE_CACHE);
			aCache.removeTarget("b");
			// Both dropCache and removeTarget succeed with no copy to delete, and no cache remains
			// afterwards.
			assertTrue(aCache.getCachedGraphs().isEmpty());
		}
	}

	/**
	 * A user sees and uses only the targets and caches his permissions allow.
	 */
	@Test
	public void permissions() throws Exception {
		try (AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			sources(aAdmin);
			aCache.addTarget(target("b"));
			aCache.cacheGraph(PEOPLE_CACHE, null, null, "b", Values.iri("urn:people"), false);
			aAdmin.getUserManager().addUser("reader", false, "reader".toCharArray());
			// The reader gets read access to database src and no access to any cache resource.
			aAdmin.getPermissionManager().addUserPerm(Permissions.create("reader", ActionType.READ, CoreResourceType.USER, CoreResourceType.DATABASE, "src"));

			try (AdminConnection aUser = admin("reader", "reader")) {
				final CacheAdminConnection aUserCache = aUser.as(CacheAdminConnection.class);
				// Without cache permissions, listings come back empty rather than throwing, while
				// changes and refreshes throw an authorization error.
				assertTrue(aUserCache.getTargets().isEmpty());
				assertTrue(aUserCache.getCachedGraphs().isEmpty());
				assertThrows(DrasatorAuthorizationException.class, () -> aUserCache.addTarget(target("c"), true));
				assertThrows(DrasatorAuthorizationException.class, () -> aUserCache.refreshCache(PEOPLE_CACHE));
				final String aQuery = hinted(PEOPLE_CACHE.toString(), PEOPLE);
				// the admin's run of the query does not make it the user's
				assertEquals(Set.of("Cid", "Dee"), names(mServer, "src", aQuery));
				try (Connection aConn = ConnectionConfiguration.to("src").server(url(mServer)).credentials("reader", "reader").connect()) {
					assertThrows(DrasatorAuthorizationException.class, () -> aConn.select(aQuery).execute().close());
				}

				// Read on the target and on the cache make both visible in the reader's listings.
				aAdmin.getPermissionManager().addUserPerm(Permissions.create("reader", ActionType.READ, CoreResourceType.USER, CacheManager.CACHE_TARGET, "b"));
				aAdmin.getPermissionManager().addUserPerm(Permissions.create("reader", ActionType.READ, CoreResourceType.USER, CacheManager.CACHE, PEOPLE_CACHE.toString()));
				assertEquals(List.of("b"), aUserCache.getTargets().stream().map(CacheTarget::getName).collect(Collectors.toList()));
				assertEquals(List.of(PEOPLE_CACHE), aUserCache.getCachedGraphs().stream().map(CachedGraph::getName).collect(Collectors.toList()));
				// Read permission on a cache does not allow dropping it.
				assertThrows(DrasatorAuthorizationException.class, () -> aUserCache.dropCache(PEOPLE_CACHE));
			}
			try (Connection aConn = ConnectionConfiguration.to("src").server(url(mServer)).credentials("reader", "reader").connect();
			     SelectQueryResult aResult = aConn.select(hinted(PEOPLE_CACHE.toString(), PEOPLE)).execute()) {
				// With read access to the cache granted, the hinted query now returns both names
				// for the reader.
				assertEquals(2, com.selrobex.common.base.Streams.stream(aResult).count());
			}
		}
	}

	/**
	 * With a compute source, the virtual graph is materialized into the target by a job on the external compute (EMR
	 * Serverless, the stand-in of stubs/emr-serverless), which is given the target's server and the cache's database
	 * and graph.
	 */
	@Test
	public void materializeThroughExternalCompute() throws Exception {
		try (EmrServerlessStandIn aEmr = EmrServerlessStandIn.start(0, 1_000);
		     AdminConnection aAdmin = admin("admin", "admin")) {
			final CacheAdminConnection aCache = aAdmin.as(CacheAdminConnection.class);
			sources(aAdmin);
			aCache.addTarget(target("b"));
			final String aCompute = ExternalComputeTest.compute(aEmr, url(mServer));
			// The two extra arguments give the compute source and the table's key column "id";
			// with register-only false the load has finished by the time the call returns.
			aCache.cacheGraph(EMP_CACHE, null, null, "b", Values.iri("virtual://emp"), false, aCompute, "id");
			assertEquals(CacheManager.LOADED, aCache.cacheStatus(EMP_CACHE).getStatus());

			try (CloseableHttpClient aClient = HttpClients.createDefault()) {
				final JsonNode aRuns = new ObjectMapper().readTree(aClient.execute(RequestBuilder.get(aEmr.getUrl() + "/applications/app1/jobruns").build())
				                                                          .getEntity().getContent()).path("jobRuns");
				assertEquals(1, aRuns.size(), aRuns.toString());
				// The arguments are URL-decoded before the check; they must carry the target
				// server URL, the cache database, the cache name and the table name.
				final String aArguments = URLDecoder.decode(aRuns.get(0).path("jobDriver").path("sparkSubmit").path("entryPointArguments").toString(), StandardCharsets.UTF_8);
				for (String aPart : new String[] { url(mTargetServer), CacheTarget.CACHE_DB, EMP_CACHE.toString(), EMP }) {
					assertTrue(aArguments.contains(aPart), aPart + " in " + aArguments);
				}
			}
			// a compute source materializes virtual graphs only
			assertThrows(DrasatorException.class, () -> aCache.cacheGraph(PEOPLE_CACHE, null, null, "b", Values.iri("urn:people"), false, aCompute, null));
		}
	}
}
