package com.selrobex.drasator.plan.cache;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;
import java.util.function.UnaryOperator;

import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Constants can be either URIs, prefixed URIs or literals.
 * Map constants that can be safely replaced without
 * completely changing an algebraic expression into a
 * unique constant that will specify that
 * mapping.
 */
class CanonicalConstantMap implements UnaryOperator<Constant> {
    /**
     * Maps each original constant onto its canonical replacement, so that every occurrence of a particular
     * constant in the query is mapped onto the same canonical constant.
     * <p>
     * The inverse view is used to restore the original constants.
     */
    private final BiMap<Constant, Constant> mOrig2canVarMap;

    /**
     * Counter used to generate the ids of new canonical constants.
     */
    private int mCanonicalCounter;

    /**
     * These IRIs are returned unchanged by canonicalURI, so queries that differ in them never
     * share a canonical form.
     */
    private static final Set<IRI> SPECIAL_PREDICATES = ImmutableSet.of(RDF.TYPE, Contexts.LOCAL, Contexts.DEFAULT,
            Contexts.NAMED, Contexts.ALL, Contexts.VIRTUAL);

    CanonicalConstantMap() {
        mOrig2canVarMap = HashBiMap.create();
        mCanonicalCounter = 0;
    }

    /**
     * Checks if theTerm has a URI constant in an algebraic expression and if so, rename that
     * URI to a canonical name, like
     * <p>
     *    tag:drasator:api:ID
     * </p>
     *
     * @param theTerm                   The constant that represents a URI.
     * @return                          A URI-containing constant.
     */
    private static Constant canonicalURI(final Constant theTerm, final int theCanonicalCounter) {
        Value constant = theTerm.getValue().value();
        // The counter has already been incremented by the caller even when the term is kept. For
        // example, a special IRI seen at counter 3 makes the next canonical IRI end in 4.
        if (constant instanceof IRI && (SPECIAL_PREDICATES.contains(constant) ||
                Values.isVirtual((IRI) constant))) {
            // do not optimize special predicates
            return theTerm;
        }
        // The counter makes each generated IRI distinct, which keeps the BiMap inverse one-to-one.
        return Expressions.constant(Values.iri("tag:drasator:api:" + theCanonicalCounter));
    }

    /**
     * Checks if theTerm has a literal constant in an algebraic expression and if so, replace that
     * literal with an id. Ids are unique for each literal within a query plan.
     *
     * @param theCanonicalCounter the replacement id
     * @return a literal-containing constant.
     */
    private static Constant canonicalLiteral(final int theCanonicalCounter) {
        // For example, counter 5 yields the literal 5.
        return Expressions.constant(Values.literal(theCanonicalCounter));
    }

    /**
     * Default implementation of {@link UnaryOperator#apply(Object)} which takes a constant and maps
     * it to a canonical constant, recording the mapping.
     *
     * @param theToBeReplaced The constant to replace
     * @return the canonical constant
     */
    @Override
    public Constant apply(final Constant theToBeReplaced) {
        // Have we already seen this value?
        Constant aCanonical = mOrig2canVarMap.get(theToBeReplaced);

        // A constant seen before always gets the same canonical constant, so repeated constants in
        // one query stay equal after canonicalization.
        if (aCanonical != null) {
            return aCanonical;
        }

        // Apply the renaming with a new id
        if (theToBeReplaced.getValue() instanceof Literal) {
            aCanonical = canonicalLiteral(mCanonicalCounter++);
        }
        else {
            aCanonical = canonicalURI(theToBeReplaced, mCanonicalCounter++);
        }

        // Save it. Never replace theToBeReplaced with anything else once this is set
        mOrig2canVarMap.put(theToBeReplaced, aCanonical);

        return aCanonical;
    }

    /**
     * @return an operator that replaces already mapped constants with their canonical ones, leaving others unchanged
     */
    UnaryOperator<Constant> getCanonicalizer() {
        // This lookup only reads the map: constants never recorded by apply pass through unchanged
        // and no new ids are assigned.
        return Functional.wrapPartialWithIdentity(mOrig2canVarMap::get);
    }

    /**
     * @return the inverse of {@link #getCanonicalizer()}, which maps canonical values back to their originals
     */
    UnaryOperator<Constant> getDecanonicalizer() {
        // Canonical constants not found in the inverse view, such as ones from another query's
        // numbering, are left as they are.
        return Functional.wrapPartialWithIdentity(mOrig2canVarMap.inverse()::get);
    }
}
