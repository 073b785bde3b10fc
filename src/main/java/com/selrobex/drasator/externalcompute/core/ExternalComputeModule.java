/*
 * Guice module that binds ExternalCompute to ExternalComputeImpl as a singleton, so the injector
 * hands out one shared factory.
 */
package com.selrobex.drasator.externalcompute.core;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.externalcompute.ExternalCompute;

import shadow.com.google.inject.google.inject.Singleton;

public class ExternalComputeModule extends AbstractDrasatorModule {

  @Override
  protected void configure() {
    bind(ExternalCompute.class).to(ExternalComputeImpl.class).in(Singleton.class);
  }

}
