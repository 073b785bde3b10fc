package com.selrobex.drasator.virtual;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Initializable;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.annotations.Beta;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A container for virtual graphs and data sources.
 */
public interface VirtualGraphRegistry extends Initializable {
    
    /** Property to enable/disable safe virtual modes */
    String PARAM_SAFE_MODE = "vg.safe.mode";

    /**
     * Returns the list of available virtual graphs.
     */
    Collection<String> getGraphNames();

    /**
     * Returns the list of virtual graph descriptors.
     */
    Collection<VirtualGraphInfo> getVirtualGraphInfos();

    /**
     * Return the virtual graph for the given name or null if none exists.
     *
     * @param iri the name to lookup
     * @return the associated virtual graph or null
     */
    ExtendedVirtualGraph getGraph(IRI iri);

    /**
     * Return the virtual graph information for the given name or null if none exists.
     *
     * @param iri the name to lookup
     * @return the associated virtual graph information or null
     */
    VirtualGraphInfo getVirtualGraphInfo(IRI iri);

    /**
     * Removes the virtual graph with the provided name.
     * @param name the name of the virtual graph to remove
     * @return whether or not the virtual graph existed and was removed
     */
    boolean removeGraph(String name);

    /**
     * Online the virtual graph with the provided name.
     * @param name the name of the graph to online
     */
    void online(String name);

    /**
     * Add a new virtual graph.
     *
     * @param name the name of the virtual graph
     * @param database the database for the virtual graph
     * @param optionsString the options for the virtual graph
     * @param mappings the mappings for the virtual graph
     * @param overwrite whether overwrite an existing graph
     * @throws DrasatorException
     */
    default void addGraph(String name, String database, String optionsString, String mappings, boolean overwrite) throws DrasatorException {
        // The cast picks the overload that takes metadata statements; a bare null would fit both
        // this overload and the data-source overload, and the call would not compile as ambiguous.
        addGraph(name, (Set<Statement>) null, database, optionsString, mappings, overwrite);
    }
    
    /** Add a new virtual graph with a set of metadata triples.
     * @param name the virtual graph name
     * @param metadataStatements the datasource metadata
     * @param database the database 
     * @param optionsString datasource options
     * @param mappings saved mappings
     * @param overwrite whether to overwrite an existing graph
     * @throws DrasatorException if there is an error
     */
    void addGraph(String name, @Nullable Set<Statement> metadataStatements, String database, String optionsString, String mappings, boolean overwrite) throws DrasatorException;

    /**
     * Add a new virtual graph.
     *
     * @param graphName the name of the virtual graph
     * @param dataSourceName the name of the data source
     * @param database the database for the virtual graph
     * @param optionsString the options for the virtual graph
     * @param mappings the mappings for the virtual graph
     * @param overwrite whether overwrite an existing graph
     * @throws DrasatorException
     */
    default void addGraph(String graphName, @Nonnull String dataSourceName, String database, String optionsString, String mappings, boolean overwrite) throws DrasatorException {
        // Passes no metadata statements to the seven-argument overload. The data source name is
        // still required here, unlike the metadata set.
        addGraph(graphName, dataSourceName, null, database, optionsString, mappings, overwrite);
    }

    /**
     * Add a new virtual graph.
     *
     * @param graphName the name of the virtual graph
     * @param dataSourceName the name of the data source
     * @param metadataStatements datasource metadata
     * @param database the database
     * @param optionsString options for the datasource
     * @param mappings saved mappings
     * @param overwrite whether to overwrite an existing graph. 
     * @throws DrasatorException
     */
    void addGraph(String graphName, @Nonnull String dataSourceName, @Nullable Set<Statement> metadataStatements, String database, String optionsString, String mappings, boolean overwrite);
    
    /**
     * Returns the properties used to configure the specified <code>iri</code>.
     * 
     * @param iri The graph whose options are sought
     * 
     * @return Options for the graph
     */
    Properties getVirtualGraphOptions(IRI iri);

