/*
 * Covers users, roles and permissions through the kernel's admin connection and database
 * connections. The first test covers the password policy, read access by role, named graph
 * security on reads and writes, masking of a sensitive property, and loss of access when a role is
 * removed. The second covers user management rules and the third checks that security data
 * survives a restart. Every helper logs in on the current thread, either as admin through admin()
 * or as alice in add and select. So after any helper call the thread acts as that user, and the
 * tests call admin() again before each admin step.
 */
package com.selrobex.drasator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Users, roles and permissions through the kernel: the password policy, read permission on a database given by a
 * role, named graph security and sensitive properties.
 */
public class PermissionsTest {

	@TempDir
	Path mHome;

	/**
	 * NAME is readable by any reader. SSN is the property made sensitive for the database, so its
	 * values are masked.
	 */
	private static final IRI NAME = Values.iri("urn:name");

	private static final IRI SSN = Values.iri("urn:ssn");

	@Test
	public void whatIsAllowedPassesAndTheRestIsRefused() throws Exception {
		// The minimum length is set to six, which separates "abc" (refused) from "alicepw" (seven,
		// accepted).
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(DrasatorConfiguration.PASSWORD_LENGTH_MIN, 6))) {
			final Kernel aKernel = aTest.kernel();

			aKernel.createDatabase(Metadata.create()
			                               .set(DatabaseOptions.NAME, "secdb")
			                               .set(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED, true)
			                               .set(SecurityOptions.SENSITIVE_PROPERTIES, ImmutableSet.of(SSN)));
			try (DatabaseConnection aConn = aKernel.getConnection("secdb", Options.empty())) {
				aConn.begin();
				// Sam's name and SSN go in g1 and Tim's name in g2, so graph permissions decide
				// which rows alice sees.
				aConn.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(Values.iri("urn:sam"), NAME, Values.literal("Sam"), Values.iri("urn:g1")),
				                                                    Values.statement(Values.iri("urn:sam"), SSN, Values.literal("123"), Values.iri("urn:g1")),
				                                                    Values.statement(Values.iri("urn:tim"), NAME, Values.literal("Tim"), Values.iri("urn:g2")))));
				aConn.commit();
			}
			// a password breaking the policy (at least 6 characters here) is refused
			assertThrows(IllegalPasswordException.class, () -> admin(aTest).getUserManager().addUser("alice", false, "abc".toCharArray()));
			admin(aTest).getUserManager().addUser("alice", false, "alicepw".toCharArray());

			// without read permission alice cannot query the database
			aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
			assertThrows(DrasatorAuthorizationException.class, () -> aKernel.getConnection("secdb", Options.empty()));

			// a role grants it, and the graph g1 (named graph security hides g2)
			final AdminConnection aAdmin = admin(aTest);
			aAdmin.getRoleManager().addRole("analyst");
			aAdmin.getPermissionManager().addRolePerm(Permissions.of("analyst").read().database().on("secdb"));
			aAdmin.getPermissionManager().addRolePerm(Permissions.of("analyst").read().namedGraph().on("secdb", "urn:g1"));
			aAdmin.getUserManager().addUserRole("alice", "analyst");
			// Named graph security hides g2, so only Sam's name comes back, although the role
			// reads the whole database.
			assertEquals(ImmutableList.of("Sam"), names(aKernel));

			// reading is not writing
			assertThrows(DrasatorAuthorizationException.class, () -> add(aKernel, "urn:g1"));
			// with write permission she adds to the graph she may write, and not to another one
			admin(aTest).getPermissionManager().addUserPerm(Permissions.of("alice").write().database().on("secdb"));
			admin(aTest).getPermissionManager().addUserPerm(Permissions.of("alice").write().namedGraph().on("secdb", "urn:g1"));
			add(aKernel, "urn:g1");
			// The refusal to write g2 surfaces as a DatabaseException whose cause is the security
			// exception, not as DrasatorAuthorizationException.
			assertTrue(assertThrows(DatabaseException.class, () -> add(aKernel, "urn:g2")).getCause() instanceof DrasatorSecurityException);
			// Eve was added to g1, so she is visible; Tim stays hidden in g2. The order comes from
			// names' order by.
			assertEquals(ImmutableList.of("Eve", "Sam"), names(aKernel));

			// alice's effective permissions hold those of her role
			assertTrue(admin(aTest).getPermissionManager().getEffectiveUserPerms("alice").contains(Permissions.create("alice", ActionType.READ, CoreResourceType.ROLE, CoreResourceType.DATABASE, "secdb")));

			// the sensitive property is masked until alice may read it
			assertEquals(ImmutableList.of("Insufficient privileges to view this value"), select(aKernel, "select ?o { graph ?g { ?s <urn:ssn> ?o } }"));
			admin(aTest).getPermissionManager().addUserPerm(Permissions.of("alice").read().type(CoreResourceType.SENSITIVE_PROPERTIES).on("secdb"));
			assertEquals(ImmutableList.of("123"), select(aKernel, "select ?o { graph ?g { ?s <urn:ssn> ?o } }"));

			// taking the role away takes the permission away
			admin(aTest).getUserManager().deleteUserRole("alice", "analyst");
			// admin() left admin logged in, so alice logs in again before the check.
			aKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
			assertThrows(DrasatorAuthorizationException.class, () -> aKernel.getConnection("secdb", Options.empty()));
		}
	}

	@Test
	public void usersAndRolesRules() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			admin(aTest).getUserManager().addUser("bob", false, "bobpw1".toCharArray());
			admin(aTest).getUserManager().addUser("carol", true, "carolpw".toCharArray());

			// a user without permissions may not manage users nor create databases; a superuser may
			aKernel.login("127.0.0.1", "bob", "bobpw1".toCharArray());
			assertThrows(DrasatorAuthorizationException.class, () -> new KernelAdminConnection(aKernel).getUserManager().addUser("eve", false, "evepw1".toCharArray()));
			assertThrows(DrasatorAuthorizationException.class, () -> aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "bobdb")));
			aKernel.login("127.0.0.1", "carol", "carolpw".toCharArray());
			assertTrue(new KernelAdminConnection(aKernel).getUserManager().isSuperUser("carol"));
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "caroldb"));

			// users change their own password; the policy applies, and the old password no longer logs in
			aKernel.login("127.0.0.1", "bob", "bobpw1".toCharArray());
			// Even at the default policy a one-character password is refused, and the refusal
			// leaves the old password valid.
			assertThrows(IllegalPasswordException.class, () -> new KernelAdminConnection(aKernel).getUserManager().changePassword("bob", "bobpw1".toCharArray(), "b".toCharArray()));
			new KernelAdminConnection(aKernel).getUserManager().changePassword("bob", "bobpw1".toCharArray(), "bobpw2".toCharArray());
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "bob", "bobpw1".toCharArray()));
			aKernel.login("127.0.0.1", "bob", "bobpw2".toCharArray());

			// a disabled user cannot log in until enabled again
			admin(aTest).getUserManager().setUserEnabled("bob", false);
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "bob", "bobpw2".toCharArray()));
			admin(aTest).getUserManager().setUserEnabled("bob", true);
			aKernel.login("127.0.0.1", "bob", "bobpw2".toCharArray());

			// a role in use is deleted only when forced
			final AdminConnection aAdmin = admin(aTest);
			aAdmin.getRoleManager().addRole("staff");
			aAdmin.getUserManager().addUserRole("bob", "staff");
			assertEquals(ImmutableList.of("bob"), ImmutableList.copyOf(aAdmin.getRoleManager().getUsersWithRole("staff")));
			// Deleting a role that is assigned fails unless forced. Forcing also removes it from
			// its users, so bob has no roles afterwards.
			assertThrows(ResourceInUseException.class, () -> aAdmin.getRoleManager().deleteRole("staff", false));
			aAdmin.getRoleManager().deleteRole("staff", true);
			assertTrue(aAdmin.getUserManager().getUserRoles("bob").isEmpty());

			// a deleted user cannot log in
			aAdmin.getUserManager().deleteUser("bob");
			assertThrows(DrasatorAuthenticationException.class, () -> aKernel.login("127.0.0.1", "bob", "bobpw2".toCharArray()));
		}
	}

	@Test
	public void securityOutlivesARestart() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			aTest.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "secdb"));
			final AdminConnection aAdmin = admin(aTest);
			aAdmin.getUserManager().addUser("alice", false, "alicepw".toCharArray());
			aAdmin.getRoleManager().addRole("analyst");
			aAdmin.getPermissionManager().addRolePerm(Permissions.of("analyst").read().database().on("secdb"));
			aAdmin.getUserManager().addUserRole("alice", "analyst");
		}

		// users, their passwords, roles and permissions are read back from the system database
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			// The second kernel starts from the same home. alice still logs in, and her role still
			// reads secdb, which is empty, hence no values.
			assertEquals(ImmutableList.of(), select(aTest.kernel(), "select ?o { ?s ?p ?o }"));
			assertEquals(ImmutableList.of("analyst"), ImmutableList.copyOf(admin(aTest).getUserManager().getUserRoles("alice")));
			// The stored password still decides the login after the restart: a wrong one is
			// refused.
			assertThrows(DrasatorAuthenticationException.class, () -> aTest.kernel().login("127.0.0.1", "alice", "wrong".toCharArray()));
		}
	}

	/**
	 * Admin's connection; logging in logs out whoever was logged in on the thread
	 */
	private static AdminConnection admin(final TestKernel theKernel) {
		theKernel.login();
		return new KernelAdminConnection(theKernel.kernel());
	}

	/**
	 * Alice adds a name to the graph
	 */
	private static void add(final Kernel theKernel, final String theGraph) throws Exception {
		// Logs alice in first, so the write is checked against her permissions, not admin's.
		theKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
		try (DatabaseConnection aConn = theKernel.getConnection("secdb", Options.empty())) {
			aConn.begin();
			aConn.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(Values.iri("urn:eve"), NAME, Values.literal("Eve"), Values.iri(theGraph)))));
			aConn.commit();
		}
	}

	private static List<String> names(final Kernel theKernel) throws Exception {
		// Sorting by ?o makes the list comparable with a fixed expected order.
		return select(theKernel, "select ?o { graph ?g { ?s <urn:name> ?o } } order by ?o");
	}

	/**
	 * The values of ?o the query gives alice
	 */
	private static List<String> select(final Kernel theKernel, final String theQuery) throws Exception {
		// Logging in as alice here means every query is answered with her permissions.
		theKernel.login("127.0.0.1", "alice", "alicepw".toCharArray());
		final List<String> aValues = new ArrayList<>();
		try (DatabaseConnection aConn = theKernel.getConnection("secdb", Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			// Each ?o binding is cast to Literal, so every query given here must bind ?o only to
			// literals.
			aResult.forEachRemaining(aBinding -> aValues.add(((Literal) aBinding.get("o")).label()));
		}
		return aValues;
	}
}
