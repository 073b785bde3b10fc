/*
 * Wraps another DataSource and adds Shiro permission checks on the calls that reach into the
 * source's data. Listing tables, reading table metadata and testing the source require READ, and
 * creating a native query requires EXECUTE. Each check is made on the DATA_SOURCE resource named
 * by the delegate's entity IRI. Every other method forwards to the delegate with no check,
 * including getConnection and the metadata and RDF accessors.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

public class SecuredDataSource implements DataSource {
    private final DataSource mDelegate;

    public SecuredDataSource(DataSource theDataSource) {
        mDelegate = theDataSource;
    }

    @Override
    public IRI getEntityName() {
        return mDelegate.getEntityName();
    }

    @Override
    public Set<Statement> toRdf() {
        return mDelegate.toRdf();
    }

    @Override
    public IRI getType() {
        return mDelegate.getType();
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        return mDelegate.getConnection(clazz);
    }

    @Override
    public Properties getOptions() {
        return mDelegate.getOptions();
    }

    @Override
    public boolean isAvailable() {
        return mDelegate.isAvailable();
    }

    @Override
    public boolean isSharable() {
        return mDelegate.isSharable();
    }

    @Override
    public void setSharable(boolean sharable) {
        // The flag is changed on the delegate itself, so anyone holding the unwrapped source sees
        // the change too.
        mDelegate.setSharable(sharable);
    }

    @Override
    public Set<Statement> getMetadata() {
        return mDelegate.getMetadata();
    }

    @Override
    public void replaceMetadata(Collection<Statement> statements) {
        mDelegate.replaceMetadata(statements);
    }

    @Override
    public Set<QualifiedTableName> getTables() {
        // The check comes before the delegate call, so if require throws, the delegate is never
        // reached.
        assertDataSourceReadPerms(mDelegate.getEntityName().toString());
        return mDelegate.getTables();
    }

    @Override
    public JdbcTableMetadata getTableMetadata(QualifiedTableName qualifiedTableName) {
        assertDataSourceReadPerms(mDelegate.getEntityName().toString());
        return mDelegate.getTableMetadata(qualifiedTableName);
    }

    @Override
    public void test() {
        assertDataSourceReadPerms(mDelegate.getEntityName().toString());
        mDelegate.test();
    }

    @Override
    public NativeQuery createQuery(String queryString, Properties options) {
        // Query creation is checked for EXECUTE, not the READ used by the metadata calls.
        assertDataSourceExecutePerms(mDelegate.getEntityName().toString());
        return mDelegate.createQuery(queryString, options);
    }

    @Override
    public VegaSqlDialect getDialect() {
        return mDelegate.getDialect();
    }

    @Override
    public void close() throws Exception {
        mDelegate.close();
    }

    @Override
    public DataSource getDelegate() {
        // Returns the wrapped source itself, not this wrapper.
        return mDelegate;
    }

    /**
     * The resource is named by the entity IRI's string form, so a different IRI means a different
     * permission target.
     */
    private static void assertDataSourceReadPerms(String dsQName) {
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATA_SOURCE, dsQName);
    }

    private static void assertDataSourceExecutePerms(String dsQName) {
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATA_SOURCE, dsQName);
    }
}
