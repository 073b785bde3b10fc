/*
 * A Guice module that wires up query triggers when the query.trigger.enabled option is true, which
 * is its default. It binds the trigger store, the receiver factory and the receiver loader as
 * singletons, with the data-source loader as the ReceiverLoader. Starter is added to the shared
 * set of KernelModule bindings. When the kernel installs it, Starter registers the injected
 * TriggerScheduler as a kernel listener.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelModule;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class QueryTriggerModule extends AbstractDrasatorModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryTriggerModule.class);

    @Override
    public boolean isEnabled(DrasatorConfiguration theConfiguration) {
        return theConfiguration.get(QueryTriggerOptions.ENABLED);
    }

    @Override
    protected void configure() {
        super.configure();

        bind(TriggerStore.class).to(TriggerStoreImpl.class).in(Singleton.class);
        bind(ReceiverFactory.class).to(ReceiverFactoryImpl.class).in(Singleton.class);

        // Receivers therefore come from the system index options; GraphReceiverLoader is not bound
        // by this module.
        bind(ReceiverLoader.class).to(DataSourceReceiverLoader.class).in(Singleton.class);

        // Multibinder lets several modules contribute to the same Set of KernelModule, so this
        // addition sits alongside the others instead of replacing them.
        final Multibinder<KernelModule> listenerBinder = Multibinder.newSetBinder(binder(), KernelModule.class);
        listenerBinder.addBinding().to(Starter.class);
    }

    private static final class Starter implements KernelModule {

        private final TriggerScheduler mTriggerScheduler;

        @Inject
        private Starter(TriggerScheduler theTriggerScheduler) {
            mTriggerScheduler = theTriggerScheduler;
        }

        /**
         * Called when the kernel is to install the module, which is to say it should register any
         * listeners which it needs to function.
         */
        @Override
        public void install(Kernel theKernel) throws DrasatorException {
            theKernel.registerListener(mTriggerScheduler);
        }
    }
}
