/*
 * Guice module for LDAP support: it registers LDAPSecurityOptions with MetaProperties and adds
 * LDAP factories to two Guice set bindings.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.shiro.RealmFactory;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice module for LDAP support
 */
public final class LDAPModule extends AbstractModule {

    /**
     * Multibinder adds each binding to a set that other modules can also contribute to, so the
     * LDAP factories sit beside others rather than replacing them.
     */
    @Override
	protected void configure() {

        // options for Meta
        MetaProperties.register(LDAPSecurityOptions.class);

        // LDAP realm and security manager factories
        Multibinder.newSetBinder(binder(), RealmFactory.class)
                .addBinding()
                .to(LDAPRealmFactory.class);

        Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class)
                .addBinding()
                .to(LDAPSystemSecurityManagerFactory.class);
    }
}
