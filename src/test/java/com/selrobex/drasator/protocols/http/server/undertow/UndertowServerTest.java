package com.selrobex.drasator.protocols.http.server.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.TestKernel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server program's HTTP server: bound by the kernel's server builder behind the licence check, it answers
 * requests as the user of their credentials.
 */
public class UndertowServerTest {

	@TempDir
	Path mHome;

	@Test
	public void serverAnswers() throws Exception {
		try (TestKernel aKernel = TestKernel.start(mHome.toFile());
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			assertTrue(aServer.isRunning());
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
			assertNotEquals(0, aPort);

			final HttpResponse<String> aWho = get(aPort, "/admin/status/whoami", "admin:admin");
			assertEquals(200, aWho.statusCode());
			assertEquals("admin", aWho.body());

			final HttpResponse<String> aAnonymous = get(aPort, "/admin/status/whoami", null);
			assertEquals(401, aAnonymous.statusCode());
			assertTrue(aAnonymous.headers().firstValue("WWW-Authenticate").isPresent());
			assertEquals(401, get(aPort, "/admin/status/whoami", "admin:wrong").statusCode());
			assertEquals(404, get(aPort, "/admin/nothing", "admin:admin").statusCode());

			aServer.stop();
			assertFalse(aServer.isRunning());
		}
	}

	/**
	 * With security disabled (a server setting of the home) a request needs no credentials.
	 */
	@Test
	public void securityDisabled() throws Exception {
		try (TestKernel aKernel = TestKernel.start(mHome.toFile(), Options.create().set(ServerOptions.SECURITY_DISABLED, true));
		     Server aServer = aKernel.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			final int aPort = ((InetSocketAddress) aServer.getAddress()).getPort();
			final HttpResponse<String> aAnonymous = get(aPort, "/admin/databases", null);
			assertEquals(200, aAnonymous.statusCode(), aAnonymous.body());
		}
	}

	static HttpResponse<String> get(final int thePort, final String thePath, final String theCredentials) throws Exception {
		final HttpRequest.Builder aRequest = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + thePort + thePath));
		if (theCredentials != null) {
			aRequest.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(theCredentials.getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}
}
