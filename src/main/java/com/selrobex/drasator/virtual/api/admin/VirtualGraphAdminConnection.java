package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.annotations.Beta;

/**
 * An admin connection for virtual graphs.
 */
public interface VirtualGraphAdminConnection extends AdminConnection {

    /**
     * The file type for imports.
     */
    enum InputFileType {
        /**
         * Per the importFile docs, mappings are required for this type.
         */
        JSON,
        /**
         * Per the importFile docs, one-time virtual graph options are used for this type.
         */
        DELIMITED
    }

    /** The '*' value for db in a virtual graph */
    String ALL_DBS = "*";

    /** The '*' value for a named graph in a virtual graph */
    String ALL_NAMED_GRAPHS = "*";

    /**
     * Get the VG information for all defined virtual graphs.
     *
     * @return the virtual graph information for all defined virtual graphs.
     */
    Collection<VirtualGraphInfo> getVirtualGraphInfos();

    /**
     * @param name the name of the virtual graph to retrieve
     * @return The {@link VirtualGraph VG} stored in this cluster with the provided {@code name}
     * @deprecated Use {@link #getVirtualGraphInfo(String)} instead.
     */
    @Deprecated
    VirtualGraph getGraph(String name);

    /**
     * Get the virtual graph information for a virtual graph.
     *
     * @param name the name of the virtual graph whose information is to be retrieved.
     * @return the virtual graph information for the declared virtual graph. Will throw an exception if the virtual graph does not exist.
     */
    VirtualGraphInfo getVirtualGraphInfo(String name);

    /**
     * Return the virtual graph information for the declared virtual graph or null if the virtual graph is not defined.  This
     * method provides functionality similar to {@link #getVirtualGraphInfo(String)} but would have a cleaner way to determine
     * whether a virtual graph is defined or not.
     *
     * @param name the name of the declared virtual graph whose virtual graph information is to be retrieved.
     * @return null if the virtual graph does not exist.
     */
    VirtualGraphInfo getVirtualGraphInfoOrNull(String name);

    /**
     * @param name the name of the virtual graph to retrieve
     * @return the options specified when registering the {@link VirtualGraph VG} with the provided {@code name}
     */
    Properties getOptions(String name);

    /**
     * @param vgName the name of the VG whose mappings should be retrieved
     * @return a {@code String} representation of the Mappings for the specified VG in R2RML syntax.
     */
    default String getMappings(String vgName) {
        // Passes the literal syntax name "R2RML". Callers that need another syntax call
        // getMappingsString directly.
        return getMappingsString(vgName, "R2RML");
    }

    /**
     * @param vgName the name of the VG whose mappings should be retrieved
     * @param syntax the syntax of the returned mappings
     * @return a {@code String} representation of the Mappings for the specified VG
     */
    String getMappingsString(String vgName, String syntax);

    /**
     * Removes the virtual graph if it exists.
     * @param theVGName the name of the virtual graph.
     * @return removal success.
     */
    boolean removeGraph(String theVGName);

    /**
     * Onlines the virtual graph if it exists.
     * @param theVGName the name of the virtual graph.
     */
    void onlineGraph(String theVGName);

