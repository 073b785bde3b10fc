/*
 * Holds the persisted description of one virtual graph: its name, type name, batch size, triples
 * maps and a nested Configuration with owning database, options, mapping text and SQL dialect.
 * Configuration round-trips through RDF, where toRdf writes the current persistence version and
 * fromRdf reads data written by older versions. When reading older data, fromRdf flags the result
 * as upgraded and rewrites the options. Options drive several derived settings, such as union
 * strategy and explain format, that are read on demand rather than cached. ConfigurationBuilder
 * and toBuilder let callers copy a Configuration and change selected fields.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.version.Version;
import com.selrobex.drasator.security.Shroud;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcSourceMetadataCache;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Sets;

public class VirtualGraphMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphMetadata.class);

    private final String mName;
    private final Configuration mConfiguration;
    private final Set<TriplesMap> mTriplesMaps;
    private final String mTypeName;
    private final int mBatchSize;

    public VirtualGraphMetadata(String graphName,
                                String database,
                                Properties options,
                                String mappingsString,
                                Set<TriplesMap> triplesMaps,
                                String typeName,
                                VegaSqlDialect dialect,
                                int batchSize) {
        // Delegates with upgraded set to false, for callers that are not restoring older stored
        // data.
        this(graphName, database, options, mappingsString, triplesMaps, typeName, dialect, batchSize, false);
    }

    public VirtualGraphMetadata(String graphName,
                                String database,
                                Properties options,
                                String mappingsString,
                                Set<TriplesMap> triplesMaps,
                                String typeName,
                                VegaSqlDialect dialect,
                                int batchSize,
                                boolean upgraded) {
        mName = graphName;
        // Owning database, options, mappings and dialect live only in the Configuration, so the
        // getters below read through it.
        mConfiguration = new Configuration(database, options, mappingsString, dialect, upgraded);
        mTriplesMaps = triplesMaps;
        mTypeName = typeName;
        mBatchSize = batchSize;
    }

    public String getName() {
        return mName;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public String getOwningDatabase() {
        return mConfiguration.mOwningDatabase;
    }

    public Properties getOptions() {
        return mConfiguration.mOptions;
    }

    @Deprecated
    public String getMappingsString() {
        return mConfiguration.mMappingsString;
    }

    public Set<TriplesMap> getTriplesMaps() {
        return mTriplesMaps;
    }

    @Override
    public String toString() {
        return mName;
    }

    public boolean isCharsetHandling() {
        return VirtualGraphOptions.isCharsetHandling(mConfiguration.mOptions);
    }

    public boolean isPercentEncode() {
        return VirtualGraphOptions.isPercentEncode(mConfiguration.mOptions);
    }

    public String getBaseUri() {
        return VirtualGraphOptions.getBaseUriOption(mConfiguration.mOptions);
    }

    public ExplainFormat getExplainFormat() {
        // The option must spell an ExplainFormat constant exactly; an unrecognised value makes
        // valueOf throw, unlike the union strategy lookup below.
        return ExplainFormat.valueOf(
                mConfiguration.mOptions.getProperty("explain.format", ExplainFormat.REL_AND_NATIVE.toString()));
    }

    public String getTypeName() {
        return mTypeName;
    }

    public VegaSqlDialect getDialect() {
        return mConfiguration.mDialect;
    }

    public boolean isUpgraded() {
        return getConfiguration().isUpgraded();
    }

    /**
     * An absent or misspelled "union.strategy" option falls back to the dialect's default. A
     * misspelled value only logs a warning rather than failing.
     */
    public RelUnions.UnionStrategy getUnionStrategy() {
        String prop = getOptions().getProperty("union.strategy", null);
        if (prop != null) {
            try {
                return RelUnions.UnionStrategy.valueOf(prop);
            } catch (IllegalArgumentException ignore) {
                LOGGER.warn("Invalid union strategy: " + prop);
            }
        }
        return getDialect().getDefaultUnionStrategy();
    }

    public IRI iri() {
        return Values.iri("virtual://", getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (!(obj instanceof VirtualGraphMetadata)) {
            return false;
        }
        VirtualGraphMetadata o = (VirtualGraphMetadata) obj;
        // Triples maps, batch size, dialect and mapping text are not compared, so two instances
        // differing only in those count as equal.
        return getName().equals(o.getName())
                && getOwningDatabase().equals(o.getOwningDatabase())
                && getOptions().equals(o.getOptions())
                && getTypeName().equals(o.getTypeName());
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so equal objects still get equal hash
        // codes.
        return Objects.hashCode(getName(), getOptions(), getTypeName());
    }

    public int getBatchSize() {
        return mBatchSize;
    }

    public static class Vocab {
        static final String NS = "http://system.drasator.com/registry/virtualGraphMetadata/";

        public static final String DIALECT_NS = NS + "dialect/";

        /**
         * Legacy OPTIONS held the options as a plain literal; fromRdf still reads it, but toRdf
         * writes only SERIALIZED_OPTIONS.
         */
        static final IRI MAPPINGS = Values.iri(NS, "mappings");

        @Deprecated
        public static final IRI OPTIONS = Values.iri(NS, "options");
        public static final IRI SERIALIZED_OPTIONS = Values.iri(NS, "serializedOptions");

        static final IRI OWNING_DATABASE = Values.iri(NS, "owningDatabase");
        static final IRI DIALECT = Values.iri(NS, "vegaSqlDialect");

        /**
         * Dialect description nodes are named under DIALECT_NS; toRdf passes the graph subject's
         * local name here, so each graph gets its own dialect node.
         */
        public static IRI iriForDialect(String name) {
            return Values.iri(DIALECT_NS, name);
        }
    }

    public static class Configuration {
        /**
         * PERSISTENCE_VERSION is stamped on every toRdf output. VERSION_EPOCH is assumed when
         * stored data has no version. Data older than VERSION_DEFAULT_SMS2 gets the
         * mappings-syntax rewrite in fromRdf.
         */
        public static final Version PERSISTENCE_VERSION = new Version("11.0.0");
        public static final Version VERSION_EPOCH = new Version("10.2.0");
        public static final Version VERSION_DEFAULT_SMS2 = new Version("11.0.0");

        private final String mOwningDatabase;
        private final Properties mOptions;
        private final String mMappingsString;
        private final VegaSqlDialect mDialect;
        private final boolean mUpgraded;

        public Configuration(String database,
                             Properties options,
                             String mappingsString,
                             VegaSqlDialect dialect,
                             boolean upgraded) {
            // A null database is stored as "*"
            mOwningDatabase = database != null && !database.equals("*") ? database : "*";
            mOptions = options;
            mMappingsString = mappingsString;
            mDialect = dialect;
            mUpgraded = upgraded;
        }

        public String getOwningDatabase() {
            return mOwningDatabase;
        }

        public Properties getOptions() {
            return mOptions;
        }

        public String getMappingsString() {
            return mMappingsString;
        }

        public VegaSqlDialect getDialect() {
            return mDialect;
        }

        public boolean isUpgraded() {
            return mUpgraded;
        }

        public Set<Statement> toRdf(IRI subject) {
            Set<Statement> statements = Sets.newHashSet();
            // Writing the current version means data read back by fromRdf is not marked upgraded,
            // unless a legacy OPTIONS value is also present.
            ToRdf.add(statements, subject, JdbcSourceMetadataCache.Vocab.VERSION, Values.literal(PERSISTENCE_VERSION.toString()));
            ToRdf.add(statements, subject, Vocab.OWNING_DATABASE, mOwningDatabase);
            String optionsString = PropertiesBuilder.propertiesToString(mOptions);
            // The serialized options are passed through Shroud before storing; fromRdf reverses
            // this with unshroudString.
            ToRdf.add(statements, subject, Vocab.SERIALIZED_OPTIONS, new Shroud().shroudString(optionsString));
            ToRdf.add(statements, subject, Vocab.MAPPINGS, mMappingsString);
            if (mDialect != null) {
                IRI dialectIri = Vocab.iriForDialect(VirtualGraph.getLocalName(subject));
                ToRdf.add(statements, subject, Vocab.DIALECT, dialectIri);
                // The dialect's own statements go into the same set, because fromRdf loads the
                // dialect from the same StatementsIndex through the DIALECT link.
                statements.addAll(mDialect.toRdf(dialectIri));
            }
            return statements;
        }

        public static Configuration fromRdf(IRI entityName, StatementsIndex statements) {
            MutableBoolean upgraded = new MutableBoolean(false);

            String versionString = statements.lookupNullableString(entityName, JdbcSourceMetadataCache.Vocab.VERSION);
            // With no version stored, 10.2.0 is assumed. That is below 11.0.0, so unversioned data
            // is always treated as upgraded and also gets the syntax rewrite.
            Version version = versionString == null ? VERSION_EPOCH : new Version(versionString);
            if (version.compareTo(PERSISTENCE_VERSION) < 0) {
                // Stored by an older version, so it's being upgraded
                upgraded.setTrue();
            }

            String db = statements.lookupString(entityName, Vocab.OWNING_DATABASE);
            Optional<String> optional =statements.lookupValues(entityName, Vocab.OPTIONS)
                    .map(Literal.class::cast)
                    .map(Literal::label)
                    .findFirst();
            // Finding the legacy OPTIONS value also marks the configuration upgraded, even when
            // the stored version is current.
            upgraded.setValue(upgraded.getValue() || optional.isPresent());
            String decryptedOptions = optional.orElse("");

            final String encryptedOptions = statements.lookupValues(entityName, Vocab.SERIALIZED_OPTIONS)
                    .map(Literal.class::cast)
                    .map(Literal::label)
                    .findFirst()
                    .orElse(null);
            // SERIALIZED_OPTIONS takes precedence when both are present. If neither is present,
            // the empty string from the legacy lookup is what gets parsed.
            final String optionsString = (encryptedOptions == null) ? decryptedOptions : new Shroud().unshroudString(encryptedOptions);
            Properties options = PropertiesBuilder.propertiesFromString(optionsString);

            // This rewrite only applies to data stored below 11.0.0. The "DRASATOR" match ignores
            // case, and any other explicit syntax is kept as is.
            if (version.compareTo(VERSION_DEFAULT_SMS2) < 0) {
                // Older versions: a missing mappings syntax means R2RML and "DRASATOR" means SMS1
                String mappingsSyntax = (String) options.get("mappings.syntax");
                if (mappingsSyntax == null) {
                    options.put("mappings.syntax", VirtualGraphMappingSyntax.R2RML);
                } else if (mappingsSyntax.equalsIgnoreCase("DRASATOR")) {
                    options.put("mappings.syntax", VirtualGraphMappingSyntax.SMS1);
                }
            }

            String mappingsString = statements.lookupString(entityName, Vocab.MAPPINGS);
            // Only the first DIALECT link is used; with none, the dialect is null and toRdf will
            // then write no dialect statements.
            VegaSqlDialect dialect = statements.lookupValues(entityName, Vocab.DIALECT)
                    .map(IRI.class::cast)
                    .map( iri -> VegaSqlDialect.Loader.fromRdf(iri, statements))
                    .findFirst()
                    .orElse(null);
            // The constructor turns a null or missing owning database into "*".
            return new Configuration(db, options, mappingsString, dialect, upgraded.getValue());
        }

        /**
         * The upgraded flag is not copied, so build() yields false unless setUpgraded is called on
         * the builder.
         */
        public ConfigurationBuilder toBuilder() {
            return new ConfigurationBuilder()
                    .dialect(mDialect)
                    .mappingsString(mMappingsString)
                    .options(mOptions)
                    .owningDatabase(mOwningDatabase);
        }

        public static class ConfigurationBuilder {
            /**
             * Defaults: a null database, which build() turns into "*", empty options, empty
             * mapping text and the default dialect.
             */
            private String mOwningDatabase = null;
            private PropertiesBuilder mOptions = PropertiesBuilder.create();
            private String mMappingsString = "";
            private VegaSqlDialect mDialect = VegaSqlDialect.getDefault();
            private boolean mUpgraded = false;

            public ConfigurationBuilder owningDatabase(String owningDatabase) {
                mOwningDatabase = owningDatabase;
                return this;
            }

            public ConfigurationBuilder options(Properties options) {
                // Replaces any options set earlier, so call this before setOption or those entries
                // are lost.
                mOptions = PropertiesBuilder.create(options);
                return this;
            }

            public ConfigurationBuilder mappingsString(String mappingsString) {
                mMappingsString = mappingsString;
                return this;
            }

            public ConfigurationBuilder dialect(VegaSqlDialect dialect) {
                mDialect = dialect;
                return this;
            }

            public ConfigurationBuilder setOption(String key, String value) {
                mOptions.set(key, value);
                return this;
            }

            public ConfigurationBuilder setUpgraded(boolean upgraded) {
                mUpgraded = upgraded;
                return this;
            }

            public Configuration build() {
                // Options are frozen into a Properties object only here, so setOption calls after
                // build() do not affect the returned Configuration.
                return new Configuration(mOwningDatabase, mOptions.build(), mMappingsString, mDialect, mUpgraded);
            }
        }
    }
}
