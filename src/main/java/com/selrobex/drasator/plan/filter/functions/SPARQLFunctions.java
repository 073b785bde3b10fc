/*
 * Guice module that gathers the built-in function modules by installing each one, so a single
 * install binds the cast, hash, numeric, date-time, RDF term, string, aggregate, misc and
 * extension functions together.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.aggregates.AggregateFunctions;
import com.selrobex.drasator.plan.filter.expr.MiscFunctions;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.DatetimeFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.ExtensionFunctions;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunctions;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunctions;
import com.selrobex.drasator.plan.filter.functions.string.StringFunctions;

import shadow.com.google.inject.google.inject.AbstractModule;

/**
 * A module defining all SPARQL Functions.
 * 
 */
public final class SPARQLFunctions extends AbstractModule {

    @Override
    protected void configure() {
        // The registry uses this module alone as its fallback injector, so a module left out here
        // is not available when the full registry module fails.
        install(new CastFunctions());
        install(new HashFunctions());
        install(new NumericFunctions());
        install(new DatetimeFunctions());
        install(new RDFTermFunctions());
        install(new StringFunctions());
        install(new AggregateFunctions());
        install(new MiscFunctions());
        install(new ExtensionFunctions());
    }
}