    /**
     * Add the virtual graph to the database.  The virtual graph will have the default shared data source.  This
     * method is a convenience method to {@link #addGraph(String, String, Properties, Iterable)} with the default
     * shared data source.  It assumes the default data source has been initialized.
     *
     * @param theName the name of the virtual graph.
     * @param theOptions the virtual graph options.
     * @param theMappings the virtual graph mappings.
     */
    default void addGraph(final String theName,
                          final Properties theOptions,
                          final Iterable<Statement> theMappings) {
        // The "*" in the data source position selects the default shared data source. It has the
        // same text as ALL_DBS and ALL_NAMED_GRAPHS but fills a different argument here.
        addGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Add the virtual graph to the database using the specified named data source.  This call will be asynchronous
     * if metadata/statistics are to be gathered.
     *
     * @param theName the name of the virtual graph.
     * @param theDataSource name of the data source.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    void addGraph(final String theName,
                  final String theDataSource,
                  final Properties theOptions,
                  final Iterable<Statement> theMappings);

    /**
     * Same as the four-argument statement form, plus the database type. This interface gives it no
     * default body, so every implementation must supply one.
     */
    void addGraph(final String theName,
                  final String theDataSource,
                  final String theDbType,
                  final Properties theOptions,
                  final Iterable<Statement> theMappings);

    /**
     * Add the virtual graph to the database.  The virtual graph will have the default shared data source.  This
     * method is a convenience method to add the virtual graph without having to specify the data source.
     * It assumes the default data source has been initialized.
     *
     * @param theName the name of the virtual graph.
     * @param theOptions the virtual graph options.
     * @param theMappings the virtual graph mappings.
     */
    default void addGraph(final String theName, final Properties theOptions, final String theMappings) {
        // The "*" in the data source position selects the default shared data source. The call
        // goes to the deprecated four-argument string overload.
        addGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Add the virtual graph to the database using the specified named data source.  This call will be asynchronous
     * if the metadata needs to be gathered.
     *
     * @param theName the name of the virtual graph.
     * @param theDataSource name of the data source.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    @Deprecated
    void addGraph(final String theName,
                  final String theDataSource,
                  final Properties theOptions,
                  final String theMappings);

    /**
     * String-mapping form with a database type. It delegates to the deprecated six-argument
     * overload with no metadata.
     */
    default void addGraph(final String theName,
                  final String theDataSource,
                  final String theDbType,
                  final Properties theOptions,
                  final String theMappings) {
        // Null metadata means the caller supplies none; the target declares that argument
        // @Nullable.
        addGraph(theName, theDataSource, null, theDbType, theOptions, theMappings);
    }

    /**
     * Target of the string-mapping addGraph defaults that take a database type. Both the data
     * source and the metadata may be null.
     */
    @Deprecated
    void addGraph(final String theName,
                  final @Nullable String theDataSource,
                  final @Nullable Set<Statement> metadata,
                  final String dbType,
                  final Properties theOptions,
                  final String theMappings);

    /**
     * Update the existing virtual graph using the default shared data source.  This call will be asynchronous
     * if the metadata/statistics are to be gathered.
     *
     * @param theName the name of the virtual graph.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    default void updateGraph(final String theName,
                             final Properties theOptions,
                             final Iterable<Statement> theMappings) {
        // The "*" in the data source position selects the default shared data source, as in
        // addGraph.
        updateGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Update the existing virtual graph using the specified named data source. This call will be asynchronous if the
     * property is added.
     *
     * @param theName the name of the virtual graph.
     * @param theDataSource name of the data source.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    void updateGraph(final String theName,
                     final String theDataSource,
                     final Properties theOptions,
                     final Iterable<Statement> theMappings);
    /**
     * Update the existing virtual graph using the default shared data source.  This call will be asynchronous
     * if the metadata/statistics are to be gathered.
     *
     * @param theName the name of the virtual graph.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    default void updateGraph(final String theName,
                             final Properties theOptions,
                             final String theMappings) {
        // The "*" in the data source position selects the default shared data source. The call
        // goes to the deprecated four-argument string overload.
        updateGraph(theName, "*", theOptions, theMappings);
    }

    /**
     * Update the existing VG using the specified named data source.  This call will be asynchronous if the property is
     * changed.
     *
     * @param theName the name of the virtual graph.
     * @param theDataSource name of the data source.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings to be used for this virtual graph.
     */
    @Deprecated
    void updateGraph(final String theName,
                     final String theDataSource,
                     final Properties theOptions,
                     final String theMappings);

    /**
     * String-mapping update with a database type. It delegates to the deprecated six-argument
     * overload with no metadata.
     */
    default void updateGraph(final String theName,
                             final String theDataSource,
                             final String theDbType,
                             final Properties theOptions,
                             final String theMappings) {
        // Null metadata means the caller supplies none; the target declares that argument
        // @Nullable.
        updateGraph(theName, theDataSource, null, theDbType, theOptions, theMappings);
    }

    /**
     * Target of the updateGraph default that takes a database type. Both the data source and the
     * metadata may be null.
     */
    @Deprecated
    void updateGraph(final String theName,
                     final @Nullable String theDataSource,
                     final @Nullable Set<Statement> theMetadata,
                     final String theDbType,
                     final Properties theOptions,
                     final String theMappings);

    /**
     * Import the named graph with using the specified virtual graph.  If there is no named graph using the provided IRI, an IOException is thrown.
     * Option to remove all triples in the database before loading.
     *
     * @param theDatabase the database name.
     * @param theOptions the options for the virtual graph.
     * @param theMappings the mappings to use.
     * @param theNamedGraph the name of the named graph to load.
     * @param theRemoveAll true, to remove all triples in database before open.
     *
     * @deprecated Use {@link #importGraph(String, String, Properties, String, String, boolean)} instead.
     */
    @Deprecated
    default void importGraph(final String theDatabase,
                             final Properties theOptions,
                             final String theMappings,
                             final String theNamedGraph,
                             final boolean theRemoveAll) {
        // A null virtual graph name makes the target treat the import as a one-time virtual graph.
        importGraph(theDatabase, null, theOptions, theMappings, theNamedGraph, theRemoveAll);
    }

    /**
     * Import the named graph with using the specified virtual graph options.  If there is no named graph using the provided IRI, an IOException is thrown.
     * Option to remove all triples in the database before loading.  If {@code theVGName} is {@code null}, it is ignored.
     *
     * @param theDatabase the database name.
     * @param theVGName the name of the VG whose mappings should be retrieved; when {@code null} it is assumed to be a one-time VG.
     * @param theOptions the options for the virtual graph.
     * @param theMappings the mappings to use.
     * @param theNamedGraph the name of the named graph to load.
     * @param theRemoveAll true, to remove all triples in database before open.
     */
    void importGraph(final String theDatabase,
                     final @Nullable String theVGName,
                     final Properties theOptions,
                     final String theMappings,
                     final String theNamedGraph,
                     final boolean theRemoveAll);

    /**
     * Import the JSON or delimited file using the virtual graph options.  The mappings are required for JSON, one-time
     * virtual graph options are used for delimited.
     *
     * @param theDatabase the database name.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings.
     * @param theNamedGraph the name for the facts.
     * @param theInputFile the input file containing JSON or delimited data.
     * @param theFileType the file type of the input file.
     */
    void importFile(final String theDatabase,
                    final Properties theOptions,
                    final String theMappings,
                    final IRI theNamedGraph,
                    final File theInputFile,
                    final InputFileType theFileType);

    /**
     * Import the JSON or delimited file using the virtual graph options.  The mappings are required for JSON, one-time
     * virtual graph options are used for delimited.
     *
     * @param theDatabase the database name.
     * @param theOptions the virtual graph options.
     * @param theMappings the mappings.
     * @param theNamedGraph the name for the facts.
     * @param theInput the input stream containing JSON or delimited data.
     * @param theFileName the original file path (optional, used to interpret JSON extension).
     * @param theInputGraph the graph name for the input data.
     * @param theInputType the file type of the input.
     */
    void importFile(final String theDatabase,
                    final Properties theOptions,
                    final String theMappings,
                    final IRI theNamedGraph,
                    final InputStream theInput,
                    final String theFileName,
                    final IRI theInputGraph,
                    final InputFileType theInputType);

    /**
     * Add the named data source with the specified options.  The name will have the {@code data-source://}
     * prefix applied before storing in the system graph or using it to store the Tx work.
     *
     * All data sources will require the db type to be specified.
     *
     * @param theName name of the data source.
     * @param theOptions properties specific for the data source connection.
     */
    void addDataSource(final String theName, final Properties theOptions);

    /**
     * Update the named data source with the specified options.  The name will have the {@code data-source://}
     * prefix applied before storing in the system graph or using it to store the Tx work.
     *
     * All data sources will require the db type to be specified.
     *
     * @param theName name of the data source.
     * @param theOptions properties specific for the data source connection.
     */
    default void updateDataSource(final String theName, final Properties theOptions) {
        // A plain update never forces, so errors during the update surface as exceptions.
        updateDataSource(theName, theOptions, false);
    }

    /**
     * Update the named data source with the specified options.  The name will have the {@code data-source://}
     * prefix applied before storing in the system graph or using it to store the Tx work.
     *
     * All data sources will require the db type to be specified.
     *
     * @param theName name of the data source.
     * @param theOptions properties specific for the data source connection.
     * @param theForce a flag to force any updates even if exceptions occur.
     */
    default void updateDataSource(final String theName, final Properties theOptions, final boolean theForce) {
        // The short forms never supply metadata and always test the updated data source. Callers
        // that want to skip the test must call the deprecated five-argument overload.
        updateDataSource(theName, null, theOptions, theForce, true);
    }

    /**
     * Update the named data source with the specified options.
     *
     * The name will have the {@code data-source://} prefix applied before storing in the system graph or
     * using it to store the Tx work.
     *
     * @param name name of the data source.
     * @param metadata the metadata for the data sources
     * @param options properties specific for the data source connection.
     * @param force a flag to force any updates even if exceptions occur.
     * @param test a flag to test the new data source.
     */
    @Deprecated
    void updateDataSource(final String name, final @Nullable Set<Statement> metadata, final Properties options, final boolean force,
                          final boolean test);

    /**
     * Modify a named data source with the specified change in options.  The name will have the {@code data-source://}
     * prefix applied before storing in the system graph or using it to store the Tx work.
     *
     * @param name the name of the data source.
     * @param options properties specific for the data source connection.
     */
    void modifyDataSource(String name, Properties options);

    /**
     * Remove a unused and unshared data source.  If a data source is being used, the {@link #shareDataSource(String)} should be
     * used.  The return value indicates if it was successfully removed rather than an exception if the data source is being
     * used or is disconnected.
     *
     * Can be used to force the removal of referenced things.
     *
     * @param theDSName the name of the data source.
     * @return removal success.
     * @param theForce a flag to force the removal instead of an exception
     */
    boolean removeDataSource(final String theDSName, final boolean theForce);

    /**
     * Share a data source.  A data source that is shared is available for use by all.  In addition, the database using this data source
     * has some of its metadata moved to the shared QE to allow open times to remain short.  Sharing a data source is irreversible.
     * @param theDSName the name of the data source to be shared.
     */
    void shareDataSource(final String theDSName);

    /**
     * Get the data source information for all data sources.
     * @return the data source information for all data sources.
     */
    Collection<DataSourceInfo> getDataSourceInfos();

    /**
     * Brings the named data source online.
     *
     * @param dsName the name of the data source.
     */
    void onlineDataSource(String dsName);

    /**
     * Test the data source by attempting to open a new connection with the current data source options.  If there are any
     * exceptions, then this method will throw an exception with information useful for trouble shooting the data source.
     * A successful test will return without exception.  This is a potentially slow method.
     *
     * @param theName the name of the data source to be checked.
     */
    void testDataSource(final String theName);

    /**
     * Test the new options by adding a temporary data source, testing it and removing it again.  If there are any
     * exceptions, then this method will throw an exception with information useful for trouble shooting the options.
     * A successful test will return without exception.  This is a relatively slow method.
     *
     * @param theOptions properties specific for the data source connection.
     */
    default void testNewConnection(final Properties theOptions) {
        // A random UUID name keeps the temporary data source from taking the name of an existing
        // one.
        final String dsName = UUID.randomUUID().toString();
        // This runs before the try, so if adding fails there is nothing to remove and the add
        // error reaches the caller.
        addDataSource(dsName, theOptions);
        try {
            // A test failure propagates to the caller after the finally block has removed the
            // temporary source.
            testDataSource(dsName);
        }
        finally {
            // Removal is forced and its boolean result is ignored, so the temporary source is
            // dropped whether or not the test passed.
            removeDataSource(dsName, true);
        }
    }

    /**
     * Return the data source information for the named data source.  This method will throw an exception if the data source is not defined.
     *
     * @param theName the name of the data source.
     * @return the named data source information.
     */
    DataSourceInfo getDataSourceInfo(final String theName);

    /**
     * Return the data source information for the named data source.  This method will return null if the data source is not defined.
     *
     * @param theName the name of the data source.
     * @return the named data source information.
     */
    default DataSourceInfo getDataSourceInfoOrNull(String theName) {
        // Only IllegalArgumentException is mapped to null, because it is taken to mean an
        // undefined data source. Any other exception still propagates.
        try {
            return getDataSourceInfo(theName);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Return the options for the named data source.
     *
     * @param theName the name of the data source.
     * @return the named data source options.
     */
    Properties getDataSourceOptions(final String theName);

    /**
     * Returns the data source metadata as RDF
     *
     * @param theName the name of the data source.
     * @return the data source metadata triples.
     */
    @Beta
    Set<Statement> getDataSourceMetadata(final String theName);

    /**
     * Returns the data source metadata as a hierarchy of json objects
     *
     * @param theName the name of the data source.
     * @return the data source metadata json hierarchy
     */
    @Beta
    JsonArray getDataSourceTables(final String theName);

    /**
     * Returns the table metadata as RDF.
     *
     * @param theName the name of the data source.
     * @param theDbName the necessary database name for synchronization.
     * @param theSchemaName the necessary schema name for synchronization.
     * @param theTableName the necessary table name for synchronization.
     * @param theType the necessary table type for synchronization.
     * @return the data source metadata triples, empty if the data source, database, schema, or table does not exist.
     */
    @Beta
    Set<Statement> getTableMetadataRdf(final String theName,
                                       final @Nullable String theDbName,
                                       final @Nullable String theSchemaName,
                                       final String theTableName,
                                       final String theType);

    /**
     * Returns the table metadata as JSON.
     *
     * @param theName the name of the data source.
     * @param theDbName the necessary database name for synchronization.  Pass {@code null} for default keys, or empty.
     * @param theSchemaName the necessary schema name for synchronization.  Pass {@code null} if not available, or empty.
     * @param theTableName the necessary table name for synchronization.
     * @param theType the necessary table type for synchronization.
     * @return the data source metadata as JSON, empty if the data source, database, schema, or table does not exist.
     */
    @Beta
    JsonObject getTableMetadataJson(final String theName,
                                    final @Nullable String theDbName,
                                    final @Nullable String theSchemaName,
                                    final String theTableName,
                                    final String theType);

    /**
     * Refresh the named data source metadata from the original cached data.
     *
     * @param name the name of the data source.
     * @param database the name of the database.
     */
    void refreshMetadata(final String name, final @Nullable String database);

    /**
     * Add or remove the data source metadata as specified by the metadata RDF statements.
     *
     * @param theName the name of the data source.
     * @param removedStatements database metadata statements to be removed.
     * @param addedStatements database metadata statements to be added.
     * @param version the metadata version being displayed.
     * @param flags database metadata replacement flags.
     *
     * @deprecated Use {@link #replaceDataSourceMetadata(String, Collection)} instead.
     */
    @Deprecated
    void applyMetadataDiff(final String theName,
                           final Set<Statement> removedStatements,
                           final Set<Statement> addedStatements,
                           final int version,
                           final Map<String, Boolean>flags);

    /**
     * Refresh the named data source metadata counts.
     *
     * @param name the name of the data source.
     * @param database the name of the database.
     */
    void refreshCounts(final String name, final @Nullable String database);

    /**
     * Replace the data source metadata with the specified metadata statements.
     *
     * @param theName the name of the data source to replace.
     * @param statements the new database metadata statements
     */
    @Beta
    void replaceDataSourceMetadata(final String theName,
                                   final Collection<Statement> statements);

    /**
     * Query the named data source.
     *
     * @param theName the name of the data source to be queried.
     * @param theDbname the database name for cross connection queries.
     * @param theQuery the query for the database engine.
     * @param theOptions the options for the query.
     *
     * @return the results of the query.
     */
    DataSourceQueryResult queryDataSource(final String theName,
                                          final String theDbname,
                                          final String theQuery,
                                          final Properties theOptions);

    /**
     * @return the HTML text describing a CH engine type valid values options.
     */
    String getDbTypeOptionsDescription();

    /**
     * Gets the set of persisted statements that match the given suggestions.
     * @param theSuggestions the statements and their corresponding frequency.
     *                       This frequency is ignored and not used as input for this method.
     * @return the matching stored statements with their corresponding frequencies.
     */
    Set<Statement> getMatchingSuggestions(Set<Statement> theSuggestions);

}
