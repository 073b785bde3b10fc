/*
 * Tests the HTTP server that the kernel's newServer builder binds. Each test starts its own
 * TestKernel in a fresh home and binds on loopback port 0, so the operating system picks a free
 * port, which is read back from getAddress. Requests go through java.net.http by way of get and
 * preflight, which add Basic credentials and headers, or through the admin and database clients.
 * The tests cover the status codes of authentication and routing, disabled security, TLS with
 * stores made by the JDK's keytool, CORS preflights, remote shutdown and the two access log
 * formats. tls sets JVM-wide trust store properties and clears them in finally blocks so they do
 * not leak into other tests.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.logging.LogOptions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import shadow.com.google.common.google.common.collect.ImmutableList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server program's HTTP server: bound by the kernel's server builder behind the licence check, it answers
 * requests as the user of their credentials.
 */
public class UndertowServerTest {

	/**
	 * An instance field, so each test gets a new directory and its kernel a new home.
	 */
	@TempDir
	Path mHome;

	@Test
	public void serverAnswers() throws Exception {
		// Resources close in reverse order, so the server stops before the kernel does.
		try (TestKernel aKernel = TestKernel.start(mHome.toFile());
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			assertTrue(aServer.isRunning());
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
			// Port 0 was asked for, and a nonzero port shows the server really bound.
			assertNotEquals(0, aPort);

			final HttpResponse<String> aWho = get(aPort, "/admin/status/whoami", "admin:admin");
			assertEquals(200, aWho.statusCode());
			// whoami answers with the name of the user the credentials log in.
			assertEquals("admin", aWho.body());

			final HttpResponse<String> aAnonymous = get(aPort, "/admin/status/whoami", null);
			assertEquals(401, aAnonymous.statusCode());
			// A request with no credentials gets 401 with a WWW-Authenticate challenge, so a
			// client knows to send Basic credentials.
			assertTrue(aAnonymous.headers().firstValue("WWW-Authenticate").isPresent());
			// A wrong password is also 401.
			assertEquals(401, get(aPort, "/admin/status/whoami", "admin:wrong").statusCode());
			// Valid credentials on an unknown path give 404, so routing is checked apart from
			// authentication.
			assertEquals(404, get(aPort, "/admin/nothing", "admin:admin").statusCode());

			// the status of an unknown database and of a bad argument, an ask in the format accepted, the consistency
			// of the database's graphs without graphs named
			assertEquals(404, get(aPort, "/nothing/size", "admin:admin").statusCode());
			// Created through the kernel directly, not over HTTP.
			aKernel.login().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "u1"));
			// The update is sent as a GET parameter; it makes C and D disjoint in the schema graph
			// and types urn:a as both, which makes the data inconsistent.
			assertEquals(200, get(aPort, "/u1/update?update=" + URLEncoder.encode("insert data { graph <tag:drasator:api:context:schema> { <urn:C> <http://www.w3.org/2002/07/owl#disjointWith> <urn:D> } <urn:a> a <urn:C>, <urn:D> }", StandardCharsets.UTF_8), "admin:admin").statusCode());
			// An input value the endpoint does not accept gives 400, not 500.
			assertEquals(400, get(aPort, "/u1/model?input=nothing", "admin:admin").statusCode());
			assertTrue(get(aPort, "/u1/query?query=" + URLEncoder.encode("ask { ?s ?p ?o }", StandardCharsets.UTF_8), "admin:admin", "Accept", "*/*").body().contains("true"));
			// "false" because the update above made a resource of two disjoint classes.
			assertEquals("false", get(aPort, "/u1/reasoning/consistency", "admin:admin").body());

