/*
 * Runs a full SPNEGO login against an in-process Kerby KDC and the kernel's HTTP server, both on
 * loopback. It picks a free TCP port for the KDC and starts it. It then points the JVM-wide
 * krb5.conf property at the file in the KDC work directory and exports a service keytab for the
 * server and a user keytab for the client. Finally it connects, writes and reads one triple, and
 * checks two refusals. The outermost finally puts the property back and stops the KDC, whatever
 * fails inside.
 */
package com.selrobex.drasator.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.security.DrasatorAuthenticationException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos login: a client logs in to the server with SPNEGO (<code>Negotiate</code>), its tickets issued by
 * an embedded KDC (Kerby) on loopback; the server accepts them with its keytab (<code>krb5.keytab</code>).
 */
public class KerberosLoginTest {

	@TempDir
	Path mDir;

	@Test
	public void spnegoLogin() throws Exception {
		final File aKdcDir = mDir.resolve("kdc").toFile();
		aKdcDir.mkdirs();
		final int aKdcPort;
		// Binding port 0 lets the OS pick a free loopback port; the socket is closed at once so
		// the KDC can bind that port itself.
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			aKdcPort = aSocket.getLocalPort();
		}
		final SimpleKdcServer aKdc = new SimpleKdcServer();
		aKdc.setWorkDir(aKdcDir);
		aKdc.setKdcHost("localhost");
		aKdc.setKdcRealm("EXAMPLE.COM");
		// TCP only, so the one port found above is all the KDC listens on.
		aKdc.setAllowUdp(false);
		aKdc.setKdcTcpPort(aKdcPort);
		aKdc.init();
		aKdc.start();

		final String aOldConf = System.getProperty("java.security.krb5.conf");
		// The property is read by the Java Kerberos code on both client and server side; its old
		// value is kept so the finally below can restore it.
		System.setProperty("java.security.krb5.conf", new File(aKdcDir, "krb5.conf").getAbsolutePath());
		try {
			final File aServerKeytab = mDir.resolve("server.keytab").toFile();
			// The service principal's host is localhost, the same host name the client URL uses,
			// since a SPNEGO client asks for a ticket for HTTP/ and the URL's host.
			aKdc.createAndExportPrincipals(aServerKeytab, "HTTP/localhost");
			final File aUserKeytab = mDir.resolve("users.keytab").toFile();
			// Both user principals share one keytab, and only the first gets a matching database
			// user below, which is what lets the second be refused.
			aKdc.createAndExportPrincipals(aUserKeytab, "alice/db", "carol");

			// principals map to users as the server's translation says: alice/db@EXAMPLE.COM is the user alice-db
			final Options aOptions = Options.create()
			                                .set(DrasatorConfiguration.KRB5_KEYTAB, aServerKeytab.getAbsolutePath())
			                                .set(DrasatorConfiguration.KRB5_USERNAME_TRANSLATION, "/:-");
			try (TestKernel aTest = TestKernel.start(mDir.resolve("home").toFile(), aOptions)) {
				final KernelAdminConnection aAdmin = new KernelAdminConnection(aTest.kernel());
				aAdmin.newDatabase("krb").create();
				aAdmin.getUserManager().addUser("alice-db", true, "unused".toCharArray());

				// The server's port is read back from its bound address to build the URL.
				final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				try {
					final String aUrl = "http://localhost:" + ((InetSocketAddress) aServer.getAddress()).getPort();

					final ConnectionCredentials aAlice = ConnectionCredentials.createKrb5Credential(aUserKeytab, "alice/db@EXAMPLE.COM", false);
					try (Connection aConn = ConnectionConfiguration.to("krb").server(aUrl).credentials(aAlice).connect()) {
						// A write followed by a read over the same connection shows the login
						// gives working access, not only a completed handshake.
						aConn.update("insert data { <urn:krb:s> <urn:krb:p> \"o\" }").execute();
						try (SelectQueryResult aResult = aConn.select("select ?o { <urn:krb:s> <urn:krb:p> ?o }").execute()) {
							assertTrue(aResult.hasNext());
							assertEquals(Values.literal("o"), aResult.next().get("o"));
						}
					}

					// a principal the KDC knows but without a user is refused, and so is a password once Kerberos is on
					// (credentials from a supplier, as a client renewing its tickets gives them)
					assertThrows(DrasatorAuthenticationException.class, () -> ConnectionConfiguration.to("krb").server(aUrl)
					                                                                                   .credentialSupplier(() -> ConnectionCredentials.createKrb5Credential(aUserKeytab, "carol@EXAMPLE.COM", false))
					                                                                                   .connect().close());
					// size() makes a request after connecting, so the password is refused at
					// whichever step rejects it.
					assertThrows(DrasatorAuthenticationException.class, () -> ConnectionConfiguration.to("krb").server(aUrl).credentials("alice-db", "unused").connect().size());
				}
				finally {
					aServer.stop();
				}
			}
		}
		finally {
			// With no earlier value the property is cleared, since System.setProperty refuses a
			// null value.
			if (aOldConf == null) {
				System.clearProperty("java.security.krb5.conf");
			}
			else {
				System.setProperty("java.security.krb5.conf", aOldConf);
			}
			aKdc.stop();
		}
	}
}
