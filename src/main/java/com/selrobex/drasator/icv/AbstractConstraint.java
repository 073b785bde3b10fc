/*
 * Abstract base for constraints that can be written as RDF statements; subclasses supply the
 * statements and a typed copy.
 */
package com.selrobex.drasator.icv;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Base of the {@link Constraint constraints} that can be written as RDF statements.
 */
public abstract class AbstractConstraint implements Constraint {

    /**
     * The statements describing this constraint
     */
    public abstract Set<Statement> toStatements();

    /**
     * Narrows the return type, so a copy can still produce its statements.
     */
    @Override
    public abstract AbstractConstraint copy();

    @Override
    public String toString() {
        return toString(Namespaces.DEFAULT);
    }
}
