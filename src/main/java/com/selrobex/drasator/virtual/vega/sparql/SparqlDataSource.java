/*
 * Builds and registers data sources for remote SPARQL endpoints. An available source validates
 * "sparql.url", resolves credentials, probes the endpoint and requires a graph name before keeping
 * a SparqlClient; an unavailable source keeps none. The nested factory builds sources from options
 * or from stored RDF. A construction failure becomes an unavailable source, with a logged warning:
 * from options only when the allow-unavailable option is set, from RDF always. Safe mode makes
 * every source loaded from RDF unavailable.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.PasswordAuthentication;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

/**
 *  Handles data source management for operations related to virtualized sparql endpoints.
 */
public class SparqlDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlDataSource.class);

    private final SparqlClient mSparqlClient;

    private SparqlDataSource(final String name, final Properties options, final boolean sharable, final boolean available, Boolean upgraded, final PasswordFile pwdFile) {
        super(name, options, sharable, available, upgraded);
        // When not available, no option is read or checked and getConnection returns null.
        if (available) {
            final String connString = options.getProperty("sparql.url");
            // The suffix test ignores case, e.g. "db/QUERY" passes, and it guarantees that
            // SparqlClient finds "query" when trimming.
            Preconditions.checkArgument(connString != null && connString.toLowerCase().endsWith("/query"),
                    "Valid SPARQL query service endpoint required, Example: %s = http://host:port/db/query",
                    "sparql.url");

            // Property credentials take precedence over the password file; see
            // determineCredentials.
            final Pair<String, String> creds = determineCredentials(connString, pwdFile, options.getProperty("sparql.username"),
                    options.getProperty("sparql.password"));

            final String username = creds.first();
            final String password = creds.second();

            // An unreachable or rejecting endpoint throws here, which the factory may turn into an
            // unavailable source.
            if (!SPARQLService.SparqlHttpRequest.validSparqlEndpoint(connString, username, password)) {
                throw new DrasatorException("Error connecting to SPARQL Virtual Graph source url: " + connString);
            }

            // A missing graph name throws NullPointerException with the formatted message.
            final String sparqlGraphName = Preconditions.checkNotNull(options.getProperty("sparql.graphname"),
                    "SPARQL graph name required. Example: %s = http://example/my_named_graph",
                    "sparql.graphname");

            mSparqlClient =  new SparqlClient(connString, username, password, sparqlGraphName);
        } else {
            mSparqlClient =  null;
        }
    }

    private static Pair<String, String> determineCredentials(final String theConnString, final PasswordFile pwdFile,
                                                             final String propsUsername, final String propsPassword) {
        // Both properties must be non-empty to be used. Otherwise the password file is searched by
        // URL and the property username, which may be null, and a hit supplies both values. With
        // no hit, the property username is kept and the password is null. For example, username
        // "u" with an empty password falls through to the file.
        if (propsUsername != null && propsUsername.length() > 0 && propsPassword != null && propsPassword.length() > 0) {
            return Pair.create(propsUsername, propsPassword);
        } else if (pwdFile != null) {
            final Optional<PasswordAuthentication> pwdFileCreds = pwdFile.getCredentials(theConnString, null, propsUsername);
            if (pwdFileCreds.isPresent()) {
                // The file's char[] password is copied into a String.
                return Pair.create(pwdFileCreds.get().getUserName(), new String(pwdFileCreds.get().getPassword()));
            }
        }

        return Pair.create(propsUsername, null);
    }

    @Override
    public <T> T getConnection(final Class<T> clazz) {
        // Returns null for an unavailable source, and throws ClassCastException when asked for any
        // type the client is not.
        return clazz.cast(mSparqlClient);
    }

    @Override
    public VegaSqlDialect getDialect() {
        return null;
    }

    public SparqlClient getConnection() {
        return getConnection(SparqlClient.class);
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    @Override
    protected void testInternal() {
        // Testing always throws for this source type.
        throw new UnsupportedOperationException("Data source test not supported with Sparql data source");
    }

    public static class Vocab {
        public static final String NS =  "http://system.drasator.com/registry/sparqlDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "SparqlDataSource");

    }

    public static class SparqlDataSourceFactory implements DataSourceFactory {

        /**
         * When null, determineCredentials skips the file lookup and relies on the properties
         * alone.
         */
        @Nullable
        private final PasswordFile mPwdFile;
        /**
         * Bound to "vg.safe.mode".
         */
        private final boolean mForceUnavailable;

        @Inject
        public SparqlDataSourceFactory(@Named("service.pwdfile") final PasswordFile thePwdFile,
                                       @Named("vg.safe.mode") final Boolean forceUnavailable) {
            mPwdFile = thePwdFile;
            mForceUnavailable = forceUnavailable;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(final Properties options) {
            // Chosen solely by the presence of the "sparql.url" key.
            return options.containsKey("sparql.url");
        }

        public static SparqlDataSource createUnavailable(final Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize Sparql data source " + prototype.name + ". Marking unavailable.", e);
            // Passing false for available and a null password file means no option check or
            // network probe runs, so this cannot fail the same way again.
            return new SparqlDataSource(prototype.name, prototype.options, prototype.sharable, false, prototype.upgraded, null);
        }

        @Override
        public SparqlDataSource create(String name, Properties options, boolean sharable) {
            try {
                // New sources start available and not upgraded.
                return new SparqlDataSource(name, options, sharable, true, false, mPwdFile);
            } catch (RuntimeException e) {
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    // Only with the allow-unavailable option set; otherwise the original exception
                    // propagates.
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }

                throw e;
            }
        }

        @Override
        public SparqlDataSource fromRdf(final IRI entityName, final StatementsIndex statements, final Set<ToRdf> deps) {
            // Dependencies must be empty, otherwise IllegalArgumentException.
            Preconditions.checkArgument(deps.isEmpty());

            final Prototype prototype = Prototype.fromRdf(entityName, statements);

            if (mForceUnavailable) {
                return createUnavailable(prototype, new DrasatorException("Safe mode disables virtual data-source"));
            }

            try {
                // A prototype stored as unavailable stays unavailable and skips validation.
                return new SparqlDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, prototype.upgraded, mPwdFile);
            } catch (RuntimeException e) {
                // Any runtime failure while loading from RDF yields an unavailable source,
                // whatever the allow-unavailable option says.
                return createUnavailable(prototype, e);
            }
        }
    }
}
