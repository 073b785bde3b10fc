package com.selrobex.drasator.externalcompute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.drasator.spark.loader.JDBC;
import com.drasator.stub.databricks.DatabricksStandIn;
import com.drasator.stub.emrserverless.EmrServerlessStandIn;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.entityresolution.EntityResolutionOptions;
import com.selrobex.drasator.externalcompute.core.ExternalComputeUtil;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalCompute;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeIntegrator;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.spark.sql.SparkSession;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A virtual graph over the PostgreSQL server of this machine (.ci/run sets it up;
 * drasator.test.postgresql.url/user/password as in RdbmsVirtualGraphTest) materialized into a named graph by a job on
 * EMR Serverless (the stand-in of stubs/emr-serverless on loopback), as the admin's import with a compute source runs
 * it: the job is submitted with the graph's mapping, the target database and graph, polled until it succeeds, and
 * the temporary graph is removed. The test is skipped when the server cannot be reached.
 */
public class ExternalComputeTest {

	/**
	 * Two mappings, so the import submits one job each. ec_item yields ex:Item resources with
	 * labels, and ec_kind yields ex:Kind resources with names. The second mapping's SQL spans
	 * several lines.
	 */
	private static final String SMS2 = "PREFIX ex: <http://example.com/>\n"
	                                   + "MAPPING <urn:item>\n"
	                                   + "FROM SQL { SELECT id, label FROM ec_item }\n"
	                                   + "TO { ?i a ex:Item ; ex:label ?label }\n"
	                                   + "WHERE { BIND(template(\"http://example.com/item/{id}\") AS ?i) }\n"
	                                   + ";\n"
	                                   + "MAPPING <urn:kind>\n"
	                                   + "FROM SQL {\n  SELECT code, name\n  FROM ec_kind\n}\n"
	                                   + "TO { ?k a ex:Kind ; ex:name ?name }\n"
	                                   + "WHERE { BIND(template(\"http://example.com/kind/{code}\") AS ?k) }\n";

	@TempDir
	Path mHome;

	/**
	 * A system property wins, then an environment variable, then the default. For
	 * drasator.test.postgresql.url the variable looked up is DRASATOR_TEST_POSTGRESQL_URL: the
	 * name is upper-cased and its dots become underscores.
	 */
	private static String setting(final String theName, final String theDefault) {
		final String aProperty = System.getProperty(theName);
		if (aProperty != null) {
			return aProperty;
		}
		final String aEnv = System.getenv(theName.toUpperCase().replace('.', '_'));
		return aEnv != null ? aEnv : theDefault;
	}

	/**
	 * The PostgreSQL server of this machine as a data source (the driver is named for the external compute's job).
	 */
	public static Properties postgresql() {
		// The keys use the jdbc. prefix that the registry's data source takes; the same properties
		// also open the direct JDBC connection that prepares the tables.
		final Properties aSource = new Properties();
		aSource.setProperty("jdbc.driver", "org.postgresql.Driver");
		aSource.setProperty("jdbc.url", setting("drasator.test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/drasator"));
		aSource.setProperty("jdbc.username", setting("drasator.test.postgresql.user", "drasator"));
		aSource.setProperty("jdbc.password", setting("drasator.test.postgresql.password", "drasator"));
		return aSource;
	}

	/**
	 * The compute options of an EMR Serverless application of the stand-in whose jobs reach the given server, as the
	 * admin's import, the cache and entity resolution take them.
	 */
	public static String compute(final EmrServerlessStandIn theEmr, final String theServer) {
		// key=value pairs joined by semicolons; callers append more pairs the same way, such as
		// ";spark.executor.memory=1g". The application id app1 must match the path jobRuns reads,
		// and the execution role is asserted verbatim on every run.
		return String.join(";",
		                   "drasator.external.compute.platform=EMR_SERVERLESS",
		                   "drasator.external.emr-serverless.endpoint=" + theEmr.getUrl(),
		                   "drasator.external.aws.region=eu-west-1",
		                   "drasator.external.aws.access.key=key",
		                   "drasator.external.aws.secret.key=secret",
		                   "drasator.external.aws.session.token=token",
		                   "drasator.external.emr-serverless.application.id=app1",
		                   "drasator.external.emr-serverless.execution.role.arn=arn:aws:iam::000000000000:role/emr",
		                   "drasator.host.url=" + theServer);
	}

