/*
 * Gives a validator two modes of use. The begin, validateValueNode and endValidation sequence
 * reports violations to the validation context. validate only returns a yes or no for a single
 * node and reports nothing. endValidation has no default, because a constraint over all value
 * nodes can only be judged once the last one has been seen.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.IRI;

/**
 * Validates the value nodes of one focus node against one constraint component of a shape. For each focus node
 * a validator is begun, given each value node, then ended.
 */
interface ComponentValidator {

    /**
     * The IRI of the constraint component
     */
    IRI getConstraintIRI();

    /**
     * Called before the first value node of the focus node
     */
    default void beginValidation() {
    }

    /**
     * Validates one value node, reporting a violation to the validation context
     */
    void validateValueNode(final Constant theValueNode);

    /**
     * Called after the last value node, to validate what depends on all of them
     */
    void endValidation();

    /**
     * Whether the node satisfies the constraint, reporting nothing
     */
    boolean validate(final Constant theNode);

    /**
     * The message of the violations when the shape gives none
     */
    default String getDefaultMessage() {
        // Null by default, so a component with no message of its own needs no override.
        return null;
    }
}
