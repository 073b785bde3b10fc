/*
 * Builds the "drasator" realm on demand from injected providers and a shared metric registry.
 */
package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;

import org.apache.shiro.realm.Realm;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * Builds the "drasator" realm. The providers are resolved only when create is called, not at
 * injection time.
 */
public final class DrasatorRealmFactory implements RealmFactory {
    private final Provider<SystemSecurityManager> mSystemSecurityManagerProvider;
    private final Provider<SecurityResourceFactory> mSecurityResourceFactoryProvider;
    /**
     * Passed to each realm's password matcher, which registers its cache gauges in this registry.
     */
    private final MetricRegistry mMetricRegistry;

    @Inject
    public DrasatorRealmFactory(final Provider<SystemSecurityManager> theSystemSecurityManagerProvider,
                               final Provider<SecurityResourceFactory> theSecurityResourceFactoryProvider,
                               final MetricRegistry theMetricRegistry) {
        mSystemSecurityManagerProvider = theSystemSecurityManagerProvider;
        mSecurityResourceFactoryProvider = theSecurityResourceFactoryProvider;
        mMetricRegistry = theMetricRegistry;
    }

    @Override
    public String getName() {
        // Matches the name that the realm itself reports.
        return "drasator";
    }

    @Override
    public Realm create() {
        // Each call resolves the providers again and builds a new realm with its own caches,
        // matcher and change listener.
        return new DrasatorRealm(mSystemSecurityManagerProvider.get(), mSecurityResourceFactoryProvider.get(), mMetricRegistry);
    }
}