	/**
	 * The job runs the stand-in recorded (ListJobRuns).
	 */
	private static JsonNode jobRuns(final EmrServerlessStandIn theEmr) throws Exception {
		// ListJobRuns for application app1. A missing jobRuns field gives a node of size 0, so
		// count assertions fail instead of throwing.
		try (CloseableHttpClient aClient = HttpClients.createDefault()) {
			return new ObjectMapper().readTree(aClient.execute(RequestBuilder.get(theEmr.getUrl() + "/applications/app1/jobruns").build())
			                                          .getEntity().getContent()).path("jobRuns");
		}
	}

	@Test
	public void materializeOnEmrServerless() throws Exception {
		final Properties aSource = postgresql();
		// The tables are dropped and recreated, so every run starts from exactly two items and one
		// kind, the three rows the final select expects.
		try (Connection aConn = DriverManager.getConnection(aSource.getProperty("jdbc.url"), aSource.getProperty("jdbc.username"),
		                                                   aSource.getProperty("jdbc.password"));
		     Statement aStmt = aConn.createStatement()) {
			aStmt.execute("DROP TABLE IF EXISTS ec_item");
			aStmt.execute("CREATE TABLE ec_item (id INTEGER PRIMARY KEY, label VARCHAR(20))");
			aStmt.execute("INSERT INTO ec_item VALUES (1, 'one'), (2, 'two')");
			aStmt.execute("DROP TABLE IF EXISTS ec_kind");
			aStmt.execute("CREATE TABLE ec_kind (code VARCHAR(10) PRIMARY KEY, name VARCHAR(20))");
			aStmt.execute("INSERT INTO ec_kind VALUES ('a', 'Alpha')");
		}
		catch (SQLException e) {
			// Any SQL failure, whether connecting or preparing tables, aborts the test as skipped
			// rather than failed.
			Assumptions.assumeTrue(false, "postgresql is not reachable: " + e.getMessage());
		}

		try (EmrServerlessStandIn aEmr = EmrServerlessStandIn.start(0, 2_000);
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// The target database must exist before the import writes the materialized graph into
			// it.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "ecdb"));
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addDataSource("pg", aSource, false, false);
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			// Unlike the HTTP entity resolution test, this URL ends with a slash, and that exact
			// form is expected in each job's arguments.
			final String aUrl = "http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort() + "/";
			// Stays null until Spark is built, so the finally block stops it only if the session
			// was created.
			SparkSession aSpark = null;
			try {
				// Runnable::run makes the import below run any task it hands off on this thread,
				// so it has finished before the assertions that follow.
				aTest.login();
				// one partition column for the mappings, a column of one of them
				new VirtualGraphExternalCompute(() -> aKernel, Runnable::run, aRegistry, aRegistry.getExternalCompute())
					.importDb("ecdb", "pg", "mappings.syntax=SMS2", SMS2, "urn:materialized", compute(aEmr, aUrl) + ";spark.executor.memory=1g", "id", true);
				// the graph made for the job is gone
				assertTrue(aRegistry.getVirtualGraphInfos().isEmpty());

				// Two runs, one per mapping in SMS2.
				final JsonNode aRuns = jobRuns(aEmr);
				assertEquals(2, aRuns.size(), aRuns.toString());
				// each job as EMR Serverless runs it: its main class given its arguments, in local Spark against the server
				aSpark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", false).config("spark.driver.host", "127.0.0.1")
				                     .config("spark.driver.bindAddress", "127.0.0.1").getOrCreate();
				// The order of the runs does not matter: every run must pass the same checks, and
				// the result is compared as a set.
				for (JsonNode aRun : aRuns) {
					assertEquals("SUCCESS", aRun.path("state").asText());
					assertEquals("arn:aws:iam::000000000000:role/emr", aRun.path("executionRole").asText());
					final JsonNode aSubmit = aRun.path("jobDriver").path("sparkSubmit");
					final String aParameters = aSubmit.path("sparkSubmitParameters").asText();
					// The executor memory appended to the compute string must reach the submit
					// parameters, together with the loader's main class.
					assertTrue(aParameters.contains("spark.executor.memory=1g") && aParameters.contains(JDBC.class.getName()), aParameters);
					final String aArguments = URLDecoder.decode(aSubmit.path("entryPointArguments").toString(), StandardCharsets.UTF_8);
					// "ec_" matches whichever table the run's mapping reads, so one check covers
					// both jobs.
					for (String aPart : new String[] { "ecdb", "urn:materialized", "ec_", aUrl }) {
						assertTrue(aArguments.contains(aPart), aPart + " in " + aArguments);
					}
					// The JSON argument array is converted to String[] and fed to the loader's
					// main inside this JVM's local Spark session; these replays are what put the
					// rows into the graph checked below.
					JDBC.main(new ObjectMapper().convertValue(aSubmit.path("entryPointArguments"), String[].class));
				}
				aTest.login();
				assertEquals(Set.of(List.of("http://example.com/item/1", "\"one\""), List.of("http://example.com/item/2", "\"two\""),
				                    List.of("http://example.com/kind/a", "\"Alpha\"")),
				             aTest.select("ecdb", "SELECT ?s ?o { GRAPH <urn:materialized> { ?s a ?t ; ?p ?o FILTER(isLiteral(?o)) } }"));
			}
			finally {
				if (aSpark != null) {
					aSpark.stop();
				}
				// The server here is not a try resource, so it is stopped explicitly, after Spark,
				// whose jobs talked to it.
				aServer.stop();
			}
		}
	}

