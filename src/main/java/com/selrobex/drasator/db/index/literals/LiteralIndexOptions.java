/*
 * Declares the database-level configuration properties of the literal index and provides them as a
 * MetaPropertyProvider that LiteralIndexModule registers. There are three: the list of indexed
 * properties, a total entry limit defaulting to 10,000,000, and a differential merge threshold
 * defaulting to 100,000. Each is readable, creatable and writable under the Index category. The
 * list property is built with String elements and raw-cast to a Collection<String> property, and
 * by default holds only the none marker.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Singleton scope gives one shared provider instance per injector.
 */
@Singleton
public class LiteralIndexOptions implements MetaPropertyProvider {
    /**
     * Configuration keys for the indexed-property list and the entry limit; the differential limit
     * passes its key inline.
     */
    private static final String OPTION_INDEXED_DATA_PROPERTIES = "index.literals.properties";
    private static final String OPTION_LITERAL_INDEX_MAX_SIZE = "index.literals.limit";

    /**
     * ConsiderLiteralIndexAfterJO looks for this exact string in the indexed-property set, and
     * when it is present treats every constant predicate as indexed.
     */
    public static final String INDEX_ALL_LITERALS = "tag:drasator:api:property:all";
    /**
     * The sole default value of the list; ConsiderLiteralIndexAfterJO has no separate test for it.
     */
    public static final String INDEX_NO_LITERALS = "tag:drasator:api:property:none";

    /**
     *
     * Property making up the said index
     */
    public static final ConfigProperty<Collection<String>> INDEXED_DATA_PROPERTIES = (ConfigProperty) MetaProperty.config(OPTION_INDEXED_DATA_PROPERTIES , String.class, ImmutableList.of(INDEX_NO_LITERALS))
                                                                                                         .database()
                                                                                                         .readable()
                                                                                                         .creatable()
                                                                                                         .writable()
                                                                                                         .category("Index")
                                                                                                         .label("Properties included in the literal index")
                                                                                                         .description("Values of these properties will be put in a special literal index to support faster range queries. " +
                                                                                                                 "Provide a comma-separated property IRIs or the special IRI '" + INDEX_ALL_LITERALS + "' to indicate all properties with supported value types should be indexed. " +
                                                                                                                 "The default value is '" + INDEX_NO_LITERALS + "' indicating literal index is disabled and no literal will be indexed.")
                                                                                                         .build();

    /**
     * Property limiting the size of index
     */
    public static final ConfigProperty<Long> LITERAL_INDEX_MAX_SIZE = MetaProperty.config(OPTION_LITERAL_INDEX_MAX_SIZE, 10_000_000L)
                    .database()
                    .readable()
                    .creatable()
                    .writable()
                    .category("Index")
                    .label("The max number of indexed literals")
                    .description("Prevents the literal index from growing above this size. " +
                            "When indexed properties store more literals, the system stops " +
                            "indexing them and the literal index is no longer used for query " +
                            "answering.")
                    .build();

    /**
     * Property controlling the max size of the differential index.
     */
    public static final ConfigProperty<Integer> DIFFERENTIAL_INDEX_MAX_SIZE = MetaProperty.config("index.literals.merge.limit", 100_000)
                    .database()
                    .readable()
                    .creatable()
                    .writable()
                    .category("Index")
                    .label("Size limit for the differential literal index")
                    .description("When the number of indexed literals added in transactions " +
                            "become greater than this, they will be added to the main index.")
                    .build();
}
