/*
 * A virtual-graph data source backed by a MongoDB database, created from a "mongodb.uri" option or
 * rebuilt from stored RDF by the nested factory. When available, the constructor resolves
 * credentials, opens one MongoClient, and reads the unique-key option. It also queries the
 * server's build info once to decide whether $expr is supported. If setup fails, the factory
 * either rethrows or returns an unavailable instance whose client, database and key map are null.
 * Credential resolution may splice a user and password from a PasswordFile into the URI, trying
 * hosts in order.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

public class MongoDbDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbDataSource.class);

    /**
     * Greedy split at the last dot that follows a bracketed segment: "orders.[items].sku" gives
     * ("orders.[items]", "sku"), while "a.[b].c.[d].e" gives ("a.[b].c.[d]", "e").
     */
    private static final Pattern QUALIFIED_KEY_PATTERN = Pattern.compile("(.+\\.\\[.*\\])\\.(.+)");

    private static final Pattern URI_HOST_PORT_PATTERN = Pattern.compile("(.*://)(.*@)?(.*?)(/.*)?");

    /**
     * Captures a user and an optional ":password" made only of word characters. Credentials with
     * other characters do not match, which leaves both null.
     */
    private static final Pattern URI_USERNAME_PASSWORD_PATTERN = Pattern.compile(".*://(\\w+)(:\\w+)?@.*");

    private static final String MONGODB_DEFAULT_PORT = "27017";

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/mongoDbDataSource/";
        public final static IRI TYPE = Values.iri("http://system.drasator.com/registry/", "MongoDbDataSource");
    }

    private final MongoClient mMongoClient;
    private final MongoDatabase mMongoDatabase;

    private final boolean mSupportsExpr;

    /**
     * Collection path to sets of key field sets, built by the options parser using
     * splitTableColumn; null when unavailable.
     */
    private final Map<String, Set<Set<String>>> mUniqueKeys;

    public static class MongoDbDataSourceFactory implements DataSourceFactory {
        @Nullable
        private final PasswordFile mPwdFile;
        private final boolean mForceUnavailable;

        @VisibleForTesting
        public MongoDbDataSourceFactory() {
            mPwdFile = null;
            mForceUnavailable = false;
        }

        @Inject
        public MongoDbDataSourceFactory(@Named("service.pwdfile") PasswordFile thePwdFile, @Named("vg.safe.mode") Boolean forceUnavailable) {
            mPwdFile = thePwdFile;
            mForceUnavailable = forceUnavailable;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return MongoDbDataSource.Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            return options.containsKey("mongodb.uri");
        }

        public static MongoDbDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize MongoDB data source " + prototype.name + ". Marking unavailable.", e);
            // The unavailable instance carries the original name and options but no password file,
            // so no connection is attempted.
            return new MongoDbDataSource(prototype.name, prototype.options, prototype.sharable, false, prototype.upgraded, null);
        }

        @Override
        public MongoDbDataSource create(String name, Properties options, boolean sharable) {
            try {
                return new MongoDbDataSource(name, options, sharable, true, false, mPwdFile);
            }
            catch (RuntimeException e) {
                // Construction errors are swallowed only when the options allow unavailable
                // sources; otherwise the caller sees the failure.
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                else {
                    throw e;
                }
            }
        }

        @Override
        public MongoDbDataSource fromRdf(IRI entityName, StatementsIndex statements, Set<ToRdf> deps) {
            Preconditions.checkArgument(deps.isEmpty());
            Prototype prototype = Prototype.fromRdf(entityName, statements);
            // Safe mode skips any connection attempt, and a stored source that fails to connect is
            // always marked unavailable rather than thrown.
            if(mForceUnavailable) {
                return createUnavailable(prototype, new DrasatorException("Safe mode disables virtual data-source"));
            }
            try {
                return new MongoDbDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, prototype.upgraded, mPwdFile);
            }
            catch (RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }
    }

    private MongoDbDataSource(String name, Properties options, boolean sharable, boolean available, Boolean upgraded, PasswordFile pwdFile) {
        super(name, options, sharable, available, upgraded);

        if (available) {
            MongoClientURI clientUri = resolveCreds(options.getProperty("mongodb.uri"), pwdFile);
            mMongoClient = new MongoClient(clientUri);
            // From here on the client is open, so any failure closes it before rethrowing to avoid
            // leaking its connections.
            try {
                mMongoDatabase = mMongoClient.getDatabase(clientUri.getDatabase());
                mUniqueKeys = DataSourceOptions.getUniqueKeySets(options, MongoDbDataSource::splitTableColumn);
                // Issues a buildInfo command, so the server must be reachable during construction.
                mSupportsExpr = versionSupportsExpr(getVersion());
            }
            catch (RuntimeException e) {
                mMongoClient.close();
                throw e;
            }
        }
        else {
            mMongoClient = null;
            mMongoDatabase = null;
            mUniqueKeys = null;
            mSupportsExpr = false;
        }
    }

    private static Pair<String, String> splitTableColumn(String qualifiedKeyName) {
        Matcher matcher = QUALIFIED_KEY_PATTERN.matcher(qualifiedKeyName);
        if (!matcher.matches()) {
            // Keys without a ".[...]" segment followed by a field are rejected; the exception
            // surfaces from the unique-key parsing in the constructor.
            throw new IllegalArgumentException("Illegal key format. Expected: collection.[optionalArrays].element.optionalChildElements");
        }

        String unwind = matcher.group(1);
        String field = matcher.group(2);

        return Pair.create(unwind, field);

    }

    private MongoClientURI resolveCreds(String propsFileUri, PasswordFile pwdFile) {
        String[][] hostnamesAndPortsFromProps = parseHostnamesAndPorts(propsFileUri);
        LOGGER.trace("hostnamesAndPortsFromProps: {}", Arrays.deepToString(hostnamesAndPortsFromProps));

        // A URI without "://" is passed through untouched, leaving the driver to validate it.
        if(hostnamesAndPortsFromProps == null) {
            return new MongoClientURI(propsFileUri);
        }

        String[] usernameAndPassword = extractCreds(propsFileUri);
        String username = usernameAndPassword[0];
        String password = usernameAndPassword[1];

        // the password file is only consulted when the uri lacks complete credentials
        if(pwdFile == null || (username != null && password != null)) {
            return new MongoClientURI(propsFileUri);
        }

        // credentials are stripped from the uri before it is parsed
        MongoClientURI clientUri = new MongoClientURI(propsFileUri.replaceAll("://.*@", "://"));
        LOGGER.trace("pwdFile size: {}", pwdFile.size());
        String database = clientUri.getDatabase();
        LOGGER.trace("database: {}", database);

        // Hosts come from the raw string first, then from the driver's parsed host list; the first
        // password-file hit wins, and with none the URI is used unchanged.
        for(String[] hostnameAndPort : hostnamesAndPortsFromProps) {
            LOGGER.trace("hostnameAndPort: {}", Arrays.toString(hostnameAndPort));
            Optional<MongoClientURI> optional = passwordFileLookup(propsFileUri, pwdFile, database, username, hostnameAndPort);

            if(optional.isPresent()) {
                LOGGER.debug("user credentials from password file for {}", hostnameAndPort[0]);
                return optional.get();
            }
        }

        LOGGER.trace("No credentials found for uri from props, trying hosts returned from clientUri");
        List<String> hosts = clientUri.getHosts();
        for(String host : hosts) {
            String[] hostnameAndPort = splitHostnameAndPort(host);
            LOGGER.trace("hostnameAndPort: {}", Arrays.toString(hostnameAndPort));
            Optional<MongoClientURI> optional = passwordFileLookup(propsFileUri, pwdFile, database, username, hostnameAndPort);

            if(optional.isPresent()) {
                LOGGER.debug("user credentials from password file for {}", hostnameAndPort[0]);
                return optional.get();
            }
        }

        return new MongoClientURI(propsFileUri);
    }

    private String[][] parseHostnamesAndPorts(String propsFileUri) {
        Matcher matcher = URI_HOST_PORT_PATTERN.matcher(propsFileUri);
        if(matcher.matches()) {
            String[] hostnamesAndPorts = matcher.group(3).split(",");
            return Arrays.stream(hostnamesAndPorts).map(this::splitHostnameAndPort).collect(Collectors.toList()).toArray(new String[][]{});
        }

        return null;
    }

    private String[] splitHostnameAndPort(String hostnameAndPort) {
        String[] split = hostnameAndPort.split(":");
        // A host without a port gets the default MongoDB port, so "h2" becomes ["h2", "27017"].
        return split.length == 1 ? new String[] {split[0], MONGODB_DEFAULT_PORT} : split;
    }

    private String[] extractCreds(String uri) {
        Matcher matcher = URI_USERNAME_PASSWORD_PATTERN.matcher(uri);
        if(matcher.matches()) {
            return new String[]{ matcher.group(1),  matcher.group(2) };
        }

        return new String[]{ null, null};
    }

    private Optional<MongoClientURI> passwordFileLookup(String propsFileUri, PasswordFile pwdFile, String database, String username, String[] hostnameAndPort) {
        // The port must be numeric, or Integer.valueOf throws NumberFormatException.
        return pwdFile.getCredentials(hostnameAndPort[0], Integer.valueOf(hostnameAndPort[1]), database, username)
                .map(creds -> {
                    return String.format("://%s:%s@", URLEncoder.encode(creds.getUserName(), StandardCharsets.UTF_8),
                                         URLEncoder.encode(new String(creds.getPassword()), StandardCharsets.UTF_8));
                })
                .map(replacement -> propsFileUri.replaceAll("://(.*@)?", Matcher.quoteReplacement(replacement)))
                .map(MongoClientURI::new);
    }

    private List<Integer> getVersion() {
        Document result = mMongoDatabase.runCommand(new Document("buildInfo", 1));
        return (List<Integer>) result.get("versionArray");
    }

    private boolean versionSupportsExpr(List<Integer> version) {
        // $expr needs server 3.6 or later: [3,6,0] and [4,0,0] give true, [3,4,9] gives false.
        return version.get(0) > 3 || (version.get(0) == 3 && version.get(1) >= 6);
    }

    public boolean supportsExpr() {
        return mSupportsExpr;
    }

    public Map<String, Set<Set<String>>> getUniqueKeys() {
        return mUniqueKeys;
    }

    @Override
    protected void testInternal() {
        mMongoDatabase.listCollectionNames().first();
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (mMongoClient != null) {
            mMongoClient.close();
        }
    }

    public MongoDatabase getConnection() {
        return getConnection(MongoDatabase.class);
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        // For an unavailable source this yields null, since Class.cast passes null through.
        return clazz.cast(mMongoDatabase);
    }

    @Override
    public VegaSqlDialect getDialect() {
        return VegaMongoDbDialect.INSTANCE;
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

}