	/**
	 * A CSV file on the cluster materialized by EMR Serverless, one job per mapping, each job reading the file.
	 */
	@Test
	public void importCsvFileOnEmrServerless() throws Exception {
		// Both mappings read CSV with empty bodies and build subjects from the id column, so two
		// jobs are expected, each reading the same file.
		final String aMappings = "PREFIX ex: <http://example.com/>\n"
		                         + "MAPPING <urn:person>\nFROM CSV {\n}\nTO { ?p a ex:Person }\n"
		                         + "WHERE { BIND(template(\"http://example.com/person/{id}\") AS ?p) }\n;\n"
		                         + "MAPPING <urn:name>\nFROM CSV {\n}\nTO { ?p ex:name ?name }\n"
		                         + "WHERE { BIND(template(\"http://example.com/person/{id}\") AS ?p) }\n";
		try (EmrServerlessStandIn aEmr = EmrServerlessStandIn.start(0, 1_000);
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "csvdb"));
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aTest.login();
			// The server URL given in the options has nothing bound behind it; this test only
			// checks what was submitted and never runs the jobs.
			new VirtualGraphExternalCompute(() -> aKernel, Runnable::run, aRegistry, aRegistry.getExternalCompute())
				.importFile("csvdb", "csv.separator=,", aMappings, "urn:people", compute(aEmr, "http://127.0.0.1:5833/"), "/bucket/people.csv");

