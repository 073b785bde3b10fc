/*
 * Answers sh:class membership for one node at a time. It extends AutoCloseable so an
 * implementation can hold resources between checks. The two factories need no lookup at all,
 * because their answer does not depend on the node.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Checks whether nodes are instances of a class (for sh:class).
 */
interface ClassCheckValidator extends AutoCloseable {

    /**
     * Every node is an instance of owl:Thing
     */
    static ClassCheckValidator forThing() {
        return constant(true);
    }

    /**
     * No node is an instance of owl:Nothing
     */
    static ClassCheckValidator forNothing() {
        return constant(false);
    }

    /**
     * Shared by forThing and forNothing. The node is ignored, and close does nothing because
     * nothing is held.
     */
    private static ClassCheckValidator constant(final boolean theResult) {
        return new ClassCheckValidator() {
            @Override
            public boolean validate(final Constant theNode) {
                return theResult;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Whether the node is an instance of the class
     */
    boolean validate(final Constant theNode);

    @Override
    void close();
}
