package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import shadow.com.google.common.google.common.annotations.Beta;
import shadow.com.google.common.google.common.base.Preconditions;

public interface DataSource extends AutoCloseable, ToRdf {
    String ELEMENT_PREFIX = "data-source://";

    static IRI term(String dataSourceName) {
        return Values.iri(ELEMENT_PREFIX+dataSourceName);
    }

    static String getLocalName(IRI entityName) {
        // Fails with IllegalArgumentException when the IRI does not start with ELEMENT_PREFIX.
        Preconditions.checkArgument(entityName.toString().startsWith(ELEMENT_PREFIX));
        return entityName.toString().substring(ELEMENT_PREFIX.length());
    }

    /**
     * Returns a connection of the provided type to the backing data source.
     *
     * @param type the connection type
     */
    <T> T getConnection(Class<T> type);

    /**
     * Returns the information needed to connect to the data source.
     */
    Properties getOptions();

    /**
     * Returns {@code true} if the source is available, else {@code false}.
     */
    boolean isAvailable();

    /**
     * Gets if this data source is sharable with others
     */
    boolean isSharable();

    /**
     * Sets if this data source is sharable
     * @param sharable
     */
    void setSharable(boolean sharable);

    /**
     * Refresh metadata for {@code tableName}. False if nothing was refreshed, else true.
     *
     * @param tableName The table to refresh
     */
    default boolean refreshMetadata(String tableName) {
        // The default refreshes nothing and returns false.
        return false;
    }

    /**
     * Refresh counts for {@code tableName}. False if nothing was refreshed, else true.
     *
     * @param tableName The table to refresh counts, or null to refresh all counts
     */
    default boolean refreshCounts(@Nullable String tableName) {
        // The default refreshes nothing and returns false, even when tableName is null.
        return false;
    }

    /**
     * Get all {@link Statement}s representing Vega {@link Mapping}s related to this data source.
     */
    @Beta
    Set<Statement> getMetadata();

    /**
     * Set the given {@link Statement}s as the Vega {@link Mapping}s related to this data source.
     */
    @Beta
    void replaceMetadata(Collection<Statement> metadata);

    /**
     * Returns a set of the tables available in the data source.
     */
    @Beta
    Set<QualifiedTableName> getTables();

    /**
     * Gets the metadata for the given table identifier
     * @param tableId
     */
    @Beta
    JdbcTableMetadata getTableMetadata(QualifiedTableName tableId);

    /**
     * Tests the connection, if it goes poorly then the method throws an exception.
     */
    void test();

    /**
     * Returns a query object which can be evaluated against the data source.
     * @param query
     * @param bindings
     */
    NativeQuery createQuery(String query, Properties bindings);

    /**
     * Returns the SQL dialect of this data source, if relevant
     */
    VegaSqlDialect getDialect();

    class Vocab {
        public static final String NS = "http://system.drasator.com/registry/dataSource/";
        /**
         * @deprecated use {@code SERIALIZED_OPTIONS} instead
         */
        @Deprecated
        public static final IRI PROPERTIES  = Values.iri(Vocab.NS, "properties");
        /**
         * Holds the options string in shrouded form. PROPERTIES holds the older plain form.
         */
        public static final IRI SERIALIZED_OPTIONS = Values.iri(Vocab.NS, "serializedOptions");
        public static final IRI SHARABLE    = Values.iri(Vocab.NS, "sharable");
        public static final IRI AVAILABLE   = Values.iri(Vocab.NS, "available");
    }

    static DataSourceInfo toDataSourceInfo(DataSource ds) {
        // Reports the dialect's database when there is a dialect, and the implementation's simple
        // class name otherwise.
        return new DataSourceInfo(ds.getEntityName(), ds.isSharable(), ds.isAvailable(), null == ds.getDialect() ? ds.getClass().getSimpleName() : ds.getDialect().getDb().toString());
    }

    /**
     * Returns this data source's delegate, or throws an UnsupportedOperationException
     * if this data source has no delegate.
     */
    default DataSource getDelegate() {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " has no delegate");
    }

    /**
     * Implementations of some data source services are layered and the data source may have a
     * delegate. This method allows access to that delegate according to its type. If the requested
     * type is not the primary data source or its delegate then a DrasatorException is thrown.
     *
     * @param clazz the type of the inner data source
     * @param <C> the type of the inner data source
     */
    default <C extends DataSource> C as(Class<C> clazz) {
        // The receiver is tried first, then each delegate in turn, down the chain.
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        else {
            try {
                return getDelegate().as(clazz);
            }
            catch (UnsupportedOperationException e) {
                throw new DrasatorException("No delegate of type " + clazz.getName() + " exists.");
            }
        }
    }
}
