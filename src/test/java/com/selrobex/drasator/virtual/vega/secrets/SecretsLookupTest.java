package com.selrobex.drasator.virtual.vega.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import com.drasator.stub.secrets.AwsSecretsManagerStandIn;
import com.drasator.stub.secrets.AzureKeyVaultStandIn;
import com.drasator.stub.secrets.GoogleSecretManagerStandIn;
import com.drasator.stub.secrets.VaultStandIn;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceQueryService;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClient;
import com.amazonaws.services.secretsmanager.model.CreateSecretRequest;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.cloud.secretmanager.v1.ProjectName;
import com.google.cloud.secretmanager.v1.Secret;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.google.cloud.secretmanager.v1.SecretName;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.protobuf.ByteString;
import io.grpc.ManagedChannelBuilder;

/**
 * The credentials of a JDBC data source taken from a secrets manager (HashiCorp Vault, AWS Secrets Manager, Azure
 * Key Vault, Google Secret Manager: the stand-ins of stubs/secrets on loopback, the secrets written through their
 * APIs), as a data source added through the kernel's registry looks them up; each source then runs a native query on
 * the PostgreSQL server of this machine (.ci/run sets it up; drasator.test.postgresql.url/user/password as in
 * RdbmsVirtualGraphTest). The tests are skipped when the server cannot be reached.
 */
public class SecretsLookupTest {

	@TempDir
	Path mHome;

	private static String setting(final String theName, final String theDefault) {
		final String aProperty = System.getProperty(theName);
		if (aProperty != null) {
			return aProperty;
		}
		final String aEnv = System.getenv(theName.toUpperCase().replace('.', '_'));
		return aEnv != null ? aEnv : theDefault;
	}

	private static void send(final RequestBuilder theRequest, final String theBody) throws Exception {
		try (CloseableHttpClient aClient = HttpClients.createDefault()) {
			aClient.execute(theRequest.setEntity(new StringEntity(theBody, ContentType.APPLICATION_JSON)).build()).close();
		}
	}

	private static String currentUser(final TestKernel theTest, final VirtualGraphRegistry theRegistry, final String theSource) {
		theTest.login();
		final DataSourceQueryResult aResult = theTest.injector().getInstance(DataSourceQueryService.class)
		                                             .runQuery(theRegistry.getDataSource(DataSource.term(theSource)),
		                                                       "SELECT current_user", "admin", "", new Properties());
		return String.valueOf(aResult.getValue(0, 0));
	}

	/**
	 * @return the URL, user and password of the PostgreSQL server (the test is skipped when it cannot be reached)
	 */
	private static String[] postgresql() {
		final String aUrl = setting("drasator.test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/drasator");
		final String aUser = setting("drasator.test.postgresql.user", "drasator");
		final String aPassword = setting("drasator.test.postgresql.password", "drasator");
		try {
			DriverManager.getConnection(aUrl, aUser, aPassword).close();
		}
		catch (SQLException e) {
			Assumptions.assumeTrue(false, "postgresql is not reachable: " + e.getMessage());
		}
		return new String[] { aUrl, aUser, aPassword };
	}

