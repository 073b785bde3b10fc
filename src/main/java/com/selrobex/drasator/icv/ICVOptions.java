/*
 * Declares the ICV and SHACL database configuration properties as public constants. Each is built
 * once from a private option key through the MetaProperty builder, with a default value, access
 * flags, the ICV category, a label and a description. The key strings stay private, so other code
 * reaches these settings only through the ConfigProperty fields.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * <p>Metaproperties related to ICV.</p>
 *
 */
public final class ICVOptions implements MetaPropertyProvider {

    /** Specifies if ICV is enabled */
    private static final String OPTION_ICV_ENABLED                = "icv.enabled";

    /** Whether or not reasoning should be used during ICV */
    private static final String OPTION_ICV_REASONING_ENABLED      = "icv.reasoning.enabled";

    /** The set of named graphs considered by ICV checking */
    private static final String OPTION_ICV_ACTIVE_GRAPH           = "icv.active.graphs";

    /**
     * Whether or not consistency should be checked automatically; note that this only has an affect if ICV
     * reasoning is enabled
     */
    private static final String OPTION_ICV_CONSISTENCY            = "icv.consistency.automatic";

    /** Number of violations to return. */
    private static final String OPTION_ICV_EXPLANATION_LIMIT      = "icv.explanation.limit";

    /** Whether to evaluate sh:targetClass constraints without reasoning. */
    private static final String OPTION_SHACL_TARGET_CLASS         = "shacl.targetClass.simple";

    /** Return the limit of the violation per shape. */
    private static final String OPTION_SHACL_VIOLATION_LIMIT_PER_SHAPE = "shacl.violation.limit.shape";

    /** The set of named graphs where SHACL shapes are defined. */
    private static final String OPTION_SHACL_SHAPE_GRAPHS = "shacl.shape.graphs";

    /**
     * Declared before SHACL_VIOLATION_LIMIT_PER_SHAPE because static initializers run in textual
     * order; if it came after, that property would be built with 0 instead of -1. Its value is
     * read once when the property is built, so assigning this field later does not change that
     * property's default.
     */
    public static int DEFAULT_VIOLATION_LIMIT_PER_SHAPE = -1;

    /**
     * Off by default; database-scoped and readable, writable and creatable. The label carries
     * literal quote characters around Guard Mode.
     */
    public static final ConfigProperty<Boolean> ICV_ENABLED =
        MetaProperty.config(OPTION_ICV_ENABLED, false)
            .database().readable().writable().creatable()
            .category("ICV")
            .label("\"Guard Mode\"")
            .description("Determines if all database mutations are subject to ICV. When enabled, each commit is inspected to ensure that the contents of the database are valid. Should a transaction attempt to commit invalid data, the commit will fail and the data will not be added/removed.")
            .build();

    /**
     * Off by default, with the same access flags as ICV_ENABLED.
     */
    public static final ConfigProperty<Boolean> ICV_REASONING_ENABLED =
        MetaProperty.config(OPTION_ICV_REASONING_ENABLED, false)
            .database().readable().writable().creatable()
            .category("ICV").label("Reasoning Enabled").description("Determines if reasoning is used during ICV.")
            .build();

    /**
     * A collection-valued property of IRIs defaulting to ContextSets.LOCAL; its builder chain has
     * no writable() call, unlike ICV_ENABLED.
     */
    public static final ConfigProperty<Collection<IRI>> ICV_ACTIVE_GRAPHS =
        MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, IRI.class, ContextSets.LOCAL)
            .database().readable().creatable()
            .category("ICV")
            .label("Active Graphs")
            .description("Specifies which part of the database, in terms of named graphs, is checked with IC validation")
            .build();

    /**
     * Off by default; the description ties it to icv.reasoning.enabled, the key of
     * ICV_REASONING_ENABLED.
     */
    public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC =
        MetaProperty.config(OPTION_ICV_CONSISTENCY, false)
            .database().readable().creatable().writable()
            .category("ICV")
            .label("Automatic Consistency")
            .description("Enables automatic ICV consistency check as part of transactions. Ensures that both reasoning consistencies and constraint violations are checked during ICV \"Guard Mode\" validation (with each commit). This is only effective when \"icv.reasoning.enabled\" is set to true.")
            .build();

    /**
     * Defaults to 1 and uses writableWhileOnline() in place of writable(); per its description, 0
     * means no explanations are computed.
     */
    public static final ConfigProperty<Integer> ICV_EXPLANATION_LIMIT =
        MetaProperty.config(OPTION_ICV_EXPLANATION_LIMIT, 1)
            .database().readable().writableWhileOnline().creatable()
            .category("ICV").label("Explanation Limit")
            .description("The number of violations that will be computed and returned in the error message when guard mode is enabled. If the option is set to 0 no explanations will be computed and transaction failure will only indicate there was a violation without specifying which constraint failed.")
            .build();

    /**
     * Off by default, and like the explanation limit it is writableWhileOnline().
     */
    public static final ConfigProperty<Boolean> SHACL_TARGET_CLASS =
        MetaProperty.config(OPTION_SHACL_TARGET_CLASS, false)
            .database().readable().writableWhileOnline().creatable()
            .category("ICV").label("sh:targetClass semantics")
            .description("If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations.")
            .build();

    /**
     * The default is DEFAULT_VIOLATION_LIMIT_PER_SHAPE, which is -1, matching the default the
     * description states.
     */
    public static final ConfigProperty<Integer> SHACL_VIOLATION_LIMIT_PER_SHAPE =
        MetaProperty.config(OPTION_SHACL_VIOLATION_LIMIT_PER_SHAPE, DEFAULT_VIOLATION_LIMIT_PER_SHAPE)
            .database().readable().writable().creatable()
            .category("ICV")
            .label("The number of violation per shape limit.")
            .description("Limits the number of violation per shape. The default value is -1. " +
                    "This option is introduced for ease of readability of the report on the types of different violations.")
            .build();

    /**
     * Same form as ICV_ACTIVE_GRAPHS, a collection of IRIs defaulting to ContextSets.LOCAL, but
     * this one is writable; per its description, only shapes in these graphs are validated.
     */
    public static final ConfigProperty<Collection<IRI>> SHACL_SHAPE_GRAPHS =
        MetaProperty.config(OPTION_SHACL_SHAPE_GRAPHS, IRI.class, ContextSets.LOCAL)
            .database().readable().writable().creatable()
            .category("ICV").label("Shape Graphs")
            .description("The set of named graphs from which to read the SHACL shapes for validation. " +
                         "Only the shapes that are defined within these names graphs will be validated. " +
                         "By default the shapes in all the local named graphs will be used.")
            .build();
}
