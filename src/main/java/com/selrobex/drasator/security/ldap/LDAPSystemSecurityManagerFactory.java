/*
 * Builds the LDAP-backed SystemSecurityManager. create rejects a delegate and requires the
 * injected LDAPSecurityManager to report itself enabled. It then takes the security index from the
 * provider, initializes it and opens one transactional read-write connection. That connection is
 * shared by an index authorization manager, which loads existing resources through an LDAP loader,
 * and by the returned IndexBackedSystemSecurityManager, which wraps the LDAP authentication and
 * authorization managers.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.impl.SystemSecurityManagerImpl;
import com.selrobex.drasator.security.index.IndexAuthorizationManager;
import com.selrobex.drasator.security.index.IndexBackedSystemSecurityManager;
import com.selrobex.drasator.security.index.SecurityIndexes;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

public final class LDAPSystemSecurityManagerFactory implements SystemSecurityManagerFactory {

    /**
     * Held as a provider rather than an index, so each create call asks it for the index.
     */
    private final Provider<Index> mSecurityIndex;

    private final SecurityResourceFactory mSecurityResourceFactory;

    private final LDAPSecurityManager mLdapSecurityManager;

    private final DrasatorConfiguration mConfig;

    private final CancellationManager mCancellationManager;

    @Inject
    public LDAPSystemSecurityManagerFactory(final @Named("system.index") Provider<Index> theIndexProvider,
                                            final SecurityResourceFactory theResourceFactory,
                                            final LDAPSecurityManager theLdapSecurityManager,
                                            final DrasatorConfiguration theConfig,
                                            final CancellationManager theCancellationManager) {
        mSecurityIndex = theIndexProvider;
        mSecurityResourceFactory = theResourceFactory;
        mLdapSecurityManager = theLdapSecurityManager;
        mConfig = theConfig;
        mCancellationManager = theCancellationManager;
    }

    /**
     * Provide the name of the security manager.
     */
    @Override
    public String getName() {
        // Uses the same name constant that the LDAP options class defines.
        return LDAPSecurityOptions.LDAP;
    }

    @Override
    public SystemSecurityManager create() throws DrasatorSecurityException {
        // Same as create with no delegate.
        return create(null);
    }

    @Override
    public SystemSecurityManager create(final SystemSecurityManager theDelegate) throws DrasatorSecurityException {
        // A delegate is rejected with the unchecked DrasatorException rather than the declared
        // DrasatorSecurityException.
        if (theDelegate != null) {
            throw new DrasatorException("The LDAP SystemSecurityManager cannot use a delegate");
        }
        // Fails before touching the index when LDAP settings are absent.
        if (!mLdapSecurityManager.isEnabled()) {
            throw new DrasatorSecurityException("LDAP security was enabled, but LDAP configuration was not found.");
        }
        // The index comes from the provider on each call and is initialized before any connection
        // is opened on it. Index errors are reported as DrasatorSecurityException.
        final Index aIndex = mSecurityIndex.get();
        try {
            SecurityIndexes.initialize(aIndex, mConfig, mCancellationManager, true);
        } catch (final IndexException e) {
            throw new DrasatorSecurityException("There was an issue initializing the security index");
        }
        try {
            // One transactional connection is shared by the authorization manager and the returned
            // security manager.
            TransactionalConnectableRWConnection aRWConnection = ConnectableIndex.txnFor(aIndex.openConnection(), mCancellationManager);
            // The loader receives the index, resource factory and LDAP manager; the authorization
            // manager then takes it along with the index name.
            LDAPExistingSecurityResourcesLoader aLoader = new LDAPExistingSecurityResourcesLoader(aIndex, mSecurityResourceFactory, mLdapSecurityManager, mCancellationManager);
            IndexAuthorizationManager indexAuthorizationManager =
                    new IndexAuthorizationManager(aIndex.getName(), aRWConnection, aLoader, mCancellationManager);

            // Failures from index or security manager setup are rethrown as
            // DrasatorSecurityException.
            return new IndexBackedSystemSecurityManager(aRWConnection, new SystemSecurityManagerImpl( new LDAPAuthenticationManager(mLdapSecurityManager),
                    new LDAPAuthorizationManager(mLdapSecurityManager, indexAuthorizationManager), mSecurityResourceFactory));
        }
        catch (final IndexException | SecurityManagerException e) {
            throw new DrasatorSecurityException(e);
        }
    }
}
