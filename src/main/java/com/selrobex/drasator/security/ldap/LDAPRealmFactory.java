/*
 * Builds LDAP realms for the Shiro setup from injected collaborators. The constructor only stores
 * its dependencies. Each create() call reads the LDAP options from the configuration at that
 * moment and passes them, with the shared managers, scheduler provider and event bus, into a new
 * LDAPRealm.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.KernelEventBus;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.shiro.RealmFactory;

import org.apache.shiro.realm.Realm;
import org.quartz.Scheduler;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * LDAPRealmFactory
 *
 * Creates and {@link LDAPRealm} instance based on Drasator {@link com.selrobex.drasator.DrasatorConfiguration}.
 *
 */
public final class LDAPRealmFactory implements RealmFactory {

	private final DrasatorConfiguration mConfig;
	private final SystemSecurityManager mSecurityManager;
	private final LDAPSecurityManager mLdapSecurityManager;
	private final Provider<Scheduler> mSchedulerProvider;
	private final SecurityResourceFactory mSecurityResourceFactory;
	private final KernelEventBus mEventBus;

	@Inject
	public LDAPRealmFactory(final DrasatorConfiguration theConfig,
	                        final SystemSecurityManager theSecurityManager,
	                        final LDAPSecurityManager theLdapSecurityManager,
	                        final SecurityResourceFactory theResourceFactory,
	                        final Provider<Scheduler> theSchedulerProvider,
	                        final KernelEventBus theEventBus) {

		mConfig = theConfig;
		mSecurityManager = theSecurityManager;
		mLdapSecurityManager = theLdapSecurityManager;
		mSchedulerProvider = theSchedulerProvider;
		mSecurityResourceFactory = theResourceFactory;
		mEventBus = theEventBus;
	}

	/**
	 * @see RealmFactory#getName()
	 */
	@Override
	public String getName() {
		// The fixed name identifies this factory among other RealmFactory implementations.
		return "ldap";
	}

	@Override
	public Realm create() {
		// Every call returns a separate realm that registers its own listener and may schedule its
		// own pruner job, so each returned realm needs disposing.
		return new LDAPRealm(mSecurityManager, mSecurityResourceFactory, mLdapSecurityManager, LDAPSecurityOptions.getOptions(mConfig), mSchedulerProvider, mEventBus);
	}
}