	@Test
	public void credentialsFromSecretsManagers() throws Exception {
		final String[] aPostgresql = postgresql();
		final String aUrl = aPostgresql[0];
		final String aUser = aPostgresql[1];
		final String aPassword = aPostgresql[2];
		final String aSecret = "{\"username\": \"" + aUser + "\", \"password\": \"" + aPassword + "\"}";

		try (VaultStandIn aVault = VaultStandIn.start(0, "root-token");
		     AwsSecretsManagerStandIn aAws = AwsSecretsManagerStandIn.start(0, "eu-west-1");
		     AzureKeyVaultStandIn aAzure = AzureKeyVaultStandIn.start(0, "app-id", "app-secret");
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			send(RequestBuilder.post(aVault.getApiUrl() + "/secret/data/pg").setHeader("X-Vault-Token", "root-token"),
			     "{\"data\": " + aSecret + "}");
			send(RequestBuilder.post(aVault.getApiUrl() + "/secret/data/wrong").setHeader("X-Vault-Token", "root-token"),
			     "{\"data\": {\"username\": \"" + aUser + "\", \"password\": \"not-" + aPassword + "\"}}");
			AWSSecretsManagerClient.builder()
			                       .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
			                       .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(aAws.getUrl(), "eu-west-1"))
			                       .build()
			                       .createSecret(new CreateSecretRequest().withName("pg").withSecretString(aSecret));
			final String aToken;
			try (CloseableHttpClient aClient = HttpClients.createDefault()) {
				aToken = new com.fasterxml.jackson.databind.ObjectMapper().readTree(aClient.execute(
					RequestBuilder.post(aAzure.getUrl() + "/tenant/oauth2/token")
					              .setEntity(new StringEntity("grant_type=client_credentials&client_id=app-id&client_secret=app-secret",
					                                          ContentType.APPLICATION_FORM_URLENCODED)).build()).getEntity().getContent())
				                                                                  .path("access_token").asText();
			}
			final String aVersion;
			try (CloseableHttpClient aClient = HttpClients.createDefault()) {
				final String aId = new com.fasterxml.jackson.databind.ObjectMapper().readTree(aClient.execute(
					RequestBuilder.put(aAzure.getUrl() + "/secrets/pg?api-version=7.4").setHeader("Authorization", "Bearer " + aToken)
					              .setEntity(new StringEntity(new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode()
					                                                                                        .put("value", aSecret).toString(),
					                                          ContentType.APPLICATION_JSON)).build()).getEntity().getContent())
				                                                                    .path("id").asText();
				aVersion = aId.substring(aId.lastIndexOf('/') + 1);
			}

			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			final Properties aVaultSource = new Properties();
			aVaultSource.setProperty("jdbc.url", aUrl);
			aVaultSource.setProperty("secrets.manager", "vault");
			aVaultSource.setProperty("secrets.hashicorp.vault.url", aVault.getApiUrl());
			aVaultSource.setProperty("secrets.hashicorp.vault.token", "root-token");
			aVaultSource.setProperty("secrets.key", "secret/data/pg");
			aTest.login();
			aRegistry.addDataSource("pg_vault", aVaultSource, false, false);
			assertEquals(aUser, currentUser(aTest, aRegistry, "pg_vault"));

			final Properties aAwsSource = new Properties();
			aAwsSource.setProperty("jdbc.url", aUrl);
			aAwsSource.setProperty("secrets.manager", "aws");
			aAwsSource.setProperty("secrets.aws.manager", "eu-west-1");
			aAwsSource.setProperty("secrets.aws.endpoint", aAws.getUrl());
			aAwsSource.setProperty("secrets.aws.access.key", "key");
			aAwsSource.setProperty("secrets.aws.secret.key", "secret");
			aAwsSource.setProperty("secrets.key", "pg");
			aTest.login();
			aRegistry.addDataSource("pg_aws", aAwsSource, false, false);
			assertEquals(aUser, currentUser(aTest, aRegistry, "pg_aws"));

			final Properties aAzureSource = new Properties();
			aAzureSource.setProperty("jdbc.url", aUrl);
			aAzureSource.setProperty("secrets.manager", "azure");
			aAzureSource.setProperty("secrets.azure.url", aAzure.getUrl());
			aAzureSource.setProperty("secrets.azure.login.url", aAzure.getUrl());
			aAzureSource.setProperty("secrets.azure.tenant.id", "tenant");
			aAzureSource.setProperty("secrets.azure.client.id", "app-id");
			aAzureSource.setProperty("secrets.azure.client.secret", "app-secret");
			aAzureSource.setProperty("secrets.key", "pg");
			aAzureSource.setProperty("secrets.version", aVersion);
			aTest.login();
			aRegistry.addDataSource("pg_azure", aAzureSource, false, false);
			assertEquals(aUser, currentUser(aTest, aRegistry, "pg_azure"));

			// a secret with another password, a secret that is not there, a refused application: no source
			for (String[] aWrong : new String[][] { { "secrets.key", "secret/data/wrong", "password authentication failed" },
			                                        { "secrets.key", "secret/data/none", "Failed to get Vault credentials" },
			                                        { "secrets.hashicorp.vault.token", "other-token", "Failed to get Vault credentials" } }) {
				final Properties aSource = (Properties) aVaultSource.clone();
				aSource.setProperty(aWrong[0], aWrong[1]);
				aTest.login();
				final String aName = "pg_" + aWrong[1].replaceAll("\\W", "_");
				final RuntimeException aError = assertThrows(RuntimeException.class, () -> {
					aRegistry.addDataSource(aName, aSource, false, false);
					currentUser(aTest, aRegistry, aName);
				});
				assertTrue(aError.getMessage().contains(aWrong[2]), aError.getMessage());
			}
		}
	}

	/**
	 * The credentials of a JDBC data source taken from Google Secret Manager (its stand-in, a gRPC server on loopback,
	 * the secret written through its API), the service account key a throwaway one made here, or none; a secret that is
	 * not there gives no source.
	 */
	@Test
	public void credentialsFromGoogleSecretManager() throws Exception {
		final String[] aPostgresql = postgresql();
		final KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
		aGenerator.initialize(2048);
		final String aKey = "-----BEGIN PRIVATE KEY-----\n"
		                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
		                            .encodeToString(aGenerator.generateKeyPair().getPrivate().getEncoded())
		                    + "\n-----END PRIVATE KEY-----\n";
		final String aServiceAccount = new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode()
			.put("type", "service_account").put("project_id", "proj").put("private_key_id", "key-1").put("private_key", aKey)
			.put("client_email", "reader@proj.iam.gserviceaccount.com").put("client_id", "1")
			.put("token_uri", "http://127.0.0.1:1/token").toString();

		try (GoogleSecretManagerStandIn aGoogle = GoogleSecretManagerStandIn.start(0);
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			try (SecretManagerServiceClient aClient = SecretManagerServiceClient.create(
				SecretManagerServiceSettings.newBuilder().setCredentialsProvider(NoCredentialsProvider.create())
				                            .setTransportChannelProvider(InstantiatingGrpcChannelProvider.newBuilder().setEndpoint(aGoogle.getEndpoint())
				                                                                                         .setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build())
				                            .build())) {
				aClient.createSecret(ProjectName.of("proj"), "pg", Secret.getDefaultInstance());
				aClient.addSecretVersion(SecretName.of("proj", "pg"), SecretPayload.newBuilder().setData(ByteString.copyFromUtf8(
					"{\"username\": \"" + aPostgresql[1] + "\", \"password\": \"" + aPostgresql[2] + "\"}")).build());
			}

			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			final Properties aSource = new Properties();
			aSource.setProperty("jdbc.url", aPostgresql[0]);
			aSource.setProperty("secrets.manager", "google");
			aSource.setProperty("secrets.google.endpoint", aGoogle.getEndpoint());
			aSource.setProperty("secrets.google.project.id", "proj");
			aSource.setProperty("secrets.google.key", aServiceAccount);
			aSource.setProperty("secrets.key", "pg");
			aSource.setProperty("secrets.version", "latest");
			aTest.login();
			aRegistry.addDataSource("pg_google", aSource, false, false);
			assertEquals(aPostgresql[1], currentUser(aTest, aRegistry, "pg_google"));

			aSource.setProperty("secrets.key", "none");
			aTest.login();
			final RuntimeException aError = assertThrows(RuntimeException.class, () -> {
				aRegistry.addDataSource("pg_none", aSource, false, false);
				currentUser(aTest, aRegistry, "pg_none");
			});
			assertTrue(String.valueOf(aError.getMessage()).contains("NOT_FOUND"), aError.getMessage());

			// the emulator needs no service account key
			aSource.remove("secrets.google.key");
			aSource.setProperty("secrets.key", "pg");
			aTest.login();
			aRegistry.addDataSource("pg_emulator", aSource, false, false);
			assertEquals(aPostgresql[1], currentUser(aTest, aRegistry, "pg_emulator"));
		}
	}
}
