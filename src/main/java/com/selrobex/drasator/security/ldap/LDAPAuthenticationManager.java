/*
 * Exposes user data held by an LDAPSecurityManager through the AuthenticationManager interface,
 * for reading only. The lookups users, userExists, isUserEnabled and isSuperUser, plus dispose,
 * pass straight to that manager, so their results follow whatever it last loaded. Every write and
 * every password or password-metadata query throws instead of returning a value, so callers must
 * treat this manager as a read-only view.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * AuthenticationManager that uses LDAP data.
 */
@Singleton
public final class LDAPAuthenticationManager implements AuthenticationManager {

    /**
     * Every read in this class goes to this manager, and dispose disposes it as well, so its
     * lifetime ends with this object's dispose call.
     */
    private final LDAPSecurityManager mLdapSecurityManager;
    
    /**
     * Constructor.
     * @param theLdapSecurityManager Which LDAPSecurityManager to use
     * @throws SecurityManagerException
     */
    @Inject
    public LDAPAuthenticationManager(final LDAPSecurityManager theLdapSecurityManager) throws SecurityManagerException {
        mLdapSecurityManager = theLdapSecurityManager;
    }
    
    @Override
    public ImmutableSet<User> users() throws SecurityManagerException {
        return mLdapSecurityManager.users();
    }
    
    @Override
    public boolean userExists(final User theUser) {
        return mLdapSecurityManager.userExists(theUser);
    }

    /**
     * Enabled is answered with the existence check: any user the LDAP manager knows is reported
     * enabled and any unknown user disabled, and setUserEnabled below cannot change that.
     */
    @Override
    public boolean isUserEnabled(final User theUser) {
        return mLdapSecurityManager.userExists(theUser);
    }

    @Override
    public boolean isSuperUser(final User theUser) throws SecurityManagerException {
        return mLdapSecurityManager.isSuperUser(theUser);
    }

    @Override
    public void dispose() {
        mLdapSecurityManager.dispose();
    }
    
    /**
     * Throws AssertionError, an Error rather than an exception, so a caller catching
     * UnsupportedOperationException or SecurityManagerException will not catch it; reaching this
     * method is treated as a programming mistake.
     */
    @Override
    public boolean verifyPassword(final User theUser, final char[] thePassword) throws ResourceNotFoundException {
        // Passwords are not checked by this manager.
        throw new AssertionError("LDAP authentication should not be done here.");
    }

    /**
     * This and every method below throws UnsupportedOperationException with no side effect, so a
     * caller needing to change users or read password data must use a different
     * AuthenticationManager.
     */
    @Override
    public void setPassword(final User theUser, final PasswordData thePwMetadata) throws SecurityManagerException, ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public String encryptedPassword(final User theUser) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP authentication does not have a password hash.");
    }

    @Override
    public String sha1Password(final User theUser) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP authentication does not have a password sha1 hash.");
    }

    @Override
    public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException {
        throw new UnsupportedOperationException("LDAP authentication does not maintain password time.");
    }

    @Override
    public void setUserEnabled(final User theUser, final boolean theFlag) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void setSuperUser(final User theUser, final boolean theFlag) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void delete(Iterable theResources) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void add(final User theResource) throws ResourceExistsException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void delete(final User theResource) throws ResourceNotFoundException {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("LDAP user manager is read-only.");
    }
}
