/*
 * Logs in to a kernel started in a fresh home in several ways and checks who the current user is,
 * or that the login is refused. One test covers password, self-issued API token, verified Kerberos
 * principal and JMX credentials. Another covers JWTs from an outside issuer set in a YAML file.
 * Others cover the admin password taken from the settings, security turned off, and an LDAP realm
 * served by an in-memory directory, including changes to role mappings at run time. The static
 * helpers build signed tokens, turn a refused login into false, and poll until a condition holds.
 */
package com.selrobex.drasator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;
import com.selrobex.drasator.security.ldap.LDAPSecurityOptions;
import com.selrobex.drasator.security.token.ApiTokenOptions;
import com.selrobex.drasator.security.token.ApiTokenRealm;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.shiro.subject.Subject;
import org.mindrot.jbcrypt.BCrypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Logging in to the kernel: by password, by an API token, as a verified Kerberos principal, over JMX, with security
 * disabled, through the LDAP realm;
 * whoami.
 */
public class LoginTest {

	@TempDir
	Path mHome;

	@Test
	public void passwordAndTokenLogin() throws Exception {
		// API tokens with the default configuration (the server signs its own); JMX over RMI on a free port
		final int aJmxPort;
		// Binding port 0 on loopback makes the OS pick a free port. The socket closes when the
		// block ends, so the kernel's JMX server can bind that port.
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			aJmxPort = aSocket.getLocalPort();
		}
		// RMI stubs carry this host name, and pinning it to loopback makes the client dial the
		// same address; the finally block clears it so later tests in the JVM do not see it.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The JMX reporter with remote access on the chosen port is what later accepts the
		// JMXConnector below.
		final Options aOptions = Options.create()
		                                .set(Metrics.METRICS_REPORTER, "jmx")
		                                .set(Metrics.METRICS_JMX_REMOTE_ACCESS, true)
		                                .set(Metrics.METRICS_JMX_PORT, aJmxPort);
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), aOptions)) {
			final Kernel aKernel = aTest.kernel();
			new KernelAdminConnection(aKernel).getUserManager().addUser("alice", false, "alicepw".toCharArray());

			final Subject aAlice = aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
			// whoami reports the subject of the latest login on the kernel, so it turns to alice
			// right after her login.
			assertEquals("alice", new KernelAdminConnection(aKernel).whoami());
			assertEquals("alice", aAlice.getPrincipal());

			// A wrong password and an unknown user both end in the same exception type.
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "alice", "wrong".toCharArray()));
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "nobody", "alicepw".toCharArray()));

			// The test kernel's own login comes back before the token is created for alice.
			aTest.login();
			final String aToken = aKernel.getApiTokenManager().createNewToken("alice");
			aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, aToken));
			assertEquals("alice", new KernelAdminConnection(aKernel).whoami());
			// a token whose signature is changed in its first character (the last one carries only four bits of it)
			final int aSignature = aToken.lastIndexOf('.') + 1;
			// Worked: if the signature begins with 'A' it becomes 'B', and any other first
			// character becomes 'A', so the signature always differs from the issued one;
			// "h.p.Axyz" becomes "h.p.Bxyz".
			final String aTampered = aToken.substring(0, aSignature) + (aToken.charAt(aSignature) == 'A' ? 'B' : 'A') + aToken.substring(aSignature + 1);
			assertThrows(DrasatorAuthenticationException.class,
			             () -> aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, aTampered)));

			// a Kerberos principal the server has verified logs in as the user it stands for, without a password
			aKernel.login("127.0.0.1", new Krb5AuthenticationToken("alice@EXAMPLE.COM", "alice"));
			assertEquals("alice", new KernelAdminConnection(aKernel).whoami());
			// A verified principal still needs a matching user, so nobody is refused.
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", new Krb5AuthenticationToken("nobody@EXAMPLE.COM", "nobody")));

			// JMX clients log in with a user's password
			final JMXServiceURL aUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + aJmxPort + "/jmxrmi");
			// The credentials are a user name and password pair; finding any bean in the Drasator
			// domain shows the connection reached the kernel's beans.
			try (JMXConnector aJmx = JMXConnectorFactory.connect(aUrl, Map.of(JMXConnector.CREDENTIALS, new String[] { "alice", "alicepw" }))) {
				assertTrue(aJmx.getMBeanServerConnection().queryNames(new ObjectName("Drasator:*"), null).size() > 0);
			}
			// The JMX client receives a refused login as a SecurityException, not as the kernel's
			// authentication exception.
			assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(aUrl, Map.of(JMXConnector.CREDENTIALS, new String[] { "alice", "wrong" })));
		}
		finally {
			System.clearProperty("java.rmi.server.hostname");
		}
	}

	@Test
	public void tokensOfAnotherIssuer() throws Exception {
		// an identity provider signs tokens (HS256 here, or RS256 checked with its public key alone) whose groups claim
		// names roles; unknown users are added
		final KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
		// Only the public half of this 2048-bit pair goes to the server, in the PEM file; the
		// private half stays in the test to sign RS256 tokens.
		aGenerator.initialize(2048);
		final KeyPair aRsa = aGenerator.generateKeyPair();
		// The PEM holds the Base64 of the key's X.509 encoding between the public-key markers, on
		// one line.
		final Path aPublicKey = Files.writeString(Files.createTempFile(mHome.getParent(), "idp", ".pem"), "-----BEGIN PUBLIC KEY-----\n"
		                                          + Base64.getEncoder().encodeToString(aRsa.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
		final Path aJwtConf = Files.createTempFile(mHome.getParent(), "jwt", ".yaml");
		// The issuer key matches the iss claim that idpToken writes. The email claim becomes the
		// user name, the groups claim becomes the roles, unknown users are created, and HS256 with
		// a shared secret and RS256 with the PEM key are both accepted.
		Files.writeString(aJwtConf, "issuers:\n" +
		                            "  http://idp.test:\n" +
		                            "    audience: drasator-test\n" +
		                            "    usernameField: email\n" +
		                            "    rolesClaimPath: groups\n" +
		                            "    autoCreateUsers: true\n" +
		                            "    algorithms:\n" +
		                            "      HS256:\n" +
		                            "        secret: idpsecret\n" +
		                            "      RS256:\n" +
		                            "        publicKey: " + aPublicKey + "\n", StandardCharsets.UTF_8);
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(ApiTokenOptions.JWT_CONFIG, aJwtConf.toString()))) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "tokdb"));

			// The token names reader and a role that does not exist; the login still succeeds
			// through reader alone.
			aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, idpToken("dave@idp.test", "drasator-test", "idpsecret", "reader", "nosuchrole")));
			assertEquals("dave@idp.test", new KernelAdminConnection(aKernel).whoami());
			// the reader role of the token reads every database
			try (DatabaseConnection aConn = aKernel.getConnection("tokdb", Options.empty());
			     SelectQueryResult aResult = aConn.select("select * { ?s ?p ?o }").execute()) {
				// The new database is empty, so the read succeeds and returns no rows.
				assertFalse(aResult.hasNext());
			}
			// Signing needs only the private key, so the public one is null here; the server
			// checks the signature with the PEM file.
			aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, idpToken("dave@idp.test", "drasator-test", Algorithm.RSA256(null, (RSAPrivateKey) aRsa.getPrivate()), "reader")));
			assertEquals("dave@idp.test", new KernelAdminConnection(aKernel).whoami());
			aTest.login();
			// The admin login is restored before the user manager is asked whether dave was
			// auto-created.
			assertTrue(aKernel.getUserManager().isUserAutoCreated("dave@idp.test"));

			// no role that exists, another audience, another key: refused
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, idpToken("erin@idp.test", "drasator-test", "idpsecret", "nosuchrole"))));
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, idpToken("dave@idp.test", "other", "idpsecret", "reader"))));
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", new HeaderKeyToken(ApiTokenRealm.HEADER, idpToken("dave@idp.test", "drasator-test", "forged", "reader"))));
		}
	}

	/**
	 * HS256 overload: builds an HMAC algorithm from the shared secret and delegates to the general
	 * builder.
	 */
	private static String idpToken(final String theEmail, final String theAudience, final String theSecret, final String... theGroups) {
		return idpToken(theEmail, theAudience, Algorithm.HMAC256(theSecret), theGroups);
	}

	private static String idpToken(final String theEmail, final String theAudience, final Algorithm theAlgorithm, final String... theGroups) {
		// Issuer, audience, email and groups are the claims the YAML reads. The subject is derived
		// from the email's hash, and expiry is one minute ahead so the token stays valid for the
		// test.
		return JWT.create()
		          .withIssuer("http://idp.test")
		          .withAudience(theAudience)
		          .withSubject("u-" + theEmail.hashCode())
		          .withClaim("email", theEmail)
		          .withArrayClaim("groups", theGroups)
		          .withExpiresAt(new Date(System.currentTimeMillis() + 60_000))
		          .sign(theAlgorithm);
	}

	/**
	 * Returns true when the login goes through, and false only on a refused login, so other
	 * exceptions still propagate. A success leaves that user logged in.
	 */
	private static boolean canLogIn(final Kernel theKernel, final String theUser, final String thePassword) {
		try {
			theKernel.login("127.0.0.1", theUser, thePassword.toCharArray());
			return true;
		}
		catch (DrasatorAuthenticationException e) {
			return false;
		}
	}

	/**
	 * Waits (10 s at most) for a change the kernel makes on its own threads
	 */
	private static void eventually(final Callable<Boolean> theCondition) throws Exception {
		// The condition is checked before the first sleep, so a condition that already holds
		// returns at once. Otherwise it is rechecked every 100 ms until the assertion fails after
		// the deadline.
		final long aDeadline = System.currentTimeMillis() + 10_000;
		while (!theCondition.call()) {
			assertTrue(System.currentTimeMillis() < aDeadline, "timed out");
			Thread.sleep(100);
		}
	}

	@Test
	public void adminPasswordOfTheSettings() throws Exception {
		// the superuser of a new home gets the password the settings name, so the start's admin/admin is refused
		assertThrows(DrasatorAuthenticationException.class,
		             () -> TestKernel.start(mHome.toFile(), Options.create().set(DrasatorConfiguration.ADMIN_PASSWORD, "adminpw")));
		// A second start on the same home with security off avoids the refused admin/admin login,
		// and shows that the failed first start had already stored the password.
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(ServerOptions.SECURITY_DISABLED, true))) {
			final User aAdmin = DefaultSecurityResourceFactory.Instance.createUser("admin");
			// BCrypt.checkpw hashes the candidate with the salt kept in the stored hash and
			// compares the results.
			assertTrue(BCrypt.checkpw("adminpw", aTest.injector().getInstance(SystemSecurityManager.class).encryptedPassword(aAdmin)));
		}
	}

	@Test
	public void securityDisabled() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(ServerOptions.SECURITY_DISABLED, true))) {
			final Kernel aKernel = aTest.kernel();
			// any name and password pass, with every permission
			final Subject aSomeone = aKernel.login("127.0.0.1", "someone", "anything".toCharArray());
			assertEquals("someone", new KernelAdminConnection(aKernel).whoami());
			// SU is the superuser permission, so the made-up user is allowed everything.
			assertTrue(aSomeone.isPermitted(ShiroUtils.SU));
			// the anonymous user of this mode is made at the start
			aKernel.login("127.0.0.1", "root", "".toCharArray());
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "nosec"));
			// Only the database created just above exists in this home, so the list has one entry.
			assertEquals(1, aKernel.list().size());
		}
	}

	@Test
	public void ldapRealm() throws Exception {
		final InMemoryDirectoryServerConfig aConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// These bind credentials are the ones the realm uses for its own searches, set below as
		// SECURITY_PRINCIPAL and SECURITY_CREDENTIALS.
		aConfig.addAdditionalBindCredentials("cn=Directory Manager", "dmpw");
		// Port 0 lets the OS choose, and getListenPort gives the port for the provider URL.
		aConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		final InMemoryDirectoryServer aServer = new InMemoryDirectoryServer(aConfig);
		aServer.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		aServer.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		aServer.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		// admin is also in the directory because the kernel's start logs admin in through the
		// realm; each user gets a plain userPassword.
		for (String[] aUser : new String[][] { { "admin", "admin" }, { "alice", "alicepw" }, { "bob", "bobpw" }, { "carol", "carolpw" } }) {
			aServer.add("dn: uid=" + aUser[0] + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
			            "uid: " + aUser[0], "cn: " + aUser[0], "sn: " + aUser[0], "userPassword: " + aUser[1]);
		}
		// This group is the SUPERUSERS_GROUP below.
		aServer.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins", "member: uid=admin,ou=people,dc=example,dc=com");
		// readers and team list each other (nested groups are expanded below)
		aServer.add("dn: cn=readers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: readers", "member: uid=alice,ou=people,dc=example,dc=com",
		            "member: cn=team,ou=groups,dc=example,dc=com");
		// carol is only in team, so her login at the end of the block succeeds only through team's
		// membership in readers. The two groups list each other, so the nested expansion also
		// meets a cycle here.
		aServer.add("dn: cn=team,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: team", "member: uid=carol,ou=people,dc=example,dc=com",
		            "member: cn=readers,ou=groups,dc=example,dc=com");
		// bob is in the directory but, at first, in no mapped group.
		aServer.add("dn: cn=others,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: others", "member: uid=bob,ou=people,dc=example,dc=com");
		aServer.startListening();
		try {
			// The user DN template turns a login name into a DN, for example alice into
			// uid=alice,ou=people,dc=example,dc=com. The role mapping links reader to the readers
			// group, and GROUPS_IGNORE_NESTED false makes nested groups count.
			final Options aOptions = Options.create()
			                                .set(SecurityOptions.REALMS, "ldap")
			                                .set(LDAPSecurityOptions.PROVIDER_URL, "ldap://127.0.0.1:" + aServer.getListenPort())
			                                .set(LDAPSecurityOptions.SECURITY_PRINCIPAL, "cn=Directory Manager")
			                                .set(LDAPSecurityOptions.SECURITY_CREDENTIALS, "dmpw")
			                                .set(LDAPSecurityOptions.USER_DN_TEMPLATES, "\"uid={0},ou=people,dc=example,dc=com\"")
			                                .set(LDAPSecurityOptions.ROLE_MAPPINGS, "\"reader\":\"cn=readers,ou=groups,dc=example,dc=com\"")
			                                .set(LDAPSecurityOptions.SUPERUSERS_GROUP, "cn=admins,ou=groups,dc=example,dc=com")
			                                .set(LDAPSecurityOptions.GROUPS_IGNORE_NESTED, false);
			// the start logs admin in through the directory
			try (TestKernel aTest = TestKernel.start(mHome.toFile(), aOptions)) {
				final Kernel aKernel = aTest.kernel();
				assertEquals("alice", aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray()).getPrincipal());
				assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "alice", "wrong".toCharArray()));
				assertEquals("carol", aKernel.login("127.0.0.1", "carol", "carolpw".toCharArray()).getPrincipal());
				// in the directory but in no mapped group
				assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "bob", "bobpw".toCharArray()));

				// the superusers' group may create a database; alice reads it through the role of her group
				aTest.login();
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "ldapdb"));
				// alice's only role is the one her group maps to.
				assertEquals(ImmutableList.of("reader"), ImmutableList.copyOf(aKernel.getUserManager().getUserRoles("alice")));
				aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
				try (DatabaseConnection aConn = aKernel.getConnection("ldapdb", Options.empty());
				     SelectQueryResult aResult = aConn.select("select * { ?s ?p ?o }").execute()) {
					assertFalse(aResult.hasNext());
				}
				aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
				// A reader is authenticated but has no right to create a database, so this is an
				// authorization error and not an authentication error.
				assertThrows(DrasatorAuthorizationException.class, () -> aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "alicedb")));

				// a changed group mapping applies without a restart (the realm hears of it on the kernel's event bus):
				// bob's group now gives the reader role
				aTest.login();
				// The mapping value becomes a list, so both readers and others now give reader.
				aKernel.setConfigurationProperty(LDAPSecurityOptions.ROLE_MAPPINGS.getName(),
				                                 "\"reader\":[\"cn=readers,ou=groups,dc=example,dc=com\",\"cn=others,ou=groups,dc=example,dc=com\"]");
				// The new mapping takes effect on other threads, so bob's login is polled instead
				// of being tried once.
				eventually(() -> canLogIn(aKernel, "bob", "bobpw"));

				// a user who leaves the mapped groups loses the permissions given to him
				aTest.login();
				// bob gets a write permission of his own on ldapdb, which must disappear when he
				// leaves the mapped groups.
				aKernel.getPermissionManager().addUserPerm(Permissions.of("bob").write().database().on("ldapdb"));
				final SystemSecurityManager aSecurity = aTest.injector().getInstance(SystemSecurityManager.class);
				// Matches any stored permission whose subject is the user bob, whatever it grants.
				final Callable<Boolean> aBobHasPermissions = () -> aSecurity.permissions().stream().anyMatch(p -> p.subject() instanceof User && ((User) p.subject()).name().equals("bob"));
				assertTrue(aBobHasPermissions.call());
				// Going back to the single-group mapping takes bob out of every mapped group.
				aKernel.setConfigurationProperty(LDAPSecurityOptions.ROLE_MAPPINGS.getName(), "\"reader\":\"cn=readers,ou=groups,dc=example,dc=com\"");
				eventually(() -> !aBobHasPermissions.call());
				eventually(() -> !canLogIn(aKernel, "bob", "bobpw"));
			}
		}
		finally {
			// The in-memory directory is shut down in finally even when an assertion fails; true
			// also closes its open connections.
			aServer.shutDown(true);
		}
	}
}
