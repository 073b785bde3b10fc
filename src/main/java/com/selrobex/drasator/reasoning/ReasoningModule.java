/*
 * Guice module that registers the reasoning options and binds ReasoningLimit to the license-based
 * implementation. It also adds the reasoner connection factory, the schema version service and the
 * SHACL validation service to multibound sets, each as a singleton.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.icv.shacl.validator.ShaclValidationService;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.plan.eval.service.Service;

import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class ReasoningModule extends AbstractDrasatorModule implements DrasatorModule {
    @Override
    protected void configure() {
        MetaProperties.register(ReasoningOptions.class);

        bind(ReasoningLimit.class).to(ReasoningLicenseLimit.class);

        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableReasonerFactory.class).in(Singleton.class);

        // Guice merges repeated newSetBinder calls for the same type into one set, so both
        // services end up together in the Service set.
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(SchemaVersionService.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(ShaclValidationService.class).in(Singleton.class);
    }
}
