/*
 * Represents a Cassandra keyspace as a virtual data source that holds one driver Cluster and one
 * Session. An available instance reads the contact points, port, keyspace and credentials from its
 * options, optionally filling missing credentials from a password file, then connects. If
 * connecting fails, the cluster is closed before the error is rethrown. An unavailable instance
 * holds null for the keyspace, cluster and session. The nested factory builds instances from
 * options or RDF and turns construction failures into unavailable instances in safe mode, for RDF
 * loads, or when the options allow it.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.PasswordAuthentication;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

public class CassandraDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraDataSource.class);

    /**
     * Kept as a string because it is the fallback for Properties.getProperty before being parsed
     * to an int.
     */
    static final String CASSANDRA_DEFAULT_PORT = "9042";

    /**
     * The session, cluster and keyspace name are all null when the source is created unavailable.
     */
    private final Session mSession;

    private final Cluster mCluster;

    private final String mKeyspaceName;

    private CassandraDataSource(final String theName,
                               final Properties theOptions,
                               final boolean theIsSharable,
                               final boolean theIsAvailable,
                               final boolean theIsUpgraded,
                               final PasswordFile thePwdFile) {
        super(theName, theOptions, theIsSharable, theIsAvailable, theIsUpgraded);
        if (theIsAvailable) {
            // A missing cassandra.keyspace option throws NullPointerException with this message,
            // before any cluster is built.
            mKeyspaceName = Preconditions.checkNotNull(theOptions.getProperty("cassandra.keyspace"), "Keyspace must be provided");
            mCluster = resolveCreds(theOptions, mKeyspaceName, thePwdFile);
            try {
                mSession = connect(mKeyspaceName);
            }
            catch (RuntimeException e) {
                mCluster.close();
                throw e;
            }
        }
        else {
            mKeyspaceName = null;
            mCluster = null;
            mSession = null;
        }
    }

    private Session connect(String keyspaceName) {
        try {
            return mCluster.connect(keyspaceName);
        } catch(NoHostAvailableException e) {
            // Each per-host error from the driver is attached as a suppressed exception, so the
            // rethrown exception carries every host's cause in its stack trace.
            e.getErrors().values().forEach(e::addSuppressed);
            throw e;
        }
    }

    /**
     * Credentials in the options take precedence. The password file is consulted only if one was
     * supplied and the username or the password is missing. The lookup uses the first contact
     * point, so "h1,h2" looks up "h1" with the port, keyspace and possibly null username. With no
     * matching entry, the values from the options are used unchanged.
     */
    private Cluster resolveCreds(final Properties theOptions, final String keyspace, final PasswordFile thePwdFile) {
        String contactPoint = theOptions.getProperty("cassandra.contact.point");
        // A non-numeric port throws NumberFormatException, which is a RuntimeException and so can
        // reach the factory's fallback to an unavailable source.
        int port = Integer.parseInt(theOptions.getProperty("cassandra.port",  CASSANDRA_DEFAULT_PORT));
        String username = theOptions.getProperty("cassandra.username");
        String password = theOptions.getProperty("cassandra.password");
        if (contactPoint == null) {
            throw new IllegalArgumentException("Properties file is missing required cassandra.contact.point property");
        }
        if (thePwdFile != null && (username == null || password == null)) {
            String hostname = contactPoint.split(",")[0];
            Optional<PasswordAuthentication> pwdFileCreds = thePwdFile.getCredentials(hostname, port, keyspace, username);
            if (pwdFileCreds.isPresent()) {
                username = pwdFileCreds.get().getUserName();
                password = new String(pwdFileCreds.get().getPassword());
            }
        }

        // Every comma-separated contact point is registered, and all of them share the same port.
        return Cluster.builder().addContactPoints(contactPoint.split(",")).withPort(port).withCredentials(username, password).build();
    }

    Session getCassandraSession() {
        return mSession;
    }

    public String getKeyspaceName() {
        return mKeyspaceName;
    }

    /**
     * The superclass closes first. The finally block closes the cluster even if closing the
     * session throws, and null checks cover unavailable instances.
     */
    @Override
    public void close() throws Exception {
        super.close();
        try {
            if (mSession != null) {
                mSession.close();
            }
        }
        finally {
            if (mCluster != null) {
                mCluster.close();
            }
        }
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    public Session getConnection() {
        return getConnection(Session.class);
    }

    @Override
    public <T> T getConnection(final Class<T> clazz) {
        // Returns the session cast to the requested type. It is null on an unavailable source, and
        // a type the session cannot be cast to throws ClassCastException.
        return clazz.cast(mSession);
    }

    @Override
    public VegaSqlDialect getDialect() {
        return VegaCassandraDialect.INSTANCE;
    }

    /**
     * Logs how many hosts are connected, then fails only when the session itself is closed. Having
     * no connected hosts produces a warning, not an error.
     */
    @Override
    public void testInternal() {
        final Session aConnection = getConnection();
        final Session.State state = aConnection.getState();
        final Collection<Host> aConnectedHosts = state.getConnectedHosts();

        if (aConnectedHosts.size() == 0) {
            LOGGER.warn("Data source {} has no connected hosts", mName);
        }
        else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data source {} connections: {}", mName, aConnectedHosts);
            }
        }

        if (aConnection.isClosed()) {
            throw new DrasatorException("Connection closed");
        }
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/cassandraDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "CassandraDataSource");

    }

    public static class CassandraDataSourceFactory implements DataSourceFactory {

        @Nullable
        private final PasswordFile mPwdFile;

        /**
         * Set from the safe-mode flag. When true, every RDF-loaded source is created unavailable.
         */
        private final boolean mForceUnavailable;

        /**
         * Default factory with no password file and safe mode off.
         */
        public CassandraDataSourceFactory() {
            mPwdFile = null;
            mForceUnavailable = false;
        }

        @Inject
        public CassandraDataSourceFactory(@Named("service.pwdfile") final PasswordFile thePwdFile,
                                          @Named("vg.safe.mode") Boolean forceUnavailable) {
            mPwdFile = thePwdFile;
            mForceUnavailable = forceUnavailable;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            // The contact point option is the only property this factory checks to decide whether
            // it can create a source.
            return options.containsKey("cassandra.contact.point");
        }

        /**
         * Passing available=false and no password file makes the constructor skip all connection
         * work, so this path never contacts Cassandra.
         */
        public static CassandraDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize Cassandra data source " + prototype.name + ". Marking unavailable.", e);
            return new CassandraDataSource(prototype.name, prototype.options, prototype.sharable, false, prototype.upgraded, null);
        }
        @Override
        public CassandraDataSource create(String name, Properties options, boolean sharable) {
            try {
                return new CassandraDataSource(name, options, sharable, true, false, mPwdFile);
            }
            catch (RuntimeException e) {
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                else {
                    throw e;
                }
            }
        }

        @Override
        public CassandraDataSource fromRdf(IRI entityName,
                                           StatementsIndex statements,
                                           Set<ToRdf> deps) {
            // Cassandra sources must have no dependencies.
            Preconditions.checkArgument(deps.isEmpty());

            Prototype prototype = Prototype.fromRdf(entityName, statements);

            if (mForceUnavailable) {
                return createUnavailable(prototype, new DrasatorException("Safe mode disables virtual data-source"));
            }

            // The stored availability flag is passed through, so a source saved as unavailable
            // stays unconnected. Unlike create, any RuntimeException here always falls back to an
            // unavailable source.
            try {
                return new CassandraDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, prototype.upgraded, mPwdFile);
            } catch(RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }

    }

}
