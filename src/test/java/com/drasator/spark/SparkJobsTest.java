package com.drasator.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.loader.CSV;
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
 * V7: the Spark tools in local Spark against a running server (a kernel behind the licence check and its HTTP
 * server on a free loopback port): the CSV loader's main, the drasator data source reading a query result and writing
 * a data frame, and the graph analytics main writing its results back.
 */
public class SparkJobsTest {

	@TempDir
	Path mDir;

	private static long count(final Kernel theKernel, final String theQuery) throws Exception {
		try (DatabaseConnection aConn = theKernel.getConnection("spark", Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			return Long.parseLong(com.drasator.stark.Value.lex(aResult.next().get("n")));
		}
	}

	@Test
	public void sparkJobsAgainstTheServer() throws Exception {
		final Path aHome = Files.createDirectories(mDir.resolve("home"));
		final SparkSession aSpark = SparkSession.builder().master("local[1]").appName("spark-jobs-test")
		                                        .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
		                                        .config("spark.driver.bindAddress", "127.0.0.1").config("spark.sql.shuffle.partitions", "1")
		                                        .getOrCreate();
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
			}
			finally {
				aTest.login();
				aServer.stop();
			}
		}
		finally {
			aSpark.stop();
		}
	}
}