    /**
     * Returns the originally specified mapping string used to create the VG
     * 
     * @param graphName VG name
     * 
     * @return String containing full SMS mappings to the extent that they were programmed, not de-normalized.
     */
    String getOriginalMappingsString(String graphName);

    /**
     * Returns the mappings used to create the interned statements.
     * 
     * @param iri graph name
     * 
     * @param namespaces namespace provider for prefix shorthand
     * 
     * @return a string containing full SMS mappings.
     */
    String getMappingsSms2(IRI iri, Namespaces namespaces);
    
    
    /** Gets the mappings as a set of statements.
     * @param iri the iri of the graph
     * @return the internal mappings.
     */
    Set<Statement> getMappings(IRI iri);

    /**
     * Return the statement source for the specified graph.
     *
     * @param context the name of the graph whose statement source should be returned
     * @return the statement source for the requested graph
     */
    StatementSource getStatementSource(IRI context, ConnectableIndexConnection connection, Kernel kernel, CancelCheck cancelCheck);

    /**
     * Return whether the named virtual graph exists.
     *
     * @param iri the name to test
     * @return is the name taken
     */
    boolean contains(IRI iri);

    /**
     * Return the number of registered virtual graphs.
     *
     * @return the number of virtual graphs
     */
    int size();

    /**
     * Shuts down the registry.
     */
    @Override
    void close();

    void syncCache();

    /**
     * Get the predicates all the mappings reference.
     *
     * @return predicates
     */
    Set<PrimitiveTermMap> getAllMappedPredicates();

    /**
     * Get the classes all the mappings reference.
     *
     * @return classes
     */
    Set<PrimitiveTermMap> getAllMappedClasses();
    

    /** 
     * Initialize the registry.
     * @param kernel the kernel 
     * @throws Exception
     */
    default void init(Kernel kernel) throws Exception {
        
    }

    /**
     * Both this method and init(Kernel) default to doing nothing, so an implementation that
     * overrides neither does no setup when it is initialized.
     */
    @Override
    default void initialize(Liveness theAlive) {
        
    }

    /**
     * Add a new datasource.
     * @param dataSourceName the name of the datasource
     * @param dataSourceProperties the datasource properties
     * @param overwrite whether to overwrite an existing source
     * @param force 
     */
    default void addDataSource(String dataSourceName, Properties dataSourceProperties, boolean overwrite, boolean force) {
        // Forwards with no metadata statements and with initialize set to true, so this shorter
        // form cannot register a data source without initialization.
        addDataSource(dataSourceName, null, dataSourceProperties, overwrite, force, true);
    }
    
    /**
     * Add a new datasource.
     * @param dataSourceName the name of the datasource
     * @param metadataStatements datasource metadata
     * @param dataSourceProperties the datasource properties
     * @param overwrite whether to overwrite an existing source
     * @param force 
     */
    void addDataSource(String dataSourceName, @Nullable Set<Statement> metadataStatements, Properties dataSourceProperties, boolean overwrite, boolean force, boolean initialize);

    /**
     * Share a datasource across all databases
     * @param dataSourceName
     */
    void shareDataSource(String dataSourceName);

    /**
     * Removes the data source with the provided name.
     * @param dataSourceName the name of the data source to remove
     * @param force whether to ignore if the source is in use by mappings or not
     * @return whether or not the data source existed and was removed
     */
    boolean removeDataSource(String dataSourceName, boolean force);

    /**
     * Online the data source with the provided name.
     * @param dataSourceName the name of the data source to online
     */
    void onlineDataSource(String dataSourceName);

