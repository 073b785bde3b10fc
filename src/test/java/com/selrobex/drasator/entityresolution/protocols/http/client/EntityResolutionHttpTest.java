package com.selrobex.drasator.entityresolution.protocols.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import com.drasator.stub.emrserverless.EmrServerlessStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.externalcompute.ExternalComputeTest;
import com.selrobex.drasator.security.DrasatorAuthorizationException;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity resolution over HTTP: the client's resolveEntities asks the server, which submits the unsupervised
 * entity resolution job with the request's options to the external compute it names (EMR Serverless, the stand-in of
 * stubs/emr-serverless on loopback).
 */
public class EntityResolutionHttpTest {

	@TempDir
	Path mHome;

	@Test
	public void resolveEntitiesOnExternalCompute() throws Exception {
		try (EmrServerlessStandIn aEmr = EmrServerlessStandIn.start(0, 2_000);
		     TestKernel aKernel = TestKernel.start(mHome.toFile());
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// The real port is read back from the bound address, since binding to port 0 leaves it
			// unknown until now.
			final String aUrl = "http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort();
			try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer(aUrl).credentials("admin", "admin").connect()) {
				aAdmin.newDatabase("erdb").create();
				// No rights on erdb are granted to this user, and the refused call below relies on
				// that.
				aAdmin.getUserManager().addUser("nobody", false, "nobody".toCharArray());
			}

			final String aCompute = ExternalComputeTest.compute(aEmr, aUrl);
			final Properties aConfig = new Properties();
			// This threshold must show up as "0.85" among the submitted job's arguments.
			aConfig.setProperty("drasator.er.similarity.threshold", "0.85");

			// a user without rights on the database is refused
			try (Connection aConn = ConnectionConfiguration.to("erdb").server(aUrl).credentials("nobody", "nobody").connect()) {
				assertThrows(DrasatorAuthorizationException.class, () -> aConn.as(EntityResolutionConnection.class).resolveEntities(
						null, "select ?p { ?p a ?c }", "p", aCompute, null, EntityResolutionType.UNSUPERVISED, false, new Properties()));
			}

			try (Connection aConn = ConnectionConfiguration.to("erdb").server(aUrl).credentials("admin", "admin").connect()) {
				final EntityResolutionConnection aER = aConn.as(EntityResolutionConnection.class);
				// The filter carries a non-ASCII literal, so the argument check below can see it
				// arrive intact.
				aER.resolveEntities("urn:er:matches", "select ?person ?name { ?person <urn:er:name> ?name FILTER(?name != \"Ζωή\") }", "person", aCompute,
				                    "urn:er:sameAs", EntityResolutionType.UNSUPERVISED, true, aConfig);

				// without a compute the server refuses the request
				assertThrows(DrasatorException.class, () -> aER.resolveEntities(null, "select ?p { ?p a ?c }", "p", null, null,
				                                                                EntityResolutionType.UNSUPERVISED, false, new Properties()));
			}

			final JsonNode aRuns;
			try (CloseableHttpClient aClient = HttpClients.createDefault()) {
				// path returns a missing node rather than null when jobRuns is absent. Its size is
				// then 0, so the assertion fails with the response text instead of throwing.
				aRuns = new ObjectMapper().readTree(aClient.execute(RequestBuilder.get(aEmr.getUrl() + "/applications/app1/jobruns").build())
				                                           .getEntity().getContent()).path("jobRuns");
			}
			assertEquals(1, aRuns.size(), aRuns.toString());
			final JsonNode aSubmit = aRuns.get(0).path("jobDriver").path("sparkSubmit");
			assertTrue(aSubmit.path("sparkSubmitParameters").asText().contains("com.drasator.spark.entityresolution.UnsupervisedER"), aSubmit.toString());
			// The arguments are read as JSON text and URL-decoded, so each expected part matches
			// whether or not the server percent-encoded it.
			final String aArguments = URLDecoder.decode(aSubmit.path("entryPointArguments").toString(), StandardCharsets.UTF_8);
			// The parts are the database, part of the query, its literal, the two IRIs passed to
			// resolveEntities, the threshold and the server URL.
			for (String aPart : new String[] { "erdb", "?person <urn:er:name> ?name", "Ζωή", "urn:er:matches", "urn:er:sameAs", "0.85", aUrl }) {
				assertTrue(aArguments.contains(aPart), aPart + " in " + aArguments);
			}
		}
	}
}
