package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.AbstractConstraint;
import com.selrobex.drasator.icv.Constraint;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Set;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Wraps a single SHACL shape as a constraint and compares and hashes it by that shape alone. It
 * turns the shape into RDF statements through ShaclWriter on first request and caches the result,
 * so later calls and copies reuse the same set.
 */
public final class ShaclConstraint extends AbstractConstraint implements Constraint {

    private final Shape shape;

    /**
     * Filled lazily by toStatements; null means the shape has not been written yet.
     */
    private Set<Statement> mStatements = null;

    public ShaclConstraint(final Shape theShape) {
        Preconditions.checkNotNull(theShape, "Cannot create a constraint from a null Axiom");
        shape = theShape;
        Preconditions.checkNotNull(shape, "Cannot create a constraint from this axiom");
    }

    private ShaclConstraint(final ShaclConstraint theConstraint) {
        shape = theConstraint.shape;
        // A copy shares the shape and any statement set already cached, instead of writing the
        // shape again.
        mStatements = theConstraint.mStatements;
    }

    @Override
    public String toString(final Namespaces theNamespaces) {
        return MoreObjects.toStringHelper(this)
                .addValue(shape.toString())
                .toString();
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShaclConstraint that = (ShaclConstraint) o;

        return shape != null ? shape.equals(that.shape) : that.shape == null;

    }

    @Override
    public int hashCode() {
        // This is consistent with equals because the constructor rejects a null shape.
        return shape.hashCode();
    }

    @Override
    public ShaclConstraint copy() {
        return new ShaclConstraint(this);
    }

    @Override
    public Set<Statement> toStatements() {
        if (mStatements == null) {
            final ShaclWriter writer = new ShaclWriter();
            writer.writeShape(shape);
            // Set ensures we don't add duplicates
            mStatements = writer.getGraph().graph();
        }
        // Every call returns the same cached set instance, so all callers and copies see one
        // shared set.
        return mStatements;
    }
}
