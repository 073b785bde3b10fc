/*
 * Wraps another SystemSecurityManager so that refresh and every add, delete and set call runs in
 * its own transaction on one shared index connection, while lookups and password checks go
 * straight to the wrapped manager. The production constructor opens that connection, builds an
 * authentication manager and an authorization manager on it with one shared loader of existing
 * resources, and combines them into a SystemSecurityManagerImpl. Writes pass through doInTx, which
 * holds the instance lock, begins a transaction, runs the job, and then commits or rolls back.
 * dispose releases the wrapped manager first and closes the connection last.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.impl.IndexBasedExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.impl.SystemSecurityManagerImpl;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Index backed system security manager.
 *
 */
public final class IndexBackedSystemSecurityManager implements SystemSecurityManager {

	/**
	 * The wrapped security manager
	 */
	private final SystemSecurityManager mSecurityManager;

	/**
	 * The index connection.  Note that we are transactional so that things work as expected.
	 */
	private final TransactionalConnectableRWConnection mConnection;

	/**
	 * Package-private, so outside code gets instances through the factory or the test constructor;
	 * index failures from opening the connection propagate unchanged.
	 */
	IndexBackedSystemSecurityManager(final Provider<Index> theIndex, final CancellationManager theCancellationManager)
			throws IndexException, SecurityManagerException {
		// The provider is read once here, so the loader, the connection and both managers are all
		// built from this same Index object.
		Index aIndex = theIndex.get();
		final IndexBasedExistingSecurityResourcesLoader aLoader = new IndexBasedExistingSecurityResourcesLoader(aIndex, DefaultSecurityResourceFactory.Instance, theCancellationManager);

		// Both managers below receive this one connection, so the transaction that doInTx begins
		// is the one open on the connection they were given.
		mConnection = ConnectableIndex.txnFor(aIndex.openConnection(), theCancellationManager);

		// The loader and the default resource factory are shared by both managers rather than
		// built once per manager.
		mSecurityManager = new SystemSecurityManagerImpl(new IndexAuthenticationManager(aIndex.getName(), mConnection, aLoader, theCancellationManager),
		                                                 new IndexAuthorizationManager(aIndex.getName(), mConnection, aLoader, theCancellationManager),
		                                                 DefaultSecurityResourceFactory.Instance);
	}

	/**
	 * Takes a ready-made connection and manager without opening an index; dispose still closes the
	 * connection passed in here.
	 */
	@VisibleForTesting
	public IndexBackedSystemSecurityManager(final TransactionalConnectableRWConnection theIndexConnection, final SystemSecurityManager theSystemSecurityManager) {
		mConnection = theIndexConnection;
		mSecurityManager = theSystemSecurityManager;
	}

	@Override
	public void refresh() throws SecurityManagerException {
		// Even a refresh runs under the lock and inside a transaction, so it cannot interleave
		// with a write on the shared connection.
		doInTx(mSecurityManager::refresh);
	}

	@Override
	public void addListener(final SecurityChangedListener theListener) {
		// Listener registration bypasses both the lock and the transaction.
		mSecurityManager.addListener(theListener);
	}

