/*
 * Realm factory that holds the injected security manager, resource factory, token manager,
 * scheduler provider and kernel, and builds an ApiTokenRealm from them on each create call.
 * getName reports the realm's NAME constant, the same name the realm uses to store and find its
 * principals. The scheduler arrives as a Provider, so the realm resolves it only when it first
 * tries to schedule its cleaner job.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.shiro.RealmFactory;

import org.apache.shiro.realm.Realm;
import org.quartz.Scheduler;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

public class ApiTokenRealmFactory implements RealmFactory {

    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;
    protected final ApiTokenManager mTokenManager;
    private final Provider<Scheduler> mSchedulerProvider;
    private final Kernel mKernel;

    @Inject
    public ApiTokenRealmFactory(SystemSecurityManager systemSecurityManager,
                                SecurityResourceFactory resourceFactory,
                                ApiTokenManager tokenManager,
                                Provider<Scheduler> schedulerProvider,
                                Kernel theKernel) {
        mSystemSecurityManager = systemSecurityManager;
        mResourceFactory = resourceFactory;
        mTokenManager = tokenManager;
        mSchedulerProvider = schedulerProvider;
        mKernel = theKernel;
    }

    @Override
    public String getName() {
        return ApiTokenRealm.NAME;
    }

    @Override
    public Realm create() {
        // Each call returns a new realm, each with its own once-only cleaner scheduling flag.
        return new ApiTokenRealm(mTokenManager,  mSystemSecurityManager, mResourceFactory, mSchedulerProvider, mKernel);
    }
}
