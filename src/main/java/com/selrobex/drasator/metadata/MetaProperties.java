package com.selrobex.drasator.metadata;

import com.selrobex.drasator.graphql.GraphQLOptions;
import com.selrobex.drasator.icv.ICVOptions;
import com.selrobex.drasator.SystemStatusOptions;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.db.index.search.SearchOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.StatisticsMetadata;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.ldap.LDAPSecurityOptions;
import com.selrobex.drasator.security.token.ApiTokenOptions;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;

/**
 * <p>
 * Utility class for interacting with {@link MetaProperty meta properties}.
 * </p>
 *
 * @see MetaPropertyProvider
 * @see MetaProperty
 */
public final class MetaProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaProperties.class);

    /**
     * The registry is keyed by property name. The first property registered under a name is kept.
     */
    private static final Map<String, MetaProperty<?>> ALL_PROPS = Maps.newHashMap();

    /**
     * Both WRITABLE and CREATABLE are false for any property that is not a ConfigProperty.
     */
    public static final Predicate<MetaProperty<?>> WRITABLE = theOption -> theOption instanceof ConfigProperty && ((ConfigProperty) theOption).isWritable();
    public static final Predicate<MetaProperty<?>> CREATABLE = theOption -> theOption instanceof ConfigProperty && ((ConfigProperty) theOption).isCreatable();

    /**
     * Names are compared one dot-separated segment at a time, and a name whose segments are a
     * prefix of another's sorts first. For example, "a.b.c" sorts before "a-b", because segment
     * "a" precedes "a-b". A plain string comparison would give the opposite order.
     */
    public static final Ordering<MetaProperty<?>> NAME_ORDERING = Ordering.<String>natural()
                                                                              .lexicographical()
                                                                              .onResultOf(new Function<String, Iterable<String>>() {
                                                                                  final Splitter mSplitter = Splitter.on('.');

                                                                                  @Override
                                                                                  public Iterable<String> apply(String theArg) {
                                                                                      return mSplitter.split(theArg);
                                                                                  }
                                                                              }).onResultOf(MetaProperty::getName);

    static {
        // The built-in providers are registered when this class loads, so get and contains see
        // their properties without an explicit register call, also in a client where no kernel module registers them.
        register(DatabaseOptions.class);
        register(SystemStatusOptions.class);
        register(ICVOptions.class);
        register(GraphQLOptions.class);
        register(ReasoningOptions.class);
        register(IndexOptions.class);
        register(DiskOptions.class);
        register(StatisticsMetadata.class);
        register(LiteralIndexOptions.class);
        register(SearchOptions.class);
        register(BitesOptions.class);
        register(IndexIO.BackupOptions.class);
        register(SecurityOptions.class);
        register(LDAPSecurityOptions.class);
        register(ApiTokenOptions.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> MetaProperty<T> get(String name) {
        // This returns null for an unknown name. T is not checked against the property's actual
        // type.
        return (MetaProperty<T>) ALL_PROPS.get(name);
    }

    public static boolean contains(String theName) {
        return ALL_PROPS.containsKey(theName);
    }

    public static boolean contains(MetaProperty<?> theOption) {
        return ALL_PROPS.containsKey(theOption.getName());
    }

    public static Iterable<MetaProperty<?>> allProperties() {
        // This is a read-only view, so properties registered later appear in it.
        return Collections.unmodifiableCollection(ALL_PROPS.values());
    }

    public static Iterable<MetaProperty<?>> databaseProperties() {
        return Iterables.filter(allProperties(), MetaProperty::isDatabase);
    }

    public static Iterable<MetaProperty<?>> memoryProperties() {
        return Iterables.filter(allProperties(), MetaProperty::isMemoryIndex);
    }

    public static Iterable<MetaProperty<?>> diskProperties() {
        return Iterables.filter(allProperties(), MetaProperty::isDiskIndex);
    }

    public static Iterable<MetaProperty<?>> indexProperties() {
        // A property that is both a memory and a disk index property appears twice.
        return Iterables.concat(memoryProperties(), diskProperties());
    }

    public static Iterable<ConfigProperty<?>> configProperties(Iterable<MetaProperty<?>> theProperties) {
        return (Iterable) Iterables.filter(theProperties, ConfigProperty.class);
    }

    public static Iterable<InfoProperty<?>> infoProperties(Iterable<MetaProperty<?>> theProperties) {
        return (Iterable) Iterables.filter(theProperties, InfoProperty.class);
    }

    public static Metadata defaults(Iterable<MetaProperty<?>> theDrasatorOptions) {
        Metadata aOptions = Metadata.create();

        for (MetaProperty aOption : theDrasatorOptions) {
            // Properties without a default value are left unset rather than set to null.
            if (aOption.getDefaultValue() != null) {
                aOptions.set(aOption, aOption.getDefaultValue());
            }
        }

        return aOptions;
    }

    /**
     * Returns a new {@link Metadata} that contains only entries from {@code theOptions} that match the
     * {@code theFilter} predicate.
     *
     * @param theOptions the options to filter
     * @param theFilter the filter predicate
     *
     * @return a new {@code Metadata} with the entries of {@code theOptions} that match the
     *         {@code theFilter} predicate
     */
    public static Metadata filter(final Metadata theOptions, final Predicate<MetaProperty<?>> theFilter) {
        Metadata aNewOptions = Metadata.create();

        for (MetaProperty aOption : theOptions) {
            if (theFilter.test(aOption)) {
                aNewOptions.set(aOption, theOptions.get(aOption));
            }
        }

        return aNewOptions;
    }

    /**
     * Partition the metadata by whether its properties match the specified predicate.
     *
     * @param theOptions    the metadata
     * @param theFilter     the filter predicate
     * @param theMemory     the memory flag passed on to the {@link PartitionedMetadata}
     * @return  the partitioned metadata
     */
    public static PartitionedMetadata partition(final Metadata theOptions, final Predicate<MetaProperty<?>> theFilter, final boolean theMemory) {
        return new PartitionedMetadata(theOptions, theFilter, theMemory);
    }

    /**
     * Combine several Metadata into a single Metadata.  If Metadata contain
     * the same property entry it will be overwritten in the combined result.
     *
     * @param theOptionsArray     arbitrary number of option sets
     * @return     combination of contents from all provided options.  Where two or more
     *             options contain the same property entry then entry in combined Metadata
     *             results from last provided Metadata.  Ie. Metadata from last iterator value
     *             prevail.
     */
    public static Metadata combine(Metadata... theOptionsArray) {
        Metadata aResult = Metadata.create();
        for (Metadata aOptions : theOptionsArray)
            aResult.setAll(aOptions);
        return aResult;
    }

    /**
     * Register a set of options with the OPTION system. Any duplicate options will be ignored.
     *
     * @param aProvider the options provider
     */
    public static synchronized void register(Class<? extends MetaPropertyProvider> aProvider) {
        // New properties are collected here and merged at the end. A name is skipped if it is
        // already registered or if it appears twice in this provider; in both cases the first
        // occurrence wins.
        Map<String, MetaProperty<?>> aBuilder = Maps.newHashMap();

        LOGGER.debug("Process option provider: {}", aProvider);

        for (Field aField : aProvider.getDeclaredFields()) {
            try {
                // This reads the value with a null receiver, so only static fields can yield a
                // property. Instance fields and inaccessible fields throw and are skipped by the
                // catch below.
                Object aFieldValue = aField.get(null);
                if (aFieldValue instanceof MetaProperty) {
                    MetaProperty aOption = (MetaProperty) aFieldValue;
                    LOGGER.debug("Register option: {}", aOption.getName());
                    if (!aBuilder.containsKey(aOption.getName()) && !ALL_PROPS.containsKey(aOption.getName())) {
                        aBuilder.put(aOption.getName(), aOption);
                    }
                    else {
                        LOGGER.debug("Cannot register duplicate option: {}", aOption);
                    }
                }
            }
            catch (Exception e) {
                // fields that cannot be read are skipped
            }
        }

        ALL_PROPS.putAll(aBuilder);
    }

    private MetaProperties() {
        // util class
    }
}