    /** Gets the virtual graphs that depend on this datasource by name. 
     * @param dataSourceName the name of the datasource 
     * @return the virtual graphs
     */
    default Set<String> getDependentGraphNames(String dataSourceName) {
        String dsQName = "data-source://" + dataSourceName;

        // The match is an exact, case-sensitive equals called on each info's data source name, so
        // every listed graph must report a non-null name. The result is a set, so duplicate graph
        // names collapse, and it is empty when no graph uses the source.
        return getVirtualGraphInfos()
                .stream()
                .filter(vg -> vg.getDataSourceName().equals(dsQName))
                .map(VirtualGraphInfo::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the list of available data source descriptors.
     */
    Collection<DataSourceInfo> getDataSourceInfos();

    /**
     * Return the data source information for the given name or null if none exists.
     *
     * @param dataSourceIri the name to lookup
     * @return the associated data source information or null
     */
    DataSourceInfo getDataSourceInfo(IRI dataSourceIri);

    /**
     * Get the underlying datasource.
     * @param dataSourceIri the IRI of the datasource
     * @return the datasource
     */
    DataSource getDataSource(IRI dataSourceIri);

    /**
     * Returns the properties used to configure the specified <code>iri</code>.
     * 
     * @param dataSourceIri The data source whose options are sought
     * 
     * @return Options for the data source
     */
    Properties getDataSourceOptions(IRI dataSourceIri);
    
    /** Refreshes metadata for a datasource, including tables, columns, and FK graph.
     * @param dataSourceIri the data source
     * @param qualifiedTableName An optional qualified table name in order to ignore metadata collection for all tables except
     * the tablename.
     */
    void refreshMetadata(IRI dataSourceIri, @Nullable String qualifiedTableName);
    
    /** 
     * Computes diff between the metadata from the statements and renders update/inserts based on diffs in order to manually apply changes.
     * 
     * @deprecated
     * 
     * @param dataSourceIri the data source
     * @param expunge statements to remove
     * @param insert statements to insert
     * @param batchStatementSize number of statements to put in a batch
     * @param options the options
     */
    @Deprecated
    void applyMetadataDiff(IRI dataSourceIri, Set<Statement> expunge, Set<Statement> insert, int batchStatementSize, Map<String, Boolean> options);
    
    /** 
     * Refreshes all table counts, optionally for a table.
     * @param dataSourceIri the data source.
     * @param qualifiedTableName optional table name.
     */
    void refreshCounts(IRI dataSourceIri, @Nullable String qualifiedTableName);
    
    /**
     * Gets all of the triples describing the datasource metadata from the kernel store.
     * @param dataSourceIri the IRI of the datasource.
     * @return statements describing the metadata.
     */
    @Beta
    Set<Statement> getDataSourceMetadata(IRI dataSourceIri);
    
    /** Replaces all of the triples describing the datasource metadata to the kernel store.
     * @param dataSourceIri the IRI of the datasource.
     * @param metadata the metadata.
     */
    @Beta
    void replaceDataSourceMetadata(IRI dataSourceIri, Collection<Statement> metadata);
    
    /**
     * List all the tables for the given data source.
     *
     * @param dataSourceIri the name of the data source
     * @return the qualified names of the tables
     */
    Set<QualifiedTableName> getDataSourceTables(IRI dataSourceIri);

    /**
     * Returns the metadata for a given table
     *
     * @param dataSourceIri the name of the data source
     * @param qualifiedTableName the table name
     * @return the metadata of the table
     */
    JdbcTableMetadata getTableMetadata(IRI dataSourceIri, QualifiedTableName qualifiedTableName);

    /**
     * Registers an event handler with the registry.
     * 
     * @param eventHandler the {@link VirtualGraphEventHandler} to register.
     */
    void registerEventHandler(VirtualGraphEventHandler eventHandler);

    public ExternalCompute getExternalCompute();

    /**
     * This returns the list of available virtual graph that match the filter specified by {@code theFilter}.
     *
     * @param theFilter the predicate used to identify the virtual graphs to gather in the list
     * @return the list of virtual graph the match the criteria
     */
    default ImmutableSet<ExtendedVirtualGraph> getGraphs(Predicate<ExtendedVirtualGraph> theFilter) {
        // Each name is turned into an IRI and looked up again. getGraph returns null for a name
        // that is no longer registered, and that null reaches theFilter. ImmutableSet does not
        // accept null elements, so the filter must reject nulls for the collection to succeed. The
        // result keeps the order of getGraphNames and holds no duplicates.
        return getGraphNames().stream().map(Values::iri).map(this::getGraph).filter(theFilter).collect(ImmutableSet.toImmutableSet());
    }
}
