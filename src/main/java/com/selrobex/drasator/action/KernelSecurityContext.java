/*
 * Ties one kernel action to the user running it and to two security managers. The Drasator manager
 * stores users, roles and permissions; the Shiro manager builds subjects. Permission checks go
 * through static ShiroUtils calls. New grants are written through the Drasator manager while
 * running as a super user, and bindSuperUser changes the subject bound to the current thread.
 */
package com.selrobex.drasator.action;

import java.util.stream.Stream;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ShiroUtils;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * The security side of a kernel action: the user who runs it, and the security managers through which it checks
 * and grants permissions.
 */
public final class KernelSecurityContext {

	/**
	 * The resource types of a database that its creator gets every permission on
	 */
	private static final CoreResourceType[] DATABASE_TYPES = { CoreResourceType.DATABASE,
	                                                           CoreResourceType.DATABASE_METADATA,
	                                                           CoreResourceType.DATABASE_ADMIN };

	private final Subject mSubject;

	private final DrasatorSecurityManager mSecurityManager;

	private final SecurityManager mShiroSecurityManager;

	/**
	 * @param theSubject             the user running the action
	 * @param theSecurityManager     the manager of users, roles and permissions
	 * @param theShiroSecurityManager the manager that authenticates and authorizes subjects
	 */
	public KernelSecurityContext(final Subject theSubject, final DrasatorSecurityManager theSecurityManager,
	                             final SecurityManager theShiroSecurityManager) {
		mSubject = theSubject;
		mSecurityManager = theSecurityManager;
		mShiroSecurityManager = theShiroSecurityManager;
	}

	/**
	 * @return the user running the action
	 */
	public Subject getSubject() {
		return mSubject;
	}

	/**
	 * Check that the user may create databases.
	 *
	 * @throws DrasatorAuthorizationException if not
	 */
	public void checkDatabasePermissions() throws DrasatorAuthorizationException {
		// The "*" name asks for create rights on databases in general, not on one database.
		// mSubject is not passed in; ShiroUtils makes the check.
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
	}

	/**
	 * Give the user running the action every permission on a database it created.
	 *
	 * @param theDbName the database
	 * @throws DrasatorSecurityException if the permissions cannot be added, e.g. the user is not known to the
	 *                                   security manager
	 */
	public void grantPermissions(final String theDbName) throws DrasatorSecurityException {
		// A subject without a principal throws NullPointerException here, before any permission is
		// added.
		final String aUser = mSubject.getPrincipal().toString();
		// the user may not hold the grant permission on the new database, so the permissions are added as super user
		ShiroUtils.executeAsSuperUser(mShiroSecurityManager, () -> {
			// Makes three ALL grants, one per resource type. For db1 that is DATABASE db1,
			// DATABASE_METADATA db1 and DATABASE_ADMIN db1. If one fails partway, nothing here
			// removes the grants already added.
			for (CoreResourceType aType : DATABASE_TYPES) {
				mSecurityManager.addUserPerm(Permissions.create(aUser, ActionType.ALL, aType, theDbName));
			}
		});
	}

	/**
	 * Run the rest of the action on this thread as the given user, with the rights of a super user.
	 *
	 * @param theUser the user
	 */
	public void bindSuperUser(final String theUser) {
		// ThreadContext.bind replaces the subject of this thread and nothing here restores it, so
		// the caller must unbind when the action ends.
		ThreadContext.bind(ShiroUtils.createSuperUser(mShiroSecurityManager, theUser));
	}

	/**
	 * Add permissions, e.g. those of a database that is restored.
	 */
	public void addPermissions(final Stream<Permission> thePermissions) throws DrasatorSecurityException {
		// Unlike grantPermissions, this does not switch to a super user; the stream goes straight
		// to the manager.
		mSecurityManager.addPermissions(thePermissions);
	}
}
