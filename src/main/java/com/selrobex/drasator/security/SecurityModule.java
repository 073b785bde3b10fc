/*
 * Guice module that wires the security subsystem. It registers the security options, binds the
 * resource factory, the password policy and the licence limits, and points the manager interfaces
 * at one implementation class. It adds the realm and system security manager factories to
 * multibound sets, then installs the LDAP and API-token sub-modules.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.impl.DefaultPasswordPolicyEnforcer;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.index.IndexSystemSecurityManagerFactory;
import com.selrobex.drasator.security.ldap.LDAPModule;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.selrobex.drasator.security.shiro.DrasatorRealmFactory;
import com.selrobex.drasator.security.token.ApiTokenModule;

import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.TypeLiteral;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Configures the Shiro Security Framework for Drasator
 */
public final class SecurityModule extends AbstractDrasatorModule implements DrasatorModule {


	@Override
	protected void configure() {
		// Registers the option constants declared in SecurityOptions with the metadata property
		// system.
		MetaProperties.register(SecurityOptions.class);

		// Binds to a single pre-built shared instance instead of letting Guice construct one.
		bind(new TypeLiteral<SecurityResourceFactory>() { }).toInstance(DefaultSecurityResourceFactory.Instance);
		bind(PasswordPolicyEnforcer.class).to(DefaultPasswordPolicyEnforcer.class).in(Singleton.class);
		bind(SecurityLimit.class).to(SecurityLicenseLimit.class).in(Singleton.class);

		// These four interfaces each resolve to DrasatorSecurityManagerImpl, and each binding is
		// singleton-scoped.
		bind(DrasatorSecurityManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(RoleManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(UserManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(PermissionManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);

        // RealmFactory and Set<RealmFactory> are separate Guice keys, so this direct binding and
        // the set entry below are independent.
        bind(RealmFactory.class).to(DrasatorRealmFactory.class).in(Singleton.class);

        // bind the Drasator realm factory
		Multibinder.newSetBinder(binder(), RealmFactory.class)
                   .addBinding().to(DrasatorRealmFactory.class);

		// bind the index-based system security manager factory
        Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class)
                   .addBinding().to(IndexSystemSecurityManagerFactory.class);

		// Installs the sub-module's own bindings into this injector.
		install(new LDAPModule());

		install(new ApiTokenModule());

		// No scope is given here, so Guice's default unscoped behaviour applies.
		bind(NamedGraphSecurityManager.class).to(DefaultNamedGraphSecurityManager.class);
	}
}
