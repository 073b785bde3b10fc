/*
 * Holds the typed options that configure a SHACL validation, each a static Option with a key and a
 * default. Several options are taken from ICV database options, so a database's connection
 * properties fill in the values a validation leaves unset. The static initializer registers
 * ICVOptions with MetaProperties when this class is first loaded, so those database options are
 * known before any validation reads them. The class only holds constants and is never
 * instantiated.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.MetaProperties;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>The options of a SHACL validation (the VALIDATE query, the validate service and the {@link ValidationReporter}).</p>
 *
 * <p>The options that a database configures share the name of their {@link ICVOptions database option}, so the
 * connection properties of a database supply their values when a validation does not set them.</p>
 */
public final class ValidationOptions {

    static {
        // The database options of ICV are known to the option system as soon as validations are.
        MetaProperties.register(ICVOptions.class);
    }

    /**
     * The largest number of validation results; Integer.MAX_VALUE (-1 in a query) for no limit
     */
    public static final Option<Integer> COUNT_LIMIT = Option.create("shacl.violation.limit", Integer.MAX_VALUE);

    /**
     * The largest number of validation results per shape; -1 for no limit
     */
    public static final Option<Integer> COUNT_LIMIT_PER_SHAPE = ICVOptions.SHACL_VIOLATION_LIMIT_PER_SHAPE.asOption();

    /**
     * The graphs whose data is validated
     */
    public static final Option<Collection<IRI>> GRAPHS = Option.create("shacl.data.graphs", ContextSets.LOCAL);

    /**
     * The shapes (by IRI) to validate; empty for all
     */
    public static final Option<Collection<IRI>> SHAPES = Option.create("shacl.shapes", ImmutableSet.of());

    /**
     * The graphs the shapes are read from
     */
    public static final Option<Collection<IRI>> SHAPE_GRAPHS = ICVOptions.SHACL_SHAPE_GRAPHS.asOption();

    /**
     * Constraints given with the validation, validated instead of the shapes of the database
     */
    public static final Option<Collection<Constraint>> CONSTRAINTS = Option.create("shacl.constraints", ImmutableList.of());

    /**
     * The focus nodes to validate; empty for the targets of the shapes
     */
    public static final Option<Collection<Value>> NODES = Option.create("shacl.target.nodes", ImmutableSet.of());

    /**
     * Whether sh:targetClass selects the instances by rdf:type only, without rdfs:subClassOf
     */
    public static final Option<Boolean> TARGET_CLASS_SIMPLE = ICVOptions.SHACL_TARGET_CLASS.asOption();

    /**
     * Only the static constants are meant to be used; the class has no instance state.
     */
    private ValidationOptions() {
        // Throwing keeps even reflective instantiation from producing an instance.
        throw new AssertionError();
    }
}
