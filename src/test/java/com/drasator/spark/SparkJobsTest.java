package com.drasator.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.entityresolution.UnsupervisedER;
import com.drasator.spark.loader.CSV;
import com.drasator.spark.loader.JDBC;
import com.drasator.spark.loader.Spark;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Spark tools in local Spark against a running server (a kernel behind the licence check and its HTTP
 * server on a free loopback port): the CSV loader's main, the drasator data source reading a query result and writing
 * a data frame, the Spark and JDBC loaders (the latter from the PostgreSQL server of this machine, when reachable), the
 * graph analytics main and the unsupervised entity resolution main writing their results back.
 */
public class SparkJobsTest {

	// the table of this run (the SQL server is shared by all who test on this machine)
	private static final String PEOPLE = "spark_people_" + ProcessHandle.current().pid();

	@TempDir
	Path mDir;

	private static long count(final Kernel theKernel, final String theQuery) throws Exception {
		try (DatabaseConnection aConn = theKernel.getConnection("spark", Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			return Long.parseLong(com.drasator.stark.Value.lex(aResult.next().get("n")));
		}
	}

	private static String setting(final String theName, final String theDefault) {
		final String aProperty = System.getProperty(theName);
		final String aEnv = System.getenv(theName.toUpperCase().replace('.', '_'));
		return aProperty != null ? aProperty : aEnv != null ? aEnv : theDefault;
	}

	/**
	 * Whether the SQL server can be reached; if it can, it gets the table the JDBC loader reads.
	 */
	private static boolean reachable(final String theUrl, final String theUser, final String thePassword) {
		try (java.sql.Connection aConn = DriverManager.getConnection(theUrl, theUser, thePassword);
		     java.sql.Statement aStmt = aConn.createStatement()) {
			aStmt.execute("DROP TABLE IF EXISTS " + PEOPLE);
			aStmt.execute("CREATE TABLE " + PEOPLE + " (name VARCHAR(20), age INTEGER)");
			aStmt.execute("INSERT INTO " + PEOPLE + " VALUES ('Fay', 30), ('Gus', 45)");
			return true;
		}
		catch (SQLException e) {
			return false;
		}
	}

	@Test
	public void sparkJobsAgainstTheServer() throws Exception {
		final Path aHome = Files.createDirectories(mDir.resolve("home"));
		// the settings spark-submit would give the mains (which set no master), the Hive metastore in this test's directory
		final Map<String, String> aSettings = Map.of("spark.master", "local[1]", "spark.ui.enabled", "false",
		                                             "spark.driver.host", "127.0.0.1", "spark.driver.bindAddress", "127.0.0.1",
		                                             "spark.sql.shuffle.partitions", "1", "spark.sql.warehouse.dir", mDir.resolve("warehouse").toString(),
		                                             "javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + mDir.resolve("metastore") + ";create=true",
		                                             "derby.system.home", mDir.toString(), "hive.downloaded.resources.dir", mDir.resolve("resources").toString());
		final Map<String, String> aPrevious = new HashMap<>();
		aSettings.forEach((aName, aValue) -> aPrevious.put(aName, System.setProperty(aName, aValue)));
		SparkSession aSpark = SparkSession.builder().appName("spark-jobs-test").enableHiveSupport().getOrCreate();
		try (TestKernel aTest = TestKernel.start(aHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "spark"));
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try {
				final String aUrl = "http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort() + "/";
				final Map<String, String> aConnection = new HashMap<>(Map.of("drasator.server", aUrl, "drasator.database", "spark",
				                                                             "drasator.username", "admin", "drasator.password", "admin"));

				// the CSV loader: each row an object of the type given, each column a property
				final Path aCsv = mDir.resolve("people.csv");
				Files.writeString(aCsv, "name,age\nAnn,34\nBob,27\nCid,41\n");
				CSV.main(new String[] { "--csv.location", aCsv.toString(), "--drasator.server", aUrl, "--drasator.database", "spark",
				                        "--drasator.username", "admin", "--drasator.password", "admin",
				                        "--write.object.type", "urn:Person", "--write.ng.iri", "urn:people" });
				aTest.login();
				assertEquals(3, count(aKernel, "SELECT (COUNT(*) AS ?n) { GRAPH <urn:people> { ?p a <urn:Person> ; "
				                               + "<tag:drasator:spark:property:name> ?name } }"));

				// the Spark loader on a Spark SQL query of a table in the Hive metastore: its main builds a session with Hive
				// support (getOrCreate would hand it the session of the test, so that one is stopped first); the rest of the test
				// goes on in the loader's session
				aSpark.sql("CREATE TABLE people USING parquet AS SELECT 'Eve' AS name, 52 AS age");
				aSpark.stop();
				Spark.main(new String[] { "--spark.sql", "SELECT name, age FROM people", "--drasator.server", aUrl,
				                          "--drasator.database", "spark", "--drasator.username", "admin", "--drasator.password", "admin",
				                          "--write.object.type", "urn:Person", "--write.ng.iri", "urn:people", "--write.object.iri", "urn:spark:" });
				aSpark = SparkSession.active();
				aTest.login();
				assertEquals(4, count(aKernel, "SELECT (COUNT(*) AS ?n) { GRAPH <urn:people> { ?p a <urn:Person> } }"));

				// the JDBC loader, from the PostgreSQL server of this machine when it is reachable
				final String aJdbcUrl = setting("drasator.test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/drasator");
				final String aJdbcUser = setting("drasator.test.postgresql.user", "drasator");
				final String aJdbcPassword = setting("drasator.test.postgresql.password", "drasator");
				if (reachable(aJdbcUrl, aJdbcUser, aJdbcPassword)) {
					JDBC.main(new String[] { "--jdbc.url", aJdbcUrl, "--jdbc.user", aJdbcUser, "--jdbc.password", aJdbcPassword,
					                         "--jdbc.sql", "SELECT name, age FROM " + PEOPLE, "--drasator.server", aUrl,
					                         "--drasator.database", "spark", "--drasator.username", "admin", "--drasator.password", "admin",
					                         "--write.object.type", "urn:Employee", "--write.ng.iri", "urn:employees" });
					aTest.login();
					assertEquals(2, count(aKernel, "SELECT (COUNT(*) AS ?n) { GRAPH <urn:employees> { ?p a <urn:Employee> ; "
					                               + "<tag:drasator:spark:property:age> ?age } }"));
					try (java.sql.Connection aConn = DriverManager.getConnection(aJdbcUrl, aJdbcUser, aJdbcPassword);
					     java.sql.Statement aStmt = aConn.createStatement()) {
						aStmt.execute("DROP TABLE " + PEOPLE);
					}
				}

				// the data source writes a data frame of edges and reads a query result
				final StructType aSchema = new StructType().add("name", DataTypes.StringType).add("knows", DataTypes.StringType);
				final Dataset<Row> aEdges = aSpark.createDataFrame(List.of(RowFactory.create("Ann", "Bob"), RowFactory.create("Bob", "Cid"),
				                                                           RowFactory.create("Dan", "Eve")), aSchema);
				aEdges.write().format(DrasatorSource.class.getName()).options(aConnection)
				      .option("write.object.iri", "urn:edge:").option("write.property.iri", "urn:prop:").mode("append").save();
				final Dataset<Row> aRead = aSpark.read().format(DrasatorSource.class.getName()).options(aConnection)
				                                 .option("drasator.query", "SELECT ?a ?b { ?e <urn:prop:name> ?n ; <urn:prop:knows> ?k "
				                                                           + "BIND(IRI(CONCAT(\"urn:p:\", ?n)) AS ?a) BIND(IRI(CONCAT(\"urn:p:\", ?k)) AS ?b) }")
				                                 .load();
				assertEquals(Set.of("<urn:p:Ann> <urn:p:Bob>", "<urn:p:Bob> <urn:p:Cid>", "<urn:p:Dan> <urn:p:Eve>"),
				             aRead.collectAsList().stream().map(aRow -> aRow.get(0) + " " + aRow.get(1)).collect(Collectors.toSet()));
				// a date and a timestamp column of a schema given to the reader
				final Row aDated = aSpark.read().format(DrasatorSource.class.getName()).options(aConnection)
				                         .schema(new StructType().add("d", DataTypes.DateType).add("t", DataTypes.TimestampType))
				                         .option("drasator.query", "SELECT ?d ?t { BIND(\"2020-01-02\"^^<http://www.w3.org/2001/XMLSchema#date> AS ?d) "
				                                                   + "BIND(\"2020-01-02T03:04:05Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime> AS ?t) }")
				                         .load().selectExpr("CAST(d AS STRING)", "CAST(t AS LONG)").collectAsList().get(0);
				assertEquals("2020-01-02", aDated.getString(0));
				assertEquals(java.time.Instant.parse("2020-01-02T03:04:05Z").getEpochSecond(), aDated.getLong(1));
				// an overwrite of a named graph from a data frame of two partitions keeps the rows of both
				aEdges.repartition(2).write().format(DrasatorSource.class.getName()).options(aConnection).option("write.ng.iri", "urn:overwritten")
				      .option("write.object.iri", "urn:over:").option("write.property.iri", "urn:over:").mode("overwrite").save();
				aTest.login();
				assertEquals(3, count(aKernel, "SELECT (COUNT(*) AS ?n) { GRAPH <urn:overwritten> { ?e <urn:over:name> ?name } }"));

				// graph analytics: connected components of the edges read by a query, written back as a property
				aTest.login();
				try (DatabaseConnection aConn = aKernel.getConnection("spark", Options.empty())) {
					aConn.begin();
					aConn.update("INSERT { ?a <urn:knows> ?b } WHERE { ?e <urn:prop:name> ?n ; <urn:prop:knows> ?k "
					             + "BIND(IRI(CONCAT(\"urn:p:\", ?n)) AS ?a) BIND(IRI(CONCAT(\"urn:p:\", ?k)) AS ?b) }", "urn:").execute();
					aConn.commit();
				}
				GraphAnalytics.main(new String[] { "drasator.server=" + aUrl, "drasator.database=spark", "drasator.username=admin",
				                                   "drasator.password=admin", "drasator.query=CONSTRUCT WHERE { ?s <urn:knows> ?o }",
				                                   "algorithm.name=ConnectedComponents", "algorithm.checkpoint.dir=" + mDir.resolve("checkpoints"),
				                                   "output.property=urn:component", "output.graph=urn:analytics" });
				aTest.login();
				assertEquals(2, count(aKernel, "SELECT (COUNT(DISTINCT ?c) AS ?n) { GRAPH <urn:analytics> { ?x <urn:component> ?c } }"));
				aTest.login();
				assertEquals(5, count(aKernel, "SELECT (COUNT(DISTINCT ?x) AS ?n) { GRAPH <urn:analytics> { ?x <urn:component> ?c } }"));
				// and the PageRank of each
				GraphAnalytics.main(new String[] { "drasator.server=" + aUrl, "drasator.database=spark", "drasator.username=admin",
				                                   "drasator.password=admin", "drasator.query=CONSTRUCT WHERE { ?s <urn:knows> ?o }",
				                                   "algorithm.name=PageRank", "output.property=urn:rank", "output.graph=urn:analytics" });
				aTest.login();
				assertEquals(5, count(aKernel, "SELECT (COUNT(DISTINCT ?x) AS ?n) { GRAPH <urn:analytics> { ?x <urn:rank> ?r FILTER(?r > 0) } }"));

				// unsupervised entity resolution of the people of a query, the matches written to a named graph
				aTest.login();
				try (DatabaseConnection aConn = aKernel.getConnection("spark", Options.empty())) {
					aConn.begin();
					aConn.update("INSERT DATA { <urn:c1> <urn:name> \"John Smith\" ; <urn:city> \"Boston\" . "
					             + "<urn:c2> <urn:name> \"john smith\" ; <urn:city> \"Boston MA\" . "
					             + "<urn:c3> <urn:name> \"Mary Jones\" ; <urn:city> \"Denver\" }", "urn:").execute();
					aConn.commit();
				}
				UnsupervisedER.main(new String[] { "--drasator.server", aUrl, "--drasator.database", "spark", "--drasator.er.db.name", "spark", "--drasator.username", "admin",
				                                   "--drasator.password", "admin", "--drasator.er.query",
				                                   "SELECT ?iri ?name ?city { ?iri <urn:name> ?name ; <urn:city> ?city }",
				                                   "--drasator.er.target.named.graph", "urn:er", "--drasator.er.iri.field.name", "iri",
				                                   "--drasator.er.similarity.threshold", "0.6", "--drasator.er.dataset.partition", "1" });
				aTest.login();
				final Set<String> aMatched = new java.util.HashSet<>();
				try (DatabaseConnection aConn = aKernel.getConnection("spark", Options.empty());
				     SelectQueryResult aResult = aConn.select("SELECT ?e { GRAPH <urn:er> { ?m a <tag:drasator:api:EntityMatch> . "
				                                              + "?e <tag:drasator:api:entityMatch> ?m } }").execute()) {
					aResult.forEachRemaining(aBinding -> aMatched.add(aBinding.get("e").toString()));
				}
				assertEquals(Set.of("urn:c1", "urn:c2"), aMatched);
				aTest.login();
				assertEquals(1, count(aKernel, "SELECT (COUNT(*) AS ?n) { GRAPH <urn:er> { ?r a <tag:drasator:api:EntityMatchMetadata> } }"));
			}
			finally {
				aTest.login();
				aServer.stop();
			}
		}
		finally {
			aSpark.stop();
			if (SparkSession.getDefaultSession().isDefined()) {
				SparkSession.getDefaultSession().get().stop();
			}
			aPrevious.forEach((aName, aValue) -> {
				if (aValue == null) {
					System.clearProperty(aName);
				}
				else {
					System.setProperty(aName, aValue);
				}
			});
		}
	}
}