			// Stopped by hand to show isRunning turns false; try-with-resources still closes it
			// afterwards.
			aServer.stop();
			assertFalse(aServer.isRunning());
		}
	}

	/**
	 * With security disabled (a server setting of the home) a request needs no credentials.
	 */
	@Test
	public void securityDisabled() throws Exception {
		// The setting is passed as a kernel option of the home, not as an option of the server
		// builder.
		try (TestKernel aKernel = TestKernel.start(mHome.toFile(), Options.create().set(ServerOptions.SECURITY_DISABLED, true));
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
			final HttpResponse<String> aAnonymous = get(aPort, "/admin/databases", null);
			// The body is the failure message, so a refusal shows why.
			assertEquals(200, aAnonymous.statusCode(), aAnonymous.body());
		}
	}

	/**
	 * TLS as a user sets it up: a key store named <code>keystore</code> in the home, its password and type and
	 * <code>ssl.required</code> in the home's settings; the HTTP client trusts the server's certificate through its
	 * trust store options and queries over HTTPS. The port serves no plain HTTP.
	 */
	@Test
	public void tls() throws Exception {
		final Path aWork = Files.createDirectories(mHome.resolve("client"));
		keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=localhost",
		        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
		        "-keystore", mHome.resolve("keystore").toString(), "-storepass", "secret1", "-keypass", "secret1");
		// The certificate is exported so that the client side can trust it.
		keytool("-exportcert", "-alias", "server", "-keystore", mHome.resolve("keystore").toString(), "-storepass", "secret1",
		        "-file", aWork.resolve("server.cer").toString());
		// The client trust store lives apart from the home under its own password.
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", aWork.resolve("server.cer").toString(),
		        "-storetype", "PKCS12", "-keystore", aWork.resolve("trust.p12").toString(), "-storepass", "secret2");
		// The settings file of the home makes TLS required and gives the key store's password and
		// type.
		Files.write(mHome.resolve("drasator.properties"),
		            Arrays.asList("ssl.required=true", "javax.net.ssl.keyStorePassword=secret1", "javax.net.ssl.keyStoreType=PKCS12"));

		try (TestKernel aKernel = TestKernel.start(mHome.toFile());
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
			// The IP form matches the SAN ip entry of the certificate.
			final String aUrl = "https://127.0.0.1:" + aPort;

			// without trusting the certificate the client refuses the server
			assertThrows(DrasatorException.class, () -> {
				try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer(aUrl).credentials("admin", "admin").connect()) {
					aAdmin.list();
				}
			});

			final AdminConnection aAdmin;
			final Connection aConn;
			// The trust store properties are JVM-wide; they are set only while the two connections
			// are made.
			System.setProperty("javax.net.ssl.trustStore", aWork.resolve("trust.p12").toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret2");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			try {
				aAdmin = AdminConnectionConfiguration.toServer(aUrl).credentials("admin", "admin").connect();
				aAdmin.newDatabase("tls").create();
				aConn = ConnectionConfiguration.to("tls").server(aUrl).credentials("admin", "admin").connect();
			}
			finally {
				System.clearProperty("javax.net.ssl.trustStore");
				System.clearProperty("javax.net.ssl.trustStorePassword");
				System.clearProperty("javax.net.ssl.trustStoreType");
			}
			try {
				aConn.update("insert data { <urn:tls:s> <urn:tls:p> \"over tls\" }").execute();
				// One triple was inserted, so the size is 1.
				assertEquals(1, aConn.size());
				assertTrue(aConn.ask("ask { ?s <urn:tls:p> \"over tls\" }").execute());
				assertTrue(aAdmin.list().contains("tls"));
			}
			finally {
				aConn.close();
				aAdmin.close();
			}

			// a trust store named without its password is read without the integrity check
			keytool("-importcert", "-noprompt", "-alias", "server", "-file", aWork.resolve("server.cer").toString(),
			        "-storetype", "JKS", "-keystore", aWork.resolve("trust.jks").toString(), "-storepass", "secret3");
			// No password property is set, so the JKS store is read without it.
			System.setProperty("javax.net.ssl.trustStore", aWork.resolve("trust.jks").toString());
			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
			try (AdminConnection aNoPassword = AdminConnectionConfiguration.toServer(aUrl).credentials("admin", "admin").connect()) {
				assertTrue(aNoPassword.list().contains("tls"));
			}
			finally {
				System.clearProperty("javax.net.ssl.trustStore");
				System.clearProperty("javax.net.ssl.trustStoreType");
			}

			// plain HTTP gets no answer on the HTTPS port
			assertThrows(java.io.IOException.class, () -> get(aPort, "/admin/status/whoami", "admin:admin"));
		}
	}

	/**
	 * CORS: a preflight from an allowed origin is answered with that origin, one from another origin is not; remote
	 * shutdown through the admin client is refused by a server that does not allow it, and stops one that does.
	 */
	@Test
	public void corsAndRemoteShutdown() throws Exception {
		// One kernel, two servers: the first allows one CORS origin and keeps remote shutdown at
		// its default, the second refuses remote shutdown.
		try (TestKernel aKernel = TestKernel.start(mHome.toFile());
		     Server aServer = aKernel.drasator().newServer()
		                             .set(ServerOptions.CORS_ALLOWED_ORIGINS, ImmutableList.of("http://app.example"))
		                             .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		     Server aNoShutdown = aKernel.drasator().newServer()
		                                 .set(ServerOptions.REMOTE_SHUTDOWN, false)
		                                 .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();

			final HttpResponse<String> aAllowed = preflight(aPort, "http://app.example");
			// A preflight is answered with 204 and no body.
			assertEquals(204, aAllowed.statusCode());
			assertEquals("http://app.example", aAllowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			// The allowed methods must include POST, the method the preflight asked for.
			assertTrue(aAllowed.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
			final HttpResponse<String> aOther = preflight(aPort, "http://other.example");
			// An origin not in the list gets no Allow-Origin header, so a browser would block it.
			assertFalse(aOther.headers().firstValue("Access-Control-Allow-Origin").isPresent());

			final String aNoShutdownUrl = "http://127.0.0.1:" + ((InetSocketAddress) aNoShutdown.getAddress()).getPort();
			try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer(aNoShutdownUrl).credentials("admin", "admin").connect()) {
				// The refused shutdown reaches the admin client as a DrasatorException, and the
				// server keeps running.
				assertThrows(DrasatorException.class, aAdmin::shutdown);
			}
			assertTrue(aNoShutdown.isRunning());

			try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer("http://127.0.0.1:" + aPort).credentials("admin", "admin").connect()) {
				// This server allows remote shutdown; the call returns before the server has
				// stopped.
				aAdmin.shutdown();
			}
			// Polls at most 100 times 50 ms, that is 5 seconds, and stops as soon as the server is
			// no longer running.
			for (int i = 0; i < 100 && aServer.isRunning(); i++) {
				Thread.sleep(50);
			}
			assertFalse(aServer.isRunning());
		}
	}

	/**
	 * The access log of the home's settings lists each request the server answers (once answered, while the server
	 * runs, without flushing each line), in the combined log format, or as a json object a line.
	 */
	@Test
	public void accessLog() throws Exception {
		// The access log is switched on for the kernel, and the file is DEFAULT_ACCESS_FILE in the
		// home.
		try (TestKernel aKernel = TestKernel.start(mHome.toFile(), Options.create().set(LogOptions.LOG_ACCESS, true))) {
			final Path aLog = mHome.resolve(LogOptions.DEFAULT_ACCESS_FILE);
			try (Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
				final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
				assertEquals(200, get(aPort, "/admin/status/whoami", "admin:admin").statusCode());
				assertEquals(401, get(aPort, "/admin/status/whoami", "admin:wrong").statusCode());
				// Lines are not flushed one by one, so the test waits for both requests to appear
				// instead of reading at once.
				awaitLines(aLog, 2);
			}
			final List<String> aText = Files.readAllLines(aLog);
			// The combined format: client IP, two dashes, bracketed time, quoted request line,
			// status, then the rest.
			assertTrue(aText.get(0).matches("127\\.0\\.0\\.1 - - \\[.+\\] \"GET /admin/status/whoami HTTP/1\\.1\" 200 .+"), aText.get(0));
			// The refused request is logged too, with its 401.
			assertTrue(aText.get(1).contains("\" 401 "), aText.get(1));

			// Options of the server builder override the kernel's: JSON lines in access.json,
			// which is resolved against the home.
			try (Server aServer = aKernel.drasator().newServer()
			                             .set(LogOptions.LOG_ACCESS_TYPE, LogOptions.LOG_FORMAT_JSON)
			                             .set(LogOptions.LOG_ACCESS_FILE, "access.json")
			                             .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
				assertEquals(404, get(((InetSocketAddress) aServer.getAddress()).getPort(), "/admin/nothing", "admin:admin").statusCode());
				awaitLines(mHome.resolve("access.json"), 1);
			}
			final List<String> aJson = Files.readAllLines(mHome.resolve("access.json"));
			final JsonNode aEntry = new ObjectMapper().readTree(aJson.get(0));
			assertEquals("GET /admin/nothing HTTP/1.1", aEntry.get("request").asText());
			// asText gives "404" whether the status is written as a number or a string.
			assertEquals("404", aEntry.get("status").asText());
			assertEquals("127.0.0.1", aEntry.get("ip").asText());
		}
	}

	private static void awaitLines(final Path theLog, final int theCount) throws Exception {
		// Polls at most 600 times 50 ms, that is 30 seconds, stopping early once enough lines
		// exist.
		for (int i = 0; i < 600 && Files.readAllLines(theLog).size() < theCount; i++) {
			Thread.sleep(50);
		}
		// An exact count, so extra lines fail too, with the file's lines as the message.
		assertEquals(theCount, Files.readAllLines(theLog).size(), Files.readAllLines(theLog).toString());
	}

	private static HttpResponse<String> preflight(final int thePort, final String theOrigin) throws Exception {
		// A CORS preflight: OPTIONS with Origin and Access-Control-Request-Method and no
		// credentials.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + thePort + "/admin/databases"))
		                                                  .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
		                                                  .header("Origin", theOrigin)
		                                                  .header("Access-Control-Request-Method", "POST")
		                                                  .build(),
		                                       HttpResponse.BodyHandlers.ofString());
	}

	private static void keytool(final String... theArgs) throws Exception {
		final List<String> aCommand = new java.util.ArrayList<>();
		// The keytool of the running JDK, found from java.home, so the PATH does not matter.
		aCommand.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		aCommand.addAll(Arrays.asList(theArgs));
		// Error output is merged into standard output and read to its end before waitFor, so a
		// full output buffer cannot stall the process.
		final Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
		final String aOutput = new String(aProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit fails the test with keytool's output as the message.
		assertEquals(0, aProcess.waitFor(), aOutput);
	}

	static HttpResponse<String> get(final int thePort, final String thePath, final String theCredentials, final String... theHeaders) throws Exception {
		final HttpRequest.Builder aRequest = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + thePort + thePath));
		if (theHeaders.length > 0) {
			aRequest.headers(theHeaders);
		}
		if (theCredentials != null) {
			// Credentials are given as "user:password", such as "admin:admin", and sent
			// Base64-encoded as Basic authentication.
			aRequest.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(theCredentials.getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}
}