			final JsonNode aRuns = jobRuns(aEmr);
			assertEquals(2, aRuns.size(), aRuns.toString());
			for (JsonNode aRun : aRuns) {
				final List<String> aArguments = List.of(new ObjectMapper().convertValue(aRun.path("jobDriver").path("sparkSubmit").path("entryPointArguments"), String[].class));
				// The value after --csv.location is the cluster path given with the s3a scheme. If
				// the flag were missing, indexOf would return -1, the index would become 0, and
				// the first argument would be compared, failing the check.
				assertEquals("s3a://bucket/people.csv", aArguments.get(aArguments.indexOf("--csv.location") + 1));
			}
		}
	}

	/**
	 * An entity resolution job submitted to EMR Serverless through the provider of the kernel's external compute,
	 * polled until it succeeds; a second run cancelled. The same job made and run on Databricks (the stand-in of
	 * stubs/databricks).
	 */
	@Test
	public void resolveEntities() throws Exception {
		try (EmrServerlessStandIn aEmr = EmrServerlessStandIn.start(0, 1_500);
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// The compute string plus two extra pairs is parsed into properties, and the same
			// object feeds both the cluster details and the server details below.
			final Properties aCompute = VirtualGraphExternalComputeIntegrator.convertStringToProperties(compute(aEmr, "http://127.0.0.1:5820") + ";spark.executor.memory=1g;external.compute=true");
			aTest.login();
			final ExternalComputeEntityResolutionJobManager aManager =
				aTest.injector().getInstance(VirtualGraphRegistry.class).getExternalCompute()
				     .getExternalComputeProvider(ExternalComputeProviderType.EMR_SERVERLESS)
				     .getEntityResolutionJobManager(ExternalComputeUtil.buildExternalClusterDetails("emr", aCompute, ExternalComputeProviderType.EMR_SERVERLESS),
				                                    ExternalComputeUtil.buildDrasatorServerDetails(aCompute, aKernel));
			// ER_IRI_FIELD_NAME "iri" names the query's ?iri variable; the database, query and
			// target graph are all looked for in the submitted arguments.
			final Options aOptions = Options.create()
			                                .set(EntityResolutionOptions.ER_DATABASE_NAME, "erdb")
			                                .set(EntityResolutionOptions.ER_QUERY, "select ?iri ?name { ?iri <urn:name> ?name }")
			                                .set(EntityResolutionOptions.ER_IRI_FIELD_NAME, "iri")
			                                .set(EntityResolutionOptions.ER_TARGET_NAMED_GRAPH, "urn:matches");
			// The run is started from the job created here, and the same job is run a second time
			// for the cancellation check.
			final ExternalComputeJobInfo aJob = (ExternalComputeJobInfo) aManager.createEntityResolutionJob(aOptions);
			final ExternalComputeRunInfo aRun = aManager.runEntityResolutionJob(aJob);
			aRun.setCancelCheck(CancelCheck.DUMMY);
			assertEquals(ExternalComputeStatusType.COMPLETED, aManager.getExternalComputeJobRunStatusBlocking(aRun, 1).getExternalComputeStatusType());

			final JsonNode aRuns = jobRuns(aEmr);
			// Exactly one run, because the run to be cancelled has not been started yet.
			assertEquals(1, aRuns.size(), aRuns.toString());
			// The job name is the fixed prefix joined to the database name.
			assertEquals("DrasatorEntityResolution-erdb", aRuns.get(0).path("name").asText());
			final JsonNode aSubmit = aRuns.get(0).path("jobDriver").path("sparkSubmit");
			assertTrue(aSubmit.path("sparkSubmitParameters").asText().contains("com.drasator.spark.entityresolution.UnsupervisedER"), aSubmit.toString());
			final String aArguments = URLDecoder.decode(aSubmit.path("entryPointArguments").toString(), StandardCharsets.UTF_8);
			for (String aPart : new String[] { "erdb", "urn:matches", "?iri <urn:name> ?name" }) {
				assertTrue(aArguments.contains(aPart), aPart + " in " + aArguments);
			}

			// a run cancelled before it is done
			final ExternalComputeRunInfo aCancelled = aManager.runEntityResolutionJob(aJob);
			// Cancelling reports CANCELLED, yet a later status query on the same run reports
			// ERROR; both outcomes are pinned here.
			assertEquals(ExternalComputeStatusType.CANCELLED, aManager.cancelExternalComputeJobRun(aCancelled).getExternalComputeStatusType());
			assertEquals(ExternalComputeStatusType.ERROR, aManager.getExternalComputeJobRunStatus(aCancelled).getExternalComputeStatusType());

			// the same on Databricks: a job made, run now and polled until its run terminates with success
			try (DatabricksStandIn aDatabricks = DatabricksStandIn.start(0, "dapi-token", 1_500)) {
				final Properties aWorkspace = new Properties();
				aWorkspace.setProperty("external.compute", "true");
				aWorkspace.setProperty("databricks.endpoint", aDatabricks.getUrl());
				aWorkspace.setProperty("databricks.cluster.id", "cluster-1");
				aWorkspace.setProperty("jdbc.password", "dapi-token");
				aWorkspace.setProperty("drasator.host.url", "http://127.0.0.1:5820");
				aTest.login();
				final ExternalComputeEntityResolutionJobManager aDatabricksManager =
					aTest.injector().getInstance(VirtualGraphRegistry.class).getExternalCompute()
					     .getExternalComputeProvider(ExternalComputeProviderType.DATABRICKS)
					     .getEntityResolutionJobManager(ExternalComputeUtil.buildExternalClusterDetails("workspace", aWorkspace, ExternalComputeProviderType.DATABRICKS),
					                                    ExternalComputeUtil.buildDrasatorServerDetails(aWorkspace, aKernel));
				final Options aDatabricksOptions = Options.create()
				                                          .set(EntityResolutionOptions.ER_DATABASE_NAME, "erdb")
				                                          .set(EntityResolutionOptions.ER_QUERY, "select ?iri ?name { ?iri <urn:name> ?name }")
				                                          .set(EntityResolutionOptions.ER_IRI_FIELD_NAME, "iri")
				                                          .set(EntityResolutionOptions.ER_TARGET_NAMED_GRAPH, "urn:matches");
				// The same options and the same create, run and blocking poll sequence as on EMR
				// Serverless, through the Databricks provider.
				final ExternalComputeJobInfo aDatabricksJob = (ExternalComputeJobInfo) aDatabricksManager.createEntityResolutionJob(aDatabricksOptions);
				final ExternalComputeRunInfo aDatabricksRun = aDatabricksManager.runEntityResolutionJob(aDatabricksJob);
				aDatabricksRun.setCancelCheck(CancelCheck.DUMMY);
				assertEquals(ExternalComputeStatusType.COMPLETED,
				             aDatabricksManager.getExternalComputeJobRunStatusBlocking(aDatabricksRun, 1).getExternalComputeStatusType());
				final JsonNode aDatabricksRuns;
				try (CloseableHttpClient aClient = HttpClients.createDefault()) {
					aDatabricksRuns = new ObjectMapper().readTree(aClient.execute(RequestBuilder.get(aDatabricks.getUrl() + "/api/2.1/jobs/runs/list")
					                                                                            .setHeader("Authorization", "Bearer dapi-token").build())
					                                                     .getEntity().getContent()).path("runs");
				}
				// Only one run of the workspace is listed, the one just made.
				assertEquals(1, aDatabricksRuns.size(), aDatabricksRuns.toString());
				assertEquals("com.drasator.spark.entityresolution.UnsupervisedER",
				             aDatabricksRuns.get(0).path("tasks").get(0).path("spark_jar_task").path("main_class_name").asText(), aDatabricksRuns.toString());
				// The run uses the existing cluster named by databricks.cluster.id instead of a
				// new one.
				assertEquals("cluster-1", aDatabricksRuns.get(0).path("tasks").get(0).path("existing_cluster_id").asText(), aDatabricksRuns.toString());
				// As with EMR Serverless, the jar parameters are URL-decoded as text so the
				// fragments can be found by substring search.
				final String aJarParams = URLDecoder.decode(aDatabricksRuns.get(0).path("jar_params").toString(), StandardCharsets.UTF_8);
				for (String aPart : new String[] { "erdb", "urn:matches", "?iri <urn:name> ?name" }) {
					assertTrue(aJarParams.contains(aPart), aPart + " in " + aJarParams);
				}
			}
		}
	}
}
