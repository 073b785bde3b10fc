/*
 * Builds virtual graphs backed by SPARQL endpoints. It accepts options that contain "sparql.url",
 * or an existing SparqlDataSource. The public create turns the options into a data source through
 * the injected factory, then delegates to the inherited four-argument create. createInternal wraps
 * that data source, together with a VirtualGraphMetadata record, into a SparqlVirtualGraph. Any
 * checked failure while building the graph is rethrown unchecked.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Properties;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;

public class SparqlVirtualGraphFactory extends AbstractVirtualGraphFactory {

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/sparqlVirtualGraph/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "SparqlVirtualGraph");
    }
    public static final String SPARQL_VG_TYPE_NAME = "Sparql";

    @Inject
    public SparqlVirtualGraphFactory(final SparqlDataSource.SparqlDataSourceFactory fact) {
        super(fact);
    }

    @Override
    public String getTypeName() {
        return SPARQL_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties theOptions) {
        // Only the presence of the key is tested, so an empty or malformed URL still counts as
        // creatable here.
        return theOptions.containsKey("sparql.url");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof SparqlDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return SparqlDataSource.class;
    }

    @Override
    public SparqlVirtualGraph create(final String vgName, final Properties options, final String mappings) {
        // The third argument is the sharable flag of DataSourceFactory.create, so every graph
        // built through this path gets its own unshared data source.
        DataSource ds = mDataSourceFactory.create(vgName, options, false);
        // A ClassCastException is raised if the inherited create returns anything other than a
        // SparqlVirtualGraph.
        return (SparqlVirtualGraph) create(vgName, ds, options, mappings);
    }

    @Override
    protected SparqlVirtualGraph createInternal(String vgName, DataSource dataSource, String dbName, Properties options,
                                                String mappings, boolean upgraded) {
        // This cast sits outside the try, so a data source of another type fails with an unwrapped
        // ClassCastException.
        SparqlDataSource sparqlDataSource = (SparqlDataSource) dataSource;
        try {
            // The metadata gets an empty set, the default SQL dialect and Integer.MAX_VALUE, so
            // nothing from the data source itself shapes it.
            VirtualGraphMetadata metadata = new VirtualGraphMetadata(vgName, dbName, options, mappings, Collections.emptySet(),
                SPARQL_VG_TYPE_NAME, VegaSqlDialect.getDefault(), Integer.MAX_VALUE, upgraded);
            return new SparqlVirtualGraph(sparqlDataSource, metadata);
        } catch (final Exception ex) {
            // Unchecked exceptions pass through unchanged, and only checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return SparqlVirtualGraphFactory.Vocab.TYPE;
    }
}
