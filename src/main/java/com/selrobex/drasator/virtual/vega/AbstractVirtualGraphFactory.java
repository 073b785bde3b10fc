/*
 * Builds virtual graphs for one kind of data source, and falls back to a placeholder graph marked
 * unavailable when the caller allows it. create reads the allow and force options, then either
 * returns the placeholder directly or goes through createWithAvailability. That method checks the
 * data source type and availability before handing off to the subclass's createInternal. fromRdf
 * rebuilds a graph from stored statements with unavailability always allowed, so a stored graph
 * whose source is down still loads. The placeholder reports the given type but throws
 * UnsupportedOperationException from each query and mapping method it overrides.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphFactory;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.SafeModeDataSource;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class AbstractVirtualGraphFactory implements VirtualGraphFactory {

    protected final DataSourceFactory mDataSourceFactory;

    public AbstractVirtualGraphFactory(DataSourceFactory dataSourceFactory) {
        mDataSourceFactory = dataSourceFactory;
    }

    /**
     * The data source type this factory accepts; createWithAvailability rejects any other type
     * unless the source is a safe mode wrapper.
     */
    protected abstract Class<? extends DataSource> getDataSourceClass();

    /**
     * Builds the real graph, and is reached only after the data source has passed the type and
     * availability checks. A RuntimeException thrown here becomes an unavailable graph when
     * unavailability is allowed, and is rethrown otherwise.
     */
    protected abstract ExtendedVirtualGraph createInternal(String name, DataSource dataSource, String owningDatabase, Properties options, String mappingsString, boolean wasUpgraded);

    /**
     * Wraps the arguments in metadata carrying this factory's type name, and uses
     * loadsEntitiesOfType() as the reported graph type.
     */
    private ExtendedVirtualGraph createUnavailable(String name, DataSource dataSource, String owningDatabase, Properties options, String mappingsString, boolean wasUpgraded) {
        return createUnavailable(dataSource, loadsEntitiesOfType(), new VirtualGraphMetadata(name, owningDatabase, options, mappingsString, Collections.emptySet(),
                                                                                             getTypeName(), null, -1, wasUpgraded));
    }

    /**
     * The instance initializer runs after the AbstractVirtualGraph constructor, so mAvailable is
     * already false when the object is returned.
     */
    protected <DataSource_T extends DataSource> ExtendedVirtualGraph createUnavailable(DataSource_T dataSource, IRI vgType, VirtualGraphMetadata metadata) {
        return new AbstractVirtualGraph<DataSource_T>(dataSource, metadata) {
            {
                // mark unavailable in the constructor
                mAvailable = false;
            }

            @Override
            public IRI getType() {
                return vgType;
            }

            @Override
            public StatementSource getStatementSource(Kernel kernel, ConnectableIndexConnection indexConn, CancelCheck check) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public String getMappingsSms2(Namespaces namespaces) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public PlanNode translate(ExecutionContext execCxt, IRI dataset, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean forDescribe) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public Set<TriplesMap> getTriplesMaps() {
                throw new UnsupportedOperationException("Virtual graph is not available");
            };

            @Override
            public Set<Statement> getMappings() {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }
        };
    }

    @Override
    public ExtendedVirtualGraph create(String name, DataSource dataSource, String owningDatabase, Properties options, String mappingsString) {
        // The allow flag is read first and then removed from the caller's Properties in place, so
        // it travels on only as a parameter and not inside the options given to the graph.
        boolean allowUnavailable = VirtualGraphOptions.isAllowUnavailable(options);

        options.remove("unavailable.allow");

        // Forced unavailability skips the type and availability checks. wasUpgraded is false
        // because this path creates a graph rather than restoring one.
        if (VirtualGraphOptions.isForceUnavailable(options)) {
            return createUnavailable(name, dataSource, owningDatabase, options, mappingsString, false);
        }
        else {
            return createWithAvailability(name, dataSource, owningDatabase, options, mappingsString, allowUnavailable, false);
        }
    }

    private ExtendedVirtualGraph createWithAvailability(String name, DataSource dataSource, String owningDatabase, Properties options, String mappingsString, boolean allowUnavailable, boolean wasUpgraded) {
        // A safe mode data source wraps the real one, so it is accepted whatever its type.
        boolean isSafeMode = dataSource instanceof SafeModeDataSource;

        // A wrong type fails with IllegalArgumentException whose message names the factory type
        // and the source's simple class name.
        Preconditions.checkArgument(getDataSourceClass().isInstance(dataSource) || isSafeMode, "Cannot create " + getTypeName() + " virtual graph with data source of type %s", dataSource.getClass().getSimpleName());

        // A safe mode source is treated as unavailable even if it reports itself available, so no
        // real graph is ever built on it.
        if (!dataSource.isAvailable() || isSafeMode) {
            // data source is not available or in safe mode
            if (allowUnavailable) {
                return createUnavailable(name, dataSource, owningDatabase, options, mappingsString, wasUpgraded);
            }
            else {
                // Without permission, an unavailable source is an error rather than a placeholder.
                throw new DrasatorException("Data source '" + DataSource.getLocalName(dataSource.getEntityName()) + "' is unavailable");
            }
        }

        try {
            return createInternal(name, dataSource, owningDatabase, options, mappingsString, wasUpgraded);
        }
        catch (RuntimeException ex) {
            // Only runtime failures are caught. Without permission they propagate unchanged.
            if (allowUnavailable) {
                return createUnavailable(name, dataSource, owningDatabase, options, mappingsString, wasUpgraded);
            }

            throw ex;
        }

    }

    @Override
    public ToRdf fromRdf(IRI name, StatementsIndex statements, Set<ToRdf> dependencies) {
        // Exactly one dependency is required, and it must be the data source; a dependency of any
        // other ToRdf type fails the cast below with ClassCastException.
        Preconditions.checkArgument(dependencies.size() == 1);

        DataSource dataSource = (DataSource) dependencies.iterator().next();
        VirtualGraphMetadata.Configuration configuration = VirtualGraphMetadata.Configuration.fromRdf(name, statements);

        // The graph name is the local part of the IRI, and the upgraded flag comes from the stored
        // configuration.
        return createWithAvailability(VirtualGraph.getLocalName(name), dataSource, configuration.getOwningDatabase(),
                                      configuration.getOptions(), configuration.getMappingsString(), true, configuration.isUpgraded());
    }
}
