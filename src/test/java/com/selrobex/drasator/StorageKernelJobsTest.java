package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.common.sas.AccountSasPermission;
import com.azure.storage.common.sas.AccountSasResourceType;
import com.azure.storage.common.sas.AccountSasService;
import com.azure.storage.common.sas.AccountSasSignatureValues;
import com.drasator.stark.BNode;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.XSD;
import com.drasator.starrocks.RocksBackUp;
import com.drasator.stub.gcs.GcsStandIn;
import com.drasator.stub.s3.S3StandIn;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackup;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The storage side of the kernel's database jobs, run as users run them through the kernel: a database bulk-loaded
 * from RDF files, optimized, verified, repaired and checkpointed, read back after a restart; backed up, dropped and
 * restored, and the whole server backed up.
 */
public class StorageKernelJobsTest {

	private static final String DATA = "@prefix : <urn:t:> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
	                                   + ":a :p 1, -7, 2.5, \"1.0E3\"^^xsd:double, true, \"2024-02-29\"^^xsd:date, \"2024-02-29T10:11:12Z\"^^xsd:dateTime,\n"
	                                   + "  \"x\"@en, \"plain\", \"" + "long ".repeat(40) + "\", 123456789012345678901234567890, _:b .\n"
	                                   + "_:b :q :a .\n";

	@TempDir
	Path mDir;

	private static Set<Value> objects(final Kernel theKernel, final String theDb, final String theQuery) throws Exception {
		final Set<Value> aValues = new HashSet<>();
		try (DatabaseConnection aConn = theKernel.getConnection(theDb, Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			while (aResult.hasNext()) {
				aValues.add(aResult.next().get("o"));
			}
		}
		return aValues;
	}

	private static long size(final TestKernel theTest, final String theDb) throws Exception {
		theTest.login();
		try (DatabaseConnection aConn = theTest.kernel().getConnection(theDb, Options.empty())) {
			return aConn.exactSize();
		}
	}

	/**
	 * Bulk load from a Turtle and an N-Quads file (values of every kind through the dictionary), then
	 * optimize, verify, repair, checkpoint and rename (offline); a restarted kernel reads back the same values.
	 */
	@Test
	public void bulkLoadOptimizeVerifyAndRestart() throws Exception {
		final Path aTtl = Files.writeString(mDir.resolve("data.ttl"), DATA);
		final Path aNq = Files.writeString(mDir.resolve("data.nq"), "<urn:t:c> <urn:t:p> \"in g\" <urn:t:g> .\n");
		final File aHome = Files.createDirectories(mDir.resolve("home")).toFile();
		final String aQuery = "select ?o { <urn:t:a> <urn:t:p> ?o filter(!isBlank(?o)) }";

		final Set<Value> aLoaded;
		try (TestKernel aTest = TestKernel.start(aHome)) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "bulk"), false, thePath -> null, aTtl, aNq);
			assertEquals(14, size(aTest, "bulk"));

			aTest.login();
			aLoaded = objects(aKernel, "bulk", aQuery);
			assertEquals(11, aLoaded.size());
			assertTrue(aLoaded.containsAll(ImmutableList.of(Values.literal("-7", XSD.INTEGER), Values.literal(true), Values.literal("2024-02-29", XSD.DATE),
			                                                 Values.literal("x", "en"), Values.literal("plain"))), aLoaded::toString);

