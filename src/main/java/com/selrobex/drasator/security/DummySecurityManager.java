package com.selrobex.drasator.security;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * The injector hands out one shared instance.
 */
@Singleton
public class DummySecurityManager implements DrasatorSecurityManager {

    @Inject
    private DummySecurityManager() {
    }

    @Override
    public void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorSecurityException {
        // Every refusing method throws this same wrapped exception, with no message and no check
        // of its arguments, so null or empty input fails in the same way.
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void deleteUser(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<String> getAllUsers() throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * The check is case-sensitive and tolerates null. "anonymous" returns true, while "Anonymous"
     * and null both return false, and no exception is thrown.
     */
    @Override
    public boolean isSuperUser(String theUsername) throws DrasatorSecurityException {
        return "anonymous".equals(theUsername);
    }

    @Override
    public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Unlike most methods here, this one answers without throwing, and it returns false for every
     * username, including null.
     */
    @Override
    public boolean isUserAutoCreated(String theUsername) {
        return false;
    }

    @Override
    public void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void addUserPerm(Permission thePermission) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * The stream is never consumed, so any side effects written into its pipeline never run.
     */
    @Override
    public void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * Although the method also declares SecurityManagerException, it throws the same wrapped
     * exception as the others.
     */
    @Override
    public void deletePermission(Permission thePermission) throws DrasatorSecurityException, SecurityManagerException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<Permission> getRolePerms(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }


    /**
     * Any code that validates resource names through this manager fails here rather than getting a
     * pattern.
     */
    @Override
    public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<Permission> getUserPerms(String theUsername) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void addRole(String theRole) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * isForce is ignored, and the call is refused either way.
     */
    @Override
    public void deleteRole(String theRole, boolean isForce) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<String> getAllRoles() throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * The password array is not read.
     */
    @Override
    public void addUser(String theUsername, boolean theSuper, char[] thePW) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void addUserRole(String theUserName, String theRole) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void deleteUserRole(String theUserName, String theRole) throws DrasatorSecurityException {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    /**
     * This override declares no checked exceptions, yet it throws OperationNotSupportedException,
     * which shows that exception is unchecked. It may therefore escape callers that catch only
     * declared exceptions.
     */
    @Override
    public void addUser(String theUsername, boolean aSuperuser, PasswordData thePwMetadata) {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }

    @Override
    public void changeUserPassword(String theUsername, char[] theCurrentPassword, PasswordData thePwMetadata) {
        throw new OperationNotSupportedException(new UnsupportedOperationException());
    }
}
