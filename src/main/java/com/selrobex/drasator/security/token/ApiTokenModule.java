/*
 * Guice bindings for API token authentication. It registers ApiTokenOptions as a property provider
 * and binds ApiTokenManager to one shared JwtTokenManagerImpl. It also adds the token realm
 * factory and the token security manager factory to the multibound RealmFactory and
 * SystemSecurityManagerFactory sets, alongside any other entries those sets receive.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.shiro.RealmFactory;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Wire up the implementation of the api token system.
 *
 */
public class ApiTokenModule extends AbstractModule {


    @Override
    protected void configure() {
        MetaProperties.register(ApiTokenOptions.class);
        bind(ApiTokenManager.class).to(JwtTokenManagerImpl.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), RealmFactory.class)
                   .addBinding().to(ApiTokenRealmFactory.class);
        Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class)
                   .addBinding().to(TokenSystemSecurityManagerFactory.class);
    }

}
