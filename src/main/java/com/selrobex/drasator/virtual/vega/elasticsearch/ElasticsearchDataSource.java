/*
 * Builds an Elasticsearch-backed virtual data source. When it is marked available, the constructor
 * creates a REST client from whitespace-separated host URLs with optional basic credentials. It
 * then registers a Calcite root schema holding one ElasticsearchSchema, under the name _DEFAULT_,
 * over either the configured indexes or the indexes found on the cluster. When it is unavailable,
 * both the client and the schema stay null, so getRootSchema, getSchemas, getConnection and
 * testInternal only make sense on an available instance. The nested factory turns construction
 * failures into unavailable instances, either when the options allow it or whenever it is
 * rebuilding from RDF.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.ElasticsearchSchema;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.Frameworks;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.io.CharStreams;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

public class ElasticsearchDataSource extends AbstractDataSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchDataSource.class);

    /**
     * Null when the source is unavailable; it is closed by close, or right away if schema setup in
     * the constructor fails.
     */
    private final RestClient mRestClient;
    /**
     * Root Calcite schema whose one sub-schema, _DEFAULT_, wraps the REST client; null when the
     * source is unavailable.
     */
    private final SchemaPlus mRootSchema;

    /**
     * The upgraded flag goes straight to the superclass; any RuntimeException from client or
     * schema setup reaches the caller, and the factory decides what to do with it.
     */
    private ElasticsearchDataSource(String name, Properties options, boolean sharable, boolean available, Boolean upgraded) {
        super(name, options, sharable, available, upgraded);

        if (available) {
            String connectionString = options.getProperty("elasticsearch.rest.urls");
            HttpHost[] hosts = Arrays.stream(connectionString.split("\\s"))
                    .map(HttpHost::create)
                    .toArray(HttpHost[]::new);
            RestClientBuilder builder = RestClient.builder(hosts);

            String username = options.getProperty("elasticsearch.username");
            String password = options.getProperty("elasticsearch.password");
            // Username and password must be both set or both absent, so past this check a non-null
            // username implies a non-null password.
            validateCredentials(username, password);

            if (username != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                // AuthScope.ANY makes the one credential pair apply to every host and realm.
                builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
            }

            // The client is built before the try block so the catch below can close it if anything
            // later fails.
            mRestClient = builder.build();
            try {
                // Each unique-key string is split at its first dot into a pair: "orders.id"
                // becomes ("orders", "id"), and "id" with no dot becomes ("", "id").
                Map<String, Set<Set<String>>> uniqueKeys = DataSourceOptions.getUniqueKeySets(options, s -> s.contains(".")
                        ? Pair.create(s.substring(0, s.indexOf('.')), s.substring(s.indexOf('.') + 1))
                        : Pair.create("", s));

                mRootSchema = Frameworks.createRootSchema(false);

                String indexesProp = options.getProperty("elasticsearch.indexes");
                Iterable<String> indexStrings;
                // With no explicit list, every non-internal index on the cluster is used, which
                // means a network call during construction.
                if (indexesProp == null) {
                    indexStrings = listIndexesFromElastic();
                }
                else {
                    // Entries are split on commas without trimming, so "a, b" yields "a" and " b".
                    indexStrings = Splitter.on(",").split(indexesProp);
                }

                // Collecting into a set merges duplicate index names.
                Set<String> indexes = Sets.newHashSet(indexStrings);
                mRootSchema.add("_DEFAULT_", new ElasticsearchSchema(mRestClient, new ObjectMapper(), indexes, uniqueKeys));
            }
            catch (RuntimeException e) {
                try {
                    mRestClient.close();
                }
                catch (IOException closeException) {
                    e.addSuppressed(closeException);
                }
                throw e;
            }
        }
        else {
            mRestClient = null;
            mRootSchema = null;
        }
    }

    private void validateCredentials(String username, String password) {
        if (username == null && password != null) {
            throw new IllegalArgumentException("Missing value for elasticsearch.username property");
        }
        else if (username != null && password == null) {
            throw new IllegalArgumentException("Missing value for elasticsearch.password property");
        }
    }


    /**
     * Call Elastic to list all the indexes.
     */
    private Set<String> listIndexesFromElastic() {
        // With h=index, the _cat/indices endpoint returns one index name per line.
        String endpoint = "/_cat/indices?h=index";
        Request request = new Request("GET", endpoint);
        try {
            Response response = mRestClient.performRequest(request);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                return reader.lines()
                        // drop the internal indices
                        .filter(index -> !index.startsWith("."))
                        .collect(Collectors.toSet());
            }
        }
        catch (IOException e) {
            // Wrapping the IOException as unchecked lets the constructor's RuntimeException
            // handler also close the client after I/O failures.
            throw new UncheckedIOException(e);
        }
    }

    SchemaPlus getRootSchema() {
        return mRootSchema;
    }

    /**
     * The constructor adds only _DEFAULT_ as a sub-schema.
     */
    Iterable<String> getSchemas() {
        return mRootSchema.getSubSchemaNames();
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (mRestClient != null) {
            mRestClient.close();
        }
    }

    public RestClient getConnection() {
        return getConnection(RestClient.class);
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        // Returns null when the source is unavailable; throws ClassCastException if clazz is not a
        // supertype of RestClient.
        return clazz.cast(mRestClient);
    }

    @Override
    public VegaSqlDialect getDialect() {
        return VegaElasticsearchDialect.INSTANCE;
    }

    @Override
    public void testInternal() {
        RestClient connection = getConnection();

        // An empty path targets the cluster root endpoint, and any status other than 200 fails the
        // test with the reason phrase as its message.
        Request request = new Request("GET", "");
        try {
            Response response = connection.performRequest(request);
            StatusLine statusLine = response.getStatusLine();
            // The whole body is read and logged at debug level before the status is checked.
            String entity = CharStreams.toString(new InputStreamReader(response.getEntity().getContent()));
            LOGGER.debug("Data source {} test response: {}", mName, entity);
            int statusCode = statusLine.getStatusCode();
            String reasonPhrase = statusLine.getReasonPhrase();
            if (statusCode != 200) {
                throw new DrasatorException(reasonPhrase);
            }
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/elasticsearchDataSource/";

        /**
         * Registry IRI for this data-source type, returned by both getType and the factory.
         */
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "ElasticsearchDataSource");
    }

    public static class ElasticsearchDataSourceFactory implements DataSourceFactory {
        /**
         * Bound to the vg.safe.mode setting; when it is true, fromRdf never builds a live client.
         */
        private final boolean mForceUnavailable;

        @Inject
        public ElasticsearchDataSourceFactory(@Named("vg.safe.mode") Boolean forceUnavailable) {
            mForceUnavailable = forceUnavailable;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return ElasticsearchDataSource.Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            // Claims any options that contain the REST URL key, whatever its value.
            return options.containsKey("elasticsearch.rest.urls");
        }

        /**
         * Rebuilds the source with available set to false, so the constructor skips all client and
         * schema setup.
         */
        public static ElasticsearchDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize Elasticsearch data source " + prototype.name + ". Marking unavailable.", e);
            return new ElasticsearchDataSource(prototype.name, prototype.options, prototype.sharable, false, prototype.upgraded);
        }

        @Override
        public ElasticsearchDataSource create(String name, Properties options, boolean sharable) {
            try {
                // New sources start available and not upgraded.
                return new ElasticsearchDataSource(name, options, sharable, true, false);
            }
            catch (RuntimeException e) {
                // The failure is swallowed only when the options allow unavailable sources;
                // otherwise it is rethrown.
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                else {
                    throw e;
                }
            }
        }

        @Override
        public ElasticsearchDataSource fromRdf(IRI entityName, StatementsIndex statements, Set<ToRdf> deps) {
            // Elasticsearch sources take no RDF dependencies.
            Preconditions.checkArgument(deps.isEmpty());
            Prototype prototype = Prototype.fromRdf(entityName, statements);
            if (mForceUnavailable) {
                return createUnavailable(prototype, new DrasatorException("Safe mode disables virtual data-source"));
            }
            try {
                // Keeps the stored available flag, so a source saved as unavailable stays
                // unavailable.
                return new ElasticsearchDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, prototype.upgraded);
            }
            catch (RuntimeException re) {
                // Any construction failure while loading from RDF yields an unavailable source
                // instead of an error.
                return createUnavailable(prototype, re);
            }
        }
    }
}