			aTest.login();
			aKernel.optimize("bulk", Metadata.create());
			aTest.login();
			final String aVerified = aKernel.verify("bulk");
			assertTrue(aVerified.startsWith("Database bulk is valid\nIndex: Valid Count=14 "), aVerified);
			aTest.login();
			assertTrue(aKernel.repair("bulk").endsWith("The database does not need to be repaired."));
			aTest.login();
			assertTrue(aKernel.checkpoint("bulk", Options.empty()).iterator().hasNext());
			assertEquals(14, size(aTest, "bulk"));
			aTest.login();
			aKernel.offline("bulk", 10, TimeUnit.SECONDS);
			aKernel.renameDatabase("bulk", "renamed");
			aKernel.online("renamed");
		}

		try (TestKernel aTest = TestKernel.start(aHome)) {
			assertEquals(ImmutableList.of("renamed"), ImmutableList.copyOf(aTest.kernel().list()));
			assertEquals(14, size(aTest, "renamed"));
			aTest.login();
			assertEquals(aLoaded, objects(aTest.kernel(), "renamed", aQuery));
			aTest.login();
			assertEquals(Set.of(Values.literal("in g")), objects(aTest.kernel(), "renamed", "select ?o { graph <urn:t:g> { ?s ?p ?o } }"));
			aTest.login();
			final Set<Value> aBNodes = objects(aTest.kernel(), "renamed", "select ?o { <urn:t:a> <urn:t:p> ?o . ?o <urn:t:q> <urn:t:a> }");
			assertEquals(1, aBNodes.size());
			assertTrue(aBNodes.iterator().next() instanceof BNode);
		}
	}

	private static Options checkpoint(final String theOperation, final String theName) {
		return Options.create().set(CheckpointOptions.CHECKPOINT_OPERATION, theOperation).set(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT, theName);
	}

	/**
	 * File backup: a database backed up, changed, dropped and restored comes back as it was backed up, without the
	 * checkpoints of the dropped one; the whole server is backed up into a numbered backup of the backup directory,
	 * and restored from it in place after a later change and a database dropped, which comes back with its data.
	 */
	@Test
	public void backupDropRestoreAndBackupAll() throws Exception {
		final Statement aFirst = Values.statement(Values.iri("urn:t:s"), Values.iri("urn:t:p"), Values.literal("one"));
		final Statement aLater = Values.statement(Values.iri("urn:t:s"), Values.iri("urn:t:p"), Values.literal("two"));
		try (TestKernel aTest = TestKernel.start(Files.createDirectories(mDir.resolve("home")).toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "bk"));
			add(aTest, "bk", aFirst);

			aTest.login();
			final Path aBackups = mDir.resolve("backups");
			assertTrue(aKernel.backup("bk", Optional.of(aBackups.toString()), Options.empty()).startsWith("Database bk backed up 1 triples to "));
			add(aTest, "bk", aLater);
			assertEquals(2, size(aTest, "bk"));

			// a checkpoint is restored by its number only
			aTest.login();
			aKernel.checkpoint("bk", checkpoint("create", ""));
			final Exception aNoCheckpoint = assertThrows(Exception.class, () -> aKernel.checkpoint("bk", checkpoint("restore", "latest")));
			assertTrue(aNoCheckpoint.getMessage().contains("No checkpoint latest of bk"), aNoCheckpoint::getMessage);

			aKernel.drop("bk");
			assertTrue(aKernel.list().isEmpty());
			final Path aBackup;
			try (Stream<Path> aDirs = Files.list(aBackups.resolve("bk"))) {
				aBackup = aDirs.findFirst().orElseThrow();
			}
			aKernel.restore(aBackup.toFile(), false, null);
			assertEquals(ImmutableList.of("bk"), ImmutableList.copyOf(aKernel.list()));
			aTest.login();
			assertEquals(Set.of(aFirst.object()), objects(aKernel, "bk", "select ?o { ?s <urn:t:p> ?o }"));
			assertTrue(aKernel.checkpoint("bk", checkpoint("list", "")).isEmpty());

			aTest.login();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "bk2"));
			add(aTest, "bk2", aLater);
			aTest.login();
			assertTrue(aKernel.backupAll(Options.empty()).endsWith("BackupId: 1"));
			add(aTest, "bk", aLater);
			aTest.login();
			aKernel.drop("bk2");
		}

		// the server restored in place from its backup 1 is as it was backed up
		final File aHome = mDir.resolve("home").toFile();
		RocksBackUp.restoreFromBackup(1, new File(aHome, ".backup").toString(), new File(aHome, "data").toString(), aHome.toString());
		try (TestKernel aTest = TestKernel.start(aHome)) {
			assertEquals(Set.of(aFirst.object()), objects(aTest.kernel(), "bk", "select ?o { ?s <urn:t:p> ?o }"));
			aTest.login();
			assertEquals(Set.of(aLater.object()), objects(aTest.kernel(), "bk2", "select ?o { ?s <urn:t:p> ?o }"));
		}
	}

	/**
	 * A backup without a location goes to the configured backup directory, which is kept as given when it is an
	 * absolute path.
	 */
	@Test
	public void backupToAbsoluteBackupDir() throws Exception {
		final Path aBackups = mDir.resolve("elsewhere");
		try (TestKernel aTest = TestKernel.start(Files.createDirectories(mDir.resolve("home")).toFile(),
		                                         Options.create().set(DrasatorConfiguration.BACKUP_DIR, aBackups.toString()))) {
			aTest.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "abs"));
			aTest.login();
			aTest.kernel().backup("abs", Optional.empty(), Options.empty());
			assertTrue(Files.isDirectory(aBackups.resolve("abs")));
		}
	}

	/**
	 * S3 backup: a database backed up to an s3:// location (the S3 stand-in on loopback, named by the location's host
	 * and port), dropped, and restored from there.
	 */
	@Test
	public void backupToS3AndRestore() throws Exception {
		final Statement aTriple = Values.statement(Values.iri("urn:t:s"), Values.iri("urn:t:p"), Values.literal("in s3"));
		try (S3StandIn aS3 = S3StandIn.start(0, Files.createDirectories(mDir.resolve("s3/bucket")).getParent());
		     TestKernel aTest = TestKernel.start(Files.createDirectories(mDir.resolve("home")).toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "cloud"));
			add(aTest, "cloud", aTriple);

			final String aLocation = "s3://" + aS3.host() + ":" + aS3.port() + "/bucket/backups";
			final String aCredentials = "?region=us-east-1&AWS_ACCESS_KEY_ID=test&AWS_SECRET_ACCESS_KEY=test";
			aTest.login();
			assertTrue(aKernel.backup("cloud", Optional.of(aLocation + aCredentials), Options.empty())
			                  .startsWith("Database cloud backed up 1 triples to bucket bucket and key backups/cloud"));
			assertTrue(Files.isRegularFile(mDir.resolve("s3/bucket/backups/cloud/index.bk")));
			aKernel.drop("cloud");
			aKernel.restore(aLocation + "/cloud" + aCredentials, false, null);
			aTest.login();
			assertEquals(Set.of(aTriple.object()), objects(aKernel, "cloud", "select ?o { ?s <urn:t:p> ?o }"));
		}
	}

	/**
	 * Azure backup: a database backed up to an Azure Storage location, dropped, and restored from there; the host is
	 * Azurite (npm; .ci/run installs it) on loopback, named by the backup.azure.scheme/host server options.
	 */
	@Test
	public void backupToAzureAndRestore() throws Exception {
		final Path aAzurite = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(theDir -> Paths.get(theDir, "azurite-blob"))
		                            .filter(Files::isExecutable).findFirst().orElse(null);
		Assumptions.assumeTrue(aAzurite != null, "azurite-blob (npm package azurite) is not installed");
		final int aPort;
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			aPort = aSocket.getLocalPort();
		}
		final Process aProcess = new ProcessBuilder(aAzurite.toString(), "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(aPort),
		                                            "--location", Files.createDirectories(mDir.resolve("azurite")).toString(), "--silent",
		                                            "--skipApiVersionCheck", "--loose")
			.redirectErrorStream(true).redirectOutput(mDir.resolve("azurite.log").toFile()).start();
		try {
			final String aAccount = "http://127.0.0.1:" + aPort + "/devstoreaccount1";
			// Azurite's documented development account
			final BlobServiceClient aClient = new BlobServiceClientBuilder()
				.endpoint(aAccount)
				.credential(new StorageSharedKeyCredential("devstoreaccount1", "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="))
				.buildClient();
			for (int i = 0; ; i++) {
				try (Socket aSocket = new Socket(InetAddress.getLoopbackAddress(), aPort)) {
					break;
				}
				catch (IOException e) {
					if (i == 300) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
			aClient.createBlobContainer("backups");
			final String aSas = "?" + aClient.generateAccountSas(new AccountSasSignatureValues(OffsetDateTime.now().plusHours(1), AccountSasPermission.parse("rwdlacup"),
			                                                                                   new AccountSasService().setBlobAccess(true),
			                                                                                   new AccountSasResourceType().setService(true).setContainer(true).setObject(true)));

			final Statement aTriple = Values.statement(Values.iri("urn:t:s"), Values.iri("urn:t:p"), Values.literal("in azure"));
			final Options aServer = Options.create();
			aServer.set(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME, "http");
			aServer.set(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST, "127.0.0.1");
			try (TestKernel aTest = TestKernel.start(Files.createDirectories(mDir.resolve("home")).toFile(), aServer)) {
				final Kernel aKernel = aTest.kernel();
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "azdb"));
				add(aTest, "azdb", aTriple);

				aTest.login();
				assertTrue(aKernel.backup("azdb", Optional.of(aAccount + "/backups/bk" + aSas), Options.empty())
				                  .startsWith("Database azdb backed up 1 triples to Azure Storage container backups and key bk/azdb"));
				assertTrue(aClient.getBlobContainerClient("backups").getBlobClient("bk/azdb/index.bk").exists());
				aKernel.drop("azdb");
				aKernel.restore(aAccount + "/backups/bk/azdb" + aSas, false, null);
				aTest.login();
				assertEquals(Set.of(aTriple.object()), objects(aKernel, "azdb", "select ?o { ?s <urn:t:p> ?o }"));
			}
		}
		finally {
			// Azurite's own shutdown waits for the client's idle connections
			aProcess.destroyForcibly();
			aProcess.waitFor();
		}
	}

	/**
	 * Google Cloud Storage backup: a database backed up to a gs:// location, dropped, and restored from there; the
	 * storage is the stand-in on loopback, named by the location's STORAGE_EMULATOR_HOST parameter, and the service
	 * account (a key made here) asks the stand-in for its token.
	 */
	@Test
	public void backupToGoogleCloudAndRestore() throws Exception {
		final Statement aTriple = Values.statement(Values.iri("urn:t:s"), Values.iri("urn:t:p"), Values.literal("in gcs"));
		try (GcsStandIn aGcs = GcsStandIn.start(0, Files.createDirectories(mDir.resolve("gcs/bucket")).getParent());
		     TestKernel aTest = TestKernel.start(Files.createDirectories(mDir.resolve("home")).toFile())) {
			final KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
			aGenerator.initialize(2048);
			final String aKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(aGenerator.generateKeyPair().getPrivate().getEncoded())
			                    + "\n-----END PRIVATE KEY-----\n";
			final Path aAccount = Files.writeString(mDir.resolve("account.json"),
			                                        "{\"type\": \"service_account\", \"project_id\": \"test\", \"private_key_id\": \"test\", \"private_key\": \"" + aKey
			                                        + "\", \"client_email\": \"test@test.iam.gserviceaccount.com\", \"client_id\": \"1\", \"token_uri\": \""
			                                        + aGcs.url() + "/token\"}");

			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "gdb"));
			add(aTest, "gdb", aTriple);

			final String aParameters = "?GOOGLE_APPLICATION_CREDENTIALS=" + aAccount + "&STORAGE_EMULATOR_HOST=" + aGcs.url();
			aTest.login();
			assertTrue(aKernel.backup("gdb", Optional.of("gs://bucket/backups" + aParameters), Options.empty())
			                  .startsWith("Database gdb backed up 1 triples to GCP bucket bucket and key backups/gdb"));
			assertTrue(Files.isRegularFile(mDir.resolve("gcs/bucket/backups/gdb/index.bk")));
			aKernel.drop("gdb");
			aKernel.restore("gs://bucket/backups/gdb" + aParameters, false, null);
			aTest.login();
			assertEquals(Set.of(aTriple.object()), objects(aKernel, "gdb", "select ?o { ?s <urn:t:p> ?o }"));
		}
	}

	private static void add(final TestKernel theTest, final String theDb, final Statement theStatement) throws Exception {
		theTest.login();
		try (DatabaseConnection aConn = theTest.kernel().getConnection(theDb, Options.empty())) {
			aConn.begin();
			aConn.add(MemoryStatementSource.of(ImmutableList.of(theStatement)));
			aConn.commit();
		}
	}
}