	@Override
	public void add(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.add(thePermission));
	}

	@Override
	public void add(final List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException {
		// The whole list is one job, so a single begin and commit pair covers it rather than one
		// transaction per permission.
		doInTx(() -> mSecurityManager.add(thePermissions));
	}

	@Override
	public void add(final User theUser, final PasswordData thePwMetadata) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.add(theUser, thePwMetadata));
	}

	@Override
	public void add(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.add(theRole));
	}

	@Override
	public void add(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.add(theRoleAssignment));
	}

	@Override
	public void add(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.add(theUser));
	}

	@Override
	public void delete(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.delete(thePermission));
	}

	@Override
	public void delete(final List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.delete(thePermissions));
	}

	@Override
	public void delete(final Role theRole, final boolean force) throws SecurityManagerException, DrasatorSecurityException {
		// The force flag is passed through unchanged; any handling of dependent assignments is
		// left to the wrapped manager.
		doInTx(() -> mSecurityManager.delete(theRole, force));
	}

	@Override
	public void delete(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.delete(theRoleAssignment));
	}

	@Override
	public void delete(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.delete(theUser));
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
		doInTx(mSecurityManager::deleteAllPermissions);
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		doInTx(mSecurityManager::deleteAllRoleAssignments);
	}

	@Override
	public void deleteAllRoles(final boolean force) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.deleteAllRoles(force));
	}

	@Override
	public void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException {
		doInTx(mSecurityManager::deleteAllUsers);
	}

	private void doInTx(final SecurityManagerJob theJob) throws SecurityManagerException, DrasatorSecurityException {
		// run the job in its own transaction, rolling back if it fails
		synchronized (this) {
			// The lock on this instance stops a second thread from calling begin on the shared
			// connection while this transaction is still open; each transaction gets a fresh
			// random UUID.
			mConnection.begin(UUID.randomUUID(), true);
			try {
				theJob.run();
			}
			catch (Exception e) {
				// If the rollback itself fails, its exception is attached as suppressed, so the
				// caller still sees the job's original failure.
				AutoCloser.close(e::addSuppressed, mConnection::rollback);
				// Java's precise rethrow applies here: the job can only throw the two declared
				// checked types or unchecked ones, so rethrowing the caught Exception fits this
				// method's throws clause.
				throw e;
			}

			// Commit is reached only when the job returned normally; it sits outside the try, so a
			// failing commit is not rolled back here.
			mConnection.commit();
		}
	}

	@Override
	public void dispose() {
		try {
			// The finally block closes the connection even when disposing the wrapped manager
			// throws.
			mSecurityManager.dispose();
		}
		finally {
			AutoCloser.close(mConnection);
		}
	}

	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		// Read calls like this one take neither the lock nor a transaction and return the wrapped
		// manager's result as is.
		return mSecurityManager.effectiveUserPermissions(theUser);
	}

	@Override
	public String encryptedPassword(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.encryptedPassword(theUser);
	}

	@Override
	public String sha1Password(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.sha1Password(theUser);
	}

	@Override
	public Long passwordChangedTime(final User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.passwordChangedTime(theUser);
	}

	@Override
	public boolean isSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.isSuperUser(theUser);
	}

	@Override
	public boolean isUserEnabled(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.isUserEnabled(theUser);
	}

	@Override
	public boolean permissionExists(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionExists(thePermission);
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissions();
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionsOf(theSubject);
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theObject) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionsOver(theObject);
	}

	@Override
	public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignmentExists(theRoleAssignment);
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments(theRole);
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments();
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments(theUser);
	}

	@Override
	public boolean roleExists(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleExists(theRole);
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roles();
	}

	@Override
	public void setPassword(final User theUser, final PasswordData thePwMetadata) throws SecurityManagerException, DrasatorSecurityException {
		// Password changes are writes, so they go through doInTx like the add and delete calls.
		doInTx(() -> mSecurityManager.setPassword(theUser, thePwMetadata));

	}

	@Override
	public void setSuperuser(final User theUser, final boolean theSuperuser) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.setSuperuser(theUser, theSuperuser));
	}

	@Override
	public void setUserEnabled(final User theUser, final boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
		doInTx(() -> mSecurityManager.setUserEnabled(theUser, theEnabled));
	}

	@Override
	public boolean userExists(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.userExists(theUser);
	}

	@Override
	public ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.users();
	}

	@Override
	public boolean verifyPassword(final User theUser, final char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
		// The password array is handed over unchanged; this check is a read and runs outside any
		// transaction.
		return mSecurityManager.verifyPassword(theUser, thePassword);
	}

	/**
	 * A custom job type is needed because Runnable cannot throw checked exceptions, while these
	 * jobs, including method references such as mSecurityManager::refresh, throw the two security
	 * exceptions.
	 */
	@FunctionalInterface
	private interface SecurityManagerJob {
		void run() throws SecurityManagerException, DrasatorSecurityException;

	}
}
