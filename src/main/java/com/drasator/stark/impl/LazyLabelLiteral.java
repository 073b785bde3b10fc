/*
 * Base for value-holding literals: subclasses supply computeLabel, and label() caches its result
 * in the inherited label field when no label was given. hashCode always rehashes the canonical
 * label.
 */
package com.drasator.stark.impl;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A literal built from a value, whose label is computed from the value when first asked for; a literal
 * built from a label keeps that label.
 */
public abstract class LazyLabelLiteral extends AbstractLiteral {

    protected LazyLabelLiteral(final @Nonnull String theLabel) {
        super(theLabel);
    }

    protected LazyLabelLiteral() {
    }

    /**
     * The canonical label of the value of the literal.
     */
    protected abstract String computeLabel();

    @Nonnull
    @Override
    public String label() {
        // A null field means the literal was built from a value; once filled, later calls return
        // the same string without recomputing.
        if (mLabel == null) {
            mLabel = computeLabel();
        }
        return mLabel;
    }

    /**
     * The hash of the canonical label, so that literals equal by value hash alike whatever their labels,
     * and like other literals with the canonical label.
     */
    @Override
    public int hashCode() {
        return Objects.hash(computeLabel(), datatype(), datatypeIRI());
    }
}
