package com.selrobex.drasator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.server.QueryNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ForwardingObject;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * A {@link Kernel} which calls out to a concrete {@link SecurityManager} implementation to enforce authorization checks.
 */
@Singleton
public final class DrasatorKernel implements Kernel {

    private final SystemInfo mSystemInfo;

    private final SecureStoredQueries mStoredQueries;

    private final ServiceRegistry mServiceRegistry;

    private final KernelEventNotifier mEventNotifier;

    private final DrasatorSecurityManager mSecuredSecurityManager;

    /**
     * Indicates that the kernel has been initialized; i.e., the #initialize() method has at least *started* to be executed.
     */
    private boolean mInitialized = false;

    /**
     * Indicates that the kernel has been completely initialized and is ready to server requests; i.e., has finished executing the #initialize() method.
     */
    private boolean mReady = false;

    /**
     * Wraps the delegate {@link SecurityManager} to fire {@link KernelEventType}s
     */
    private static final class NotifyingSecurityManager extends ForwardingObject implements DrasatorSecurityManager, Refreshable {

        private final DrasatorSecurityManager mSSM;

        private final KernelEventNotifier mEventNotifier;

        @Override
        public boolean isSuperUser(String theUsername) throws DrasatorSecurityException {
            try {
                // The result is taken before notifying, so the success event fires only after the
                // delegate returned. A failure sends a Failure-flagged event and rethrows the
                // original exception.
                boolean aResult = mSSM.isSuperUser(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
            try {
                boolean aResult = mSSM.isUserEnabled(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException {
            try {
                mSSM.setUserEnabled(theUsername, theEnabled); // DELEGATION //
                // The event value is a two-element list of the username and "true" or "false", for
                // example [alice, false].
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)), theFlags);
                throw e;
            }
        }

        @Override
        public boolean isUserAutoCreated(String theUsername) {
            try {
                boolean aResult = mSSM.isUserAutoCreated(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetAutoCreatedStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetAutoCreatedStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorSecurityException {
            try {
                mSSM.setUserRoles(theUserName, theRoles); // DELEGATION //
                // The event value lists the username first and then the roles, for example user
                // "a" with roles [r1, r2] gives [a, r1, r2]. With no roles the list is just [a].
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles,
                                                     null,
                                                     Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles,
                                                     null,
                                                     Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)),
                                                     theFlags);
                throw e;
            }
        }

        @Override
        public void addRole(String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addRole(theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public void deleteRole(String theRole, boolean isForce) throws DrasatorSecurityException {
            try {
                // The force flag is not part of the event; only the role name is reported.
                mSSM.deleteRole(theRole, isForce); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException {
            try {
                Collection<String> aRoles = mSSM.getAllRoles(); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null);
                return aRoles;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                // The flagged overload needs a value argument, so null is passed to match the
                // success event, which has no value either.
                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null, null, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException {
            try {
                Collection<String> aUsers = mSSM.getUsersWithRole(theRole);
                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole);
                return aUsers;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addRolePerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public void addUserPerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addUserPerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException {
            List<Permission> aPermissions = Lists.newArrayList();
            try {
                // The stream is consumed by the delegate, so peek records only the permissions it
                // actually pulled. If the delegate fails partway, failure events go out for just
                // those recorded. Every permission is reported as UserPermissionGrant, whatever
                // its subject type.
                mSSM.addPermissions(thePermissions.peek(aPermissions::add)); // DELEGATION //
                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p, theFlags));
                throw e;
            }
        }

        @Override
        public void deletePermission(Permission thePermission) throws DrasatorSecurityException {
            KernelEventType aType;
            // The wildcard subject is tested first, so a "*" permission is reported as
            // WildcardPermissionRevoke even when its subject type is USER. Every non-USER subject
            // type falls through to RolePermissionRevoke.
            if (thePermission.getSubject().equals("*")) {
                aType = KernelEventType.WildcardPermissionRevoke;
            }
            else if (thePermission.getSubjectType() == CoreResourceType.USER) {
                aType = KernelEventType.UserPermissionRevoke;
            }
            else {
                aType = KernelEventType.RolePermissionRevoke;
            }
            try {
                mSSM.deletePermission(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(aType, null, thePermission);
            } catch (DrasatorSecurityException | SecurityManagerException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(aType, null, thePermission, theFlags);
                Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
            }
        }

        @Override
        public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteRolePerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserPerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getEffectiveUserPerms(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<Permission> getRolePerms(String theRole) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getRolePerms(theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
            // No event is sent for this lookup, and any exception passes through unchanged.
            return mSSM.getValidResourceNamePattern(); // DELEGATION //
        }

        @Override
        public Collection<Permission> getUserPerms(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getUserPerms(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorSecurityException {
            try {
                // Only the username reaches listeners; the password is never part of the event.
                mSSM.addUser(theUsername, theSuperuser, thePassword); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void addUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addUserRole(theUsername, theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
                throw e;
            }
        }

        @Override
        public void deleteUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserRole(theUsername, theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
                throw e;
            }
        }

        @Override
        public void addUser(String theUsername, boolean theSuperuser, PasswordData thePwMetadata) {
            try {
                mSSM.addUser(theUsername, theSuperuser, thePwMetadata); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void changeUserPassword(String theUsername, char[] theCurrentPassword, PasswordData thePwMetadata) {
            try {
                // Listeners receive only the username, not the current password or the new
                // password data.
                mSSM.changeUserPassword(theUsername, theCurrentPassword, thePwMetadata); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, theFlags);
                throw e;
            }
        }
    }

    /**
     * Any exception, including one for an unknown user, is treated as "not a superuser".
     */
    private boolean isSuperUser(String theUser) {
        try {
            return mSecuredSecurityManager.isSuperUser(theUser);
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isHealthy() {
        // Healthy means initialize() has finished. Having merely started (mInitialized) is not
        // enough.
        return mReady;
    }

    private void assertReady() {
        if (!mReady) {
            // The message tells a call made during initialization apart from one made before
            // initialization began.
            String msg = mInitialized ? "Kernel is initializing" : "Kernel is not initialized";
            throw new DrasatorException(msg);
        }
    }

    /**
     * Returns the {@link ServiceRegistry}
     */
    @Override
    public ServiceRegistry getServiceRegistry() {
        // This is returned without assertReady(), so it is available before the kernel is ready.
        return mServiceRegistry;
    }

    /**
     * A {@link StoredQueries} implementation which verifies the permissions of the logged in user.
     */
    private class SecureStoredQueries implements StoredQueries {

        /**
         * This initializer reads the outer mSystemInfo when the instance is created. The outer
         * constructor must therefore assign mSystemInfo before creating this class, or the
         * delegate lookup fails.
         */
        private final StoredQueries delegate = mSystemInfo.getStoredQueries();

        @Override
        public void clear() {
            ShiroUtils.require(ActionType.DELETE, CoreResourceType.STORED_QUERY, "*");
            // The removal events are built before delegate.clear(), because the queries can no
            // longer be read afterwards. The iteration goes through the secured view, so the
            // events cover only the queries that iterator() yields for the calling user.
            Set<KernelEvent<Object>> removalEvents = Streams.stream(mStoredQueries).map(query->Kernels.event(KernelEventType.StoredQueryRemoved).value(query).create()).collect(Collectors.toSet());
            delegate.clear();
            // Listeners are told only after clear() returns; if it throws, no removal events are
            // sent.
            removalEvents.forEach(mEventNotifier::notifyListeners);
        }

        private void assertUserCanPerformActionOnQuery(String user, ActionType action, StoredQuery query) throws DrasatorAuthorizationException, QueryNotFoundException {
            // The creator is taken from the stored copy, not from the submitted query, so
            // ownership cannot be claimed by editing the creator field. This throws
            // QueryNotFoundException when the name is unknown.
            StoredQuery existingQuery = delegate.get(query.getName());
            // The creator may act on their own query without further checks; anyone else needs the
            // action on every stored query ("*").
            if(!user.equals(existingQuery.getCreator()))
                ShiroUtils.require(action, CoreResourceType.STORED_QUERY, "*");
        }
        
        private void assertUserCanCreateQuery(String user, StoredQuery query) throws DrasatorAuthorizationException {
            // If given specific database, check that user has WRITE permission for that database
            // Or CREATE_QUERY permission for that database
            // If no database is given, check that the user has CREATE_QUERY permission for _at least one_ database
            // Or CREATE_QUERY permission for all databases
            if(query.getDatabase().equals("*")){
                for(String dbName : mSystemInfo.list()){
                    try{
                        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, dbName);
                        return;
                    }
                    catch(DrasatorAuthorizationException e){
                        try{
                            ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, dbName);
                            return;
                        }
                        catch(DrasatorAuthorizationException e1){
                            // ignore
                        }
                    }
                }
                // This is reached only when no single database granted access; it throws if the
                // user also lacks CREATE on all stored queries.
                ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, "*");
            }
            else{
                try{
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, query.getDatabase());
                }
                catch(DrasatorAuthorizationException e){
                    // This second check is not caught, so its authorization failure goes to the
                    // caller.
                    ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, query.getDatabase());
                }
            }
        }

        private void assertQueryDbValid(StoredQuery query) throws DrasatorException {
            String aDb = query.getDatabase();
            // A wildcard database is never checked for existence.
            if (!aDb.equals("*")) {
                assertDbExists(aDb);
            }
        }

        @Override
        public void add(StoredQuery query) throws DrasatorException {
            // The order is: authenticated user, then create permission, then database existence,
            // then the store. Listeners hear about the query only after the add succeeded.
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            // Permission is checked before the database existence check, so an unauthorized caller
            // gets the authorization error first.
            assertUserCanCreateQuery(aAuthenticatedUser, query);
            assertQueryDbValid(query);
            delegate.add(query); // DELEGATION //
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryAdded, null, query);
        }

        @Override
        public void update(StoredQuery query) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            try {
                // For an existing query the caller needs WRITE on it. For a missing one, the
                // create rules apply instead, because the update below falls back to adding it.
                assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.WRITE, query);
            }
            catch (QueryNotFoundException e) {
                // Query doesn't exist - check if user can make this query
                assertUserCanCreateQuery(aAuthenticatedUser, query);
            }
            assertQueryDbValid(query);
            try {
                delegate.update(query); // DELEGATION //
            }
            catch (QueryNotFoundException e) {
                // The update acts as an upsert. The event is still StoredQueryUpdated even when
                // the query was newly added.
                delegate.add(query); // DELEGATION //
            }
            // This runs only if update or add succeeded; any exception skips the event.
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryUpdated, null, query);
        }

        @Override
        public void remove(String name) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            // An unknown name throws here, before any permission check.
            StoredQuery query = delegate.get(name);
            assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.DELETE, query);
            delegate.remove(name); // DELEGATION //
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryRemoved, null, query);
        }

        @Override
        public void rename(String oldName, String newName) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            StoredQuery query = delegate.get(oldName);
            assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.WRITE, query);
            delegate.rename(oldName, newName); // DELEGATION //
            // A rename is reported as the removal of the old query and the addition of a copy
            // under the new name. The query object still carries the old name.
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryRemoved, null, query);
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryAdded, null, query.withName(newName));
        }

        @Override
        public StoredQuery get(String name) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            StoredQuery query = delegate.get(name);
            // Shared queries can be read by any authenticated user; unshared ones need ownership
            // or READ on every stored query.
            if(!query.isShared()){
                assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.READ, query);
            }
            return query;
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            Iterator<StoredQuery> i = delegate.iterator();
            try {
                // Holding READ on every stored query returns the unfiltered iterator.
                ShiroUtils.require(ActionType.READ, CoreResourceType.STORED_QUERY, "*");
            }
            catch (DrasatorAuthorizationException e) {
                // filter to only return shared queries, or those that belong to the user
                i = Iterators.filter(i, query->query.isShared() || query.getCreator().equals(aAuthenticatedUser));
            }
            return i;
        }

        @Override
        public Iterable<StoredQuery> list(Optional<String> db) {
            // A database filter in db is passed to the delegate as given; only the visibility
            // filter is applied here.
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            Iterable<StoredQuery> i = delegate.list(db);
            try {
                ShiroUtils.require(ActionType.READ, CoreResourceType.STORED_QUERY, "*");
            }
            catch (DrasatorAuthorizationException e) {
                // filter to only return shared queries, or those that belong to the user
                i = Iterables.filter(i, query->query.isShared() || query.getCreator().equals(aAuthenticatedUser));
            }
            return i;
        }

    }

}
