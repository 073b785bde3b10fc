package com.selrobex.drasator.icv;

import com.drasator.stark.Namespaces;

/**
 * <p>An integrity constraint (a SHACL shape) on the data of a database.</p>
 *
 * @see ConstraintFactory
 */
public interface Constraint {

    /**
     * A copy of this constraint
     */
    Constraint copy();

    /**
     * The constraint as text, IRIs abbreviated with the given namespaces
     */
    String toString(final Namespaces theNamespaces);
}
