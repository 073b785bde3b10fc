/*
 * Presents one security facade over an authentication store (users, passwords, enabled and
 * superuser flags) and an authorization store (roles, role assignments, permissions and other
 * resources). Almost every public read holds the read side of one shared ReentrantReadWriteLock
 * and every mutator holds the write side, so changes spanning both stores happen as one step.
 * Because the lock is reentrant, locked methods call other locked methods, as add(User) does
 * through add(List). After each change, registered listeners are told, by user name, that
 * authentication or authorization data changed, and a change to a role reaches every user assigned
 * to it.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceInvalidTypeException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

import static java.util.Arrays.asList;
import static shadow.com.google.common.google.common.base.Preconditions.checkNotNull;
import static shadow.com.google.common.google.common.collect.Sets.newHashSet;

public final class SystemSecurityManagerImpl implements SystemSecurityManager {

	/**
	 * One lock guards both stores; a thread holding the write lock may also take the read lock,
	 * which is why write paths can call public readers such as permissionsOver or roleAssignments
	 * without deadlocking.
	 */
	private final ReadWriteLock mLock = new ReentrantReadWriteLock();
	private final AuthenticationManager mAuthenticationManager;
	private final AuthorizationManager mAuthorizationManager;
	private final SecurityResourceFactory mSecurityResourceFactory;
	/**
	 * A plain HashSet: listeners are called in hash iteration order, and registering an equal
	 * listener twice still yields one call per event.
	 */
	private final Set<SecurityChangedListener> mListeners;

	public SystemSecurityManagerImpl(final AuthenticationManager theUserPersistenceManager,
	                                 final AuthorizationManager theRolePersistenceManager,
	                                 final SecurityResourceFactory theResourceFactory) {
		mAuthenticationManager = checkNotNull(theUserPersistenceManager);
		mAuthorizationManager = checkNotNull(theRolePersistenceManager);
		mSecurityResourceFactory = checkNotNull(theResourceFactory);
		mListeners = newHashSet();
	}

	@Override
	public void refresh() throws SecurityManagerException {
		boolean aRefreshed = false;
		if (mAuthorizationManager instanceof Refreshable) {
			((Refreshable) mAuthorizationManager).refresh();
			aRefreshed = true;
		}
		if (mAuthenticationManager instanceof Refreshable) {
			((Refreshable) mAuthenticationManager).refresh();
			aRefreshed = true;
		}
		if (aRefreshed) {
			for (User aUser : users()) {
				notifyAuthcChanged(aUser.name());
				notifyAuthzChanged(aUser.name());
			}
		}
	}

	@Override
	public void addListener(SecurityChangedListener theListener) {
		mListeners.add(theListener);
	}

	/**
	 * Sends authenticationChanged to each listener; most callers hold the write lock, so listeners
	 * run while it is held.
	 */
	private void notifyAuthcChanged(String theUser) {
		for(SecurityChangedListener aListener : mListeners) {
			aListener.authenticationChanged(theUser);
		}
	}

	/**
	 * A user notifies itself; a role notifies each assigned user, looked up through the public
	 * roleAssignments(Role), so a missing role raises ResourceNotFoundException here. Any other
	 * subject type notifies nobody.
	 */
	private void notifyAuthcChanged(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException{
		if (theSubject instanceof User) {
			notifyAuthcChanged(theSubject.name());
		}
		else if(theSubject instanceof Role) {
			for(RoleAssignment aRoleAssignment : roleAssignments((Role) theSubject)){
				notifyAuthcChanged(aRoleAssignment.user().name());
			}
		}
	}

	private void notifyAuthzChanged(String theUser) {
		for(SecurityChangedListener aListener : mListeners){
			aListener.authorizationChanged(theUser);
		}
	}

	/**
	 * Same fan-out as the authentication variant, except that a missing role is swallowed below.
	 */
	private void notifyAuthzChanged(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException {
		if (theSubject instanceof User) {
			notifyAuthzChanged(theSubject.name());
		}
		else if(theSubject instanceof Role) {
			Set<RoleAssignment> roleAssignments;
			try {
				// An unknown role has no assignments, so there is nobody to tell; returning keeps
				// bulk permission paths from failing on a role subject that is already gone.
				roleAssignments = roleAssignments((Role) theSubject);
			} catch (ResourceNotFoundException e) {
				return;
			}
			for(RoleAssignment aRoleAssignment : roleAssignments){
				notifyAuthzChanged(aRoleAssignment.user().name());
			}
		}

	}
	@Override
	public void add(User theUser) throws SecurityManagerException, ResourceExistsException {
		// Creates the user with empty hash fields and AuthenticationManager.NO_TIME_STAMP as the
		// change time.
		add(theUser, new PasswordData("", "", AuthenticationManager.NO_TIME_STAMP));
	}

	@Override
	public void add(User theUser, PasswordData thePwMetadata) throws SecurityManagerException, ResourceExistsException, ResourceNotFoundException, IllegalPasswordException {
		checkNotNull(theUser);
		// Only the bcrypt hash is null-checked; validate() is not called on this path.
		checkNotNull(thePwMetadata.getBcryptHash());

		mLock.writeLock().lock();

		try {
			mAuthenticationManager.add(theUser, thePwMetadata);
			// The user is stored first so that add(List) finds it as an existing subject; it then
			// grants the user READ and WRITE over itself, re-entering the write lock.
			add(asList(mSecurityResourceFactory.createPermission(theUser, ActionType.READ, theUser),
							   mSecurityResourceFactory.createPermission(theUser, ActionType.WRITE, theUser)));
			notifyAuthcChanged(theUser.name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void add(Role theRole) throws SecurityManagerException, ResourceExistsException {
		checkNotNull(theRole);

		mLock.writeLock().lock();

		try {
			mAuthorizationManager.add(theRole);
		}
		finally {
			mLock.writeLock().unlock();
		}

	}

	/**
	 * Registers a plain resource so that permissions can point at it; add(List) calls it while
	 * already holding the write lock.
	 */
	private void add(PermissionObject theResource) throws SecurityManagerException, ResourceExistsException {
		checkNotNull(theResource);
		mLock.writeLock().lock();
		try {
			mAuthorizationManager.add(theResource);
		}
		finally {
			mLock.writeLock().unlock();
		}
	}


	@Override
	public void add(RoleAssignment theRoleAssignment) throws DrasatorSecurityException, SecurityManagerException {
		checkNotNull(theRoleAssignment);
		final User theUser = theRoleAssignment.user();
		final Role theRole = theRoleAssignment.role();
		mLock.writeLock().lock();
		try {
			// Both ends must exist before the assignment is stored; either missing one gives
			// ResourceNotFoundException and nothing is written.
			if (!mAuthenticationManager.userExists(theUser)) {
				throw new ResourceNotFoundException("User " + theUser.name() + " does not exist.");
			}
			if (!mAuthorizationManager.roleExists(theRole)) {
				throw new ResourceNotFoundException("Role " + theRole.name() + " does not exist.");
			}
			mAuthorizationManager.add(theRoleAssignment);
			// The User argument is routed through the PermissionSubject overload, which resolves
			// to a name-based authorization notification.
			notifyAuthzChanged(theRoleAssignment.user());
		}
		finally {
			mLock.writeLock().unlock();
		}

	}

	@Override
	public void add(PermissionResource thePermission) throws DrasatorSecurityException, SecurityManagerException {
		checkNotNull(thePermission);

		add(Collections.singletonList(thePermission));
	}

	@Override
	public void add(List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException {
		mLock.writeLock().lock();
		try {
			// Every permission is validated before any is stored, but an object registered by an
			// earlier iteration stays registered if a later permission fails validation.
			for (final PermissionResource aResource : thePermissions) {
				final PermissionSubject theSubject = aResource.subject();
				final PermissionObject theObject = aResource.object();

				// Subjects use the non-explicit check, so a resource counts as existing when its
				// immediate parent path exists.
				if (!resourceExists(theSubject)) {
					throwNewResourceNotFoundException(theSubject);
				}

				// The object's type must be registered with SecurityResourceTypes, whatever its
				// name.
				if (!SecurityResourceTypes.isRegistered(theObject.type())) {
					throw new ResourceInvalidTypeException("Unsupported security resource type: " + theObject.type().id());
				}

				// Objects are checked explicitly; a missing plain resource is created on demand,
				// while a missing user or role is an error unless its name is the wildcard "*",
				// which is then registered through add(PermissionObject).
				if (!resourceExists(theObject, true)) {
					if ((theObject instanceof User || theObject instanceof Role) && !theObject.name().equals("*")) {
						throwNewResourceNotFoundException(theObject);
					}

					add(theObject);
				}

			}
			// All permissions are stored in one call, and only then is each subject notified; a
			// subject that appears in several permissions is notified several times.
			mAuthorizationManager.add(thePermissions);
			for (PermissionResource aResource : thePermissions) {
				notifyAuthzChanged(aResource.subject());
			}
		}
		finally {
			mLock.writeLock().unlock();
		}

	}

	@Override
	public void delete(User theUser) throws SecurityManagerException, ResourceNotFoundException {
		checkNotNull(theUser);
		mLock.writeLock().lock();

		try {

			// Assignments, permissions held by the user and permissions over the user are removed
			// before the user record, so no authorization entry is left referring to the deleted
			// user.
			mAuthorizationManager.deleteRoleAssignments(mAuthorizationManager.roleAssignments(theUser));
			mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOf(theUser));
			mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOver(theUser));

			mAuthenticationManager.delete(theUser);
			// The user loses both credentials and grants, so both kinds of listener are told.
			notifyAuthcChanged(theUser.name());
			notifyAuthzChanged(theUser.name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(Role theRole, boolean force) throws SecurityManagerException, ResourceInUseException, ResourceNotFoundException {
		checkNotNull(theRole);
		mLock.writeLock().lock();
		try {
			// Without force, a single assignment blocks the delete and nothing is changed.
			if (!force && !mAuthorizationManager.roleAssignments(theRole).isEmpty()) {
				throw new ResourceInUseException("Role " + theRole + " cannot be deleted as it is involved in existing role assignments.");
			}
			// notify while the role's assignments are still present
			notifyAuthcChanged(theRole);
			notifyAuthzChanged(theRole);
			// After notifying, the role's assignments and its permissions held and granted are
			// removed before the role itself.
			mAuthorizationManager.deleteRoleAssignments(mAuthorizationManager.roleAssignments(theRole));
			mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOf(theRole));
			mAuthorizationManager.deletePermissions(mAuthorizationManager.permissionsOver(theRole));

			mAuthorizationManager.delete(theRole);
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theRoleAssignment);
		mLock.writeLock().lock();
		try {
			mAuthorizationManager.delete(theRoleAssignment);
			// Only the assigned user's authorization changes; the role's other members are
			// unaffected.
			notifyAuthzChanged(theRoleAssignment.user().name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(thePermission);

		mLock.writeLock().lock();
		try {
			mAuthorizationManager.delete(thePermission);
			// The subject is notified before any orphan cleanup, so a failure in the cleanup still
			// follows the notification.
			notifyAuthzChanged(thePermission.subject());

			// objects other than users/roles are removed with the low level delete once no
			// permissions over them remain
			if (!((thePermission.object() instanceof User) || (thePermission.object() instanceof Role))) {
				// The exists check skips objects that are already gone; for example, deleting the
				// only permission over a resource also removes that resource, while a second
				// permission over it keeps it.
				if (mAuthorizationManager.exists(thePermission.object())) {
					Set<PermissionResource> aPerms = permissionsOver(thePermission.object());
					if (aPerms.isEmpty()) {
						mAuthorizationManager.delete(thePermission.object());
					}
				}
			}

		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void delete(final List<PermissionResource> thePermissions) throws ResourceNotFoundException, SecurityManagerException {
		mLock.writeLock().lock();
		try {
			// All permissions go first, then each is handled; when several share one object, the
			// first pass removes the orphan and the exists check skips it afterwards.
			mAuthorizationManager.deletePermissions(thePermissions);

			for (PermissionResource aPerm : thePermissions) {
				notifyAuthzChanged(aPerm.subject());
				// objects other than users/roles are removed with the low level delete once no
				// permissions over them remain
				if (!((aPerm.object() instanceof User) || (aPerm.object() instanceof Role))) {
					if (mAuthorizationManager.exists(aPerm.object())) {
						Set<PermissionResource> aPermissionResources = permissionsOver(aPerm.object());
						if (aPermissionResources.isEmpty()) {
							mAuthorizationManager.delete(aPerm.object());
						}
					}
				}
			}
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllUsers() throws SecurityManagerException, ResourceNotFoundException {
		mLock.writeLock().lock();
		try {
			// Only the authentication store is changed here, and only authentication listeners are
			// told.
			final Set<User> aUsers = mAuthenticationManager.users();
			mAuthenticationManager.delete(aUsers);
			aUsers.stream().map(User::name).forEach(this::notifyAuthcChanged);
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllRoles(boolean force) throws SecurityManagerException, ResourceNotFoundException, ResourceInUseException {
		mLock.writeLock().lock();
		try {

			// All roles are checked before any change, so without force a single assigned role
			// stops the whole operation with nothing deleted.
			for (Role aRole : mAuthorizationManager.roles()) {
				if (!force && !mAuthorizationManager.roleAssignments(aRole).isEmpty()) {
					throw new ResourceInUseException("Role " + aRole + " cannot be deleted as it is involved in existing role assignments.");
				}
			}

			// Affected users are collected while assignments can still be read, since
			// deleteAllRoles removes them.
			for (Role aRole : mAuthorizationManager.roles()) {
				for(RoleAssignment aRoleAssignment : mAuthorizationManager.roleAssignments(aRole)){
					notifyAuthzChanged(aRoleAssignment.user().name());
				}
			}


			mAuthorizationManager.deleteAllRoles();
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		mLock.writeLock().lock();
		try {
			// Notifications go out before the delete, while the assignment list can still be read.
			for(RoleAssignment aRoleAssignment: mAuthorizationManager.roleAssignments()){
				notifyAuthzChanged(aRoleAssignment.user().name());
			}
			mAuthorizationManager.deleteAllRoleAssignments();
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
		mLock.writeLock().lock();
		try {

			// Role subjects fan out to their users; a role subject that no longer exists is
			// skipped without error.
			for(final PermissionResource aPerm: mAuthorizationManager.permissions()){
				notifyAuthzChanged(aPerm.subject());
			}
			mAuthorizationManager.deleteAllPermissions();
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public ImmutableSet<User> users() throws SecurityManagerException {
		mLock.readLock().lock();

		try {
			return mAuthenticationManager.users();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException {
		mLock.readLock().lock();

		try {
			return mAuthorizationManager.roles();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws SecurityManagerException, ResourceNotFoundException {
		checkNotNull(theUser);
		mLock.readLock().lock();
		try {
			// An unknown user raises ResourceNotFoundException instead of returning an empty set.
			if(!mAuthenticationManager.userExists(theUser)){
				throw new ResourceNotFoundException("User " + theUser + " does not exist.");
			}
			return mAuthorizationManager.roleAssignments(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws SecurityManagerException, ResourceNotFoundException {
		checkNotNull(theRole);
		mLock.readLock().lock();

		try {
			if(!mAuthorizationManager.roleExists(theRole)){
				throw new ResourceNotFoundException("Role " + theRole + " does not exist.");
			}
			return mAuthorizationManager.roleAssignments(theRole);

		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		mLock.readLock().lock();
		try {
			return mAuthorizationManager.roleAssignments();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theSubject);
		mLock.readLock().lock();
		try {
			// Uses the non-explicit check, so a subject whose immediate parent path exists is
			// accepted even if it is not stored itself.
			if (!resourceExists(theSubject)) {
				throw new ResourceNotFoundException("Resource " + theSubject + " does not exist.");
			}
			return mAuthorizationManager.permissionsOf(theSubject);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theResource) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theResource);
		mLock.readLock().lock();

		try {
			// Same non-explicit rule for objects; delete(PermissionResource) relies on this path
			// after its own exists check.
			if (!resourceExists(theResource)) {
				throw new ResourceNotFoundException("Resource " + theResource + " does not exist.");
			}
			return mAuthorizationManager.permissionsOver(theResource);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		mLock.readLock().lock();
		try {
			if(!mAuthenticationManager.userExists(theUser)){
				throw new ResourceNotFoundException("User "+theUser+" does not exist.");
			}
			// The existence check runs under the same read lock, so the user cannot be deleted
			// between check and lookup.
			return mAuthorizationManager.effectiveUserPermissions(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean userExists(User theUser) throws SecurityManagerException {
		checkNotNull(theUser);
		mLock.readLock().lock();

		try {
			return mAuthenticationManager.userExists(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean roleExists(Role theRole) throws SecurityManagerException {
		checkNotNull(theRole);

		mLock.readLock().lock();

		try {
			return mAuthorizationManager.roleExists(theRole);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException {
		checkNotNull(theRoleAssignment);

		mLock.readLock().lock();

		try {
			return mAuthorizationManager.roleAssignmentExists(theRoleAssignment);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean permissionExists(PermissionResource thePermission) throws SecurityManagerException {
		checkNotNull(thePermission);
		mLock.readLock().lock();

		try {
			return mAuthorizationManager.permissionExists(thePermission);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException {
		mLock.readLock().lock();
		try {
			return mAuthorizationManager.permissions();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isSuperUser(User theUser) throws SecurityManagerException {
		checkNotNull(theUser);
		mLock.readLock().lock();

		try {
			return mAuthenticationManager.isSuperUser(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isUserEnabled(User theUser) throws SecurityManagerException {
		checkNotNull(theUser);
		mLock.readLock().lock();
		try {
			return mAuthenticationManager.isUserEnabled(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean verifyPassword(User theUser, char[] thePassword) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		checkNotNull(thePassword);
		mLock.readLock().lock();

		try {

			return mAuthenticationManager.verifyPassword(theUser, thePassword);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public String encryptedPassword(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		mLock.readLock().lock();

		try {
			return mAuthenticationManager.encryptedPassword(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public String sha1Password(User theUser) throws SecurityManagerException, DrasatorSecurityException{
		checkNotNull(theUser);
		mLock.readLock().lock();
		try {
			return mAuthenticationManager.sha1Password(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException{
		checkNotNull(theUser);
		mLock.readLock().lock();
		try {
			return mAuthenticationManager.passwordChangedTime(theUser);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void setPassword(User theUser, PasswordData thePwMetadata) throws ResourceNotFoundException, SecurityManagerException, IllegalPasswordException {
		checkNotNull(theUser);
		checkNotNull(thePwMetadata);
		// Validation runs before the lock is taken, so invalid data fails without blocking other
		// threads.
		thePwMetadata.validate();
		mLock.writeLock().lock();
		try {
			mAuthenticationManager.setPassword(theUser, thePwMetadata);
			notifyAuthcChanged(theUser.name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void setUserEnabled(User theUser, boolean theEnabled) throws SecurityManagerException, OperationNotSupportedException, ResourceNotFoundException {
		checkNotNull(theUser);
		mLock.writeLock().lock();
		try {
			mAuthenticationManager.setUserEnabled(theUser, theEnabled);
			// Enabling or disabling changes authentication state only, so authorization listeners
			// are not told.
			notifyAuthcChanged(theUser.name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void setSuperuser(final User theUser, final boolean theSuperuser) throws SecurityManagerException, OperationNotSupportedException, ResourceNotFoundException {
		checkNotNull(theUser);
		mLock.writeLock().lock();
		try {
			mAuthenticationManager.setSuperUser(theUser, theSuperuser);
			notifyAuthcChanged(theUser.name());
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void dispose() {
		Disposables.dispose(mAuthenticationManager, mAuthorizationManager);
	}

	private boolean resourceExists(final PermissionObject theResource) throws SecurityManagerException {
		return resourceExists(theResource, false);
	}

	/**
	 * Users and roles are looked up in their own stores; other resources count as existing if
	 * stored. Otherwise, when explicit is false, only the immediate parent is tried: for "a\b\c",
	 * lastIndexOf('\\') is 3, so "a\b" is checked, and "a" is not. A name with no backslash gives
	 * -1 and false.
	 */
	private boolean resourceExists(final PermissionObject theResource, final boolean explicit) throws SecurityManagerException {
		// Dispatch is by type() rather than instanceof, so an object of type USER must also be a
		// User for the cast to succeed.
		if (theResource.type() == CoreResourceType.USER) {
			return mAuthenticationManager.userExists((User) theResource);
		}

		if (theResource.type() == CoreResourceType.ROLE) {
			return mAuthorizationManager.roleExists((Role) theResource);
		}

		// check if it already exists
		if (mAuthorizationManager.exists(theResource)) {
			return true;
		}

		final int aIndex = theResource.name().lastIndexOf('\\');

		// explicit is used for checking whether the actual resource exists or not; false will search
		// everything up the chain whereas true looks only for the explicit resource in question
		return !explicit &&
		       aIndex != -1 &&
		       mAuthorizationManager.exists(mSecurityResourceFactory.createResource(theResource.type(),
		                                                                           theResource.name()
		                                                                                      .substring(0, aIndex)));
	}

	/**
	 * Always throws; the message depends on the resource type, and callers use the call in place
	 * of a throw statement.
	 */
	private void throwNewResourceNotFoundException(final PermissionObject theResource) throws ResourceNotFoundException {
		if (theResource.type() == CoreResourceType.USER) {
			throw new ResourceNotFoundException("User " + theResource.name() + " does not exist.");
		}
		if (theResource.type() == CoreResourceType.ROLE) {
			throw new ResourceNotFoundException("Role " + theResource.name() + " does not exist.");
		}
		throw new ResourceNotFoundException("Resource " + theResource + " does not exist.");
	}
}
