/*
 * Converts plan query terms into Blackout terms for clausification. Each variable is numbered in
 * the order it is first seen, and repeated lookups of the same variable return the same term.
 * getVars and getBlackoutVars are parallel lists, so index i pairs a query variable with its
 * Blackout variable. Constants are mapped by the variable type recorded for them in the type map,
 * and blank nodes become anonymous individuals regardless of type.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.plan.QueryTerm;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

final class BlackoutTermTranslator {

    /**
     * Supplied by the caller and only read here; getConstant looks up each constant's type in it.
     */
    private final Map<QueryTerm, TypeOracle.VariableType> mTermTypes;

    /**
     * Starts at 0 and grows by one per new variable, so Blackout variable indexes are dense and
     * follow first-seen order.
     */
    private int mNextVariableIndex;

    private final Map<QueryTerm, Term> mVarsMap;

    private final List<QueryTerm> mVars;

    private final List<Term> mBlackoutVars;

    BlackoutTermTranslator(final Map<QueryTerm, TypeOracle.VariableType> theTermTypes) {
        mTermTypes = theTermTypes;
        mVarsMap = Maps.newHashMap();
        mVars = Lists.newArrayList();
        mBlackoutVars = Lists.newArrayList();
    }

    public List<Term> getBlackoutVars() {
        return mBlackoutVars;
    }

    public List<QueryTerm> getVars() {
        return mVars;
    }

    /**
     * Constants are translated on each call; variables are memoized by getNextVariable.
     */
    Term getTerm(final QueryTerm theTerm) {
        return theTerm.isConstant()
                    ? getConstant(theTerm)
                    : getNextVariable(theTerm);
    }

    Term getConstant(final QueryTerm theVariable) {
        Preconditions.checkArgument(theVariable.isConstant());
        final Value aValue = theVariable.getValue().value();
        final String theVariableValue = Value.lex(aValue);
        // Blank nodes are checked before the type lookup, so their recorded type is never
        // consulted.
        if (aValue instanceof BNode) {
            return TermFactory.constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);
        }

        switch (mTermTypes.get(theVariable)) {
            case INDIVIDUAL_OR_LITERAL:
            case LITERAL:
                // A language literal keeps its tag, an xsd:string literal becomes a plain literal,
                // and any other datatype is passed as a URI. For example, "5" typed xsd:int gives
                // literal("5", xsd:int URI). A datatype that is not a valid java.net.URI falls
                // back to a plain literal.
                try {
                    final Literal aLit = (Literal) aValue;
                    final IRI theDatatype = aLit.datatypeIRI();
                    if (Literal.isLanguageLiteral(aLit)) {
                        return TermFactory.literal(aLit.label(), aLit.lang().get());
                    }
                    else if (theDatatype.equals(XSD.STRING)) {
                        return TermFactory.literal(aLit.label());
                    }
                    else {
                        try {
                            return TermFactory.literal(aLit.label(), new URI(theDatatype.toString()));
                        } catch (URISyntaxException e) {
                            return TermFactory.literal(aLit.label());
                        }
                    }
                }
                catch(Exception e) {
                    // the value is not actually a literal, treat it as an individual
                    return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
                }

            case ANONYMOUS_INDIVIDUAL:
                return TermFactory.constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);

            case INDIVIDUAL:
                return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);

            case CLASS:
                return TermFactory.constant(theVariableValue, TermType.CLASS_CONSTANT);

            case PROPERTY:
                return TermFactory.constant(theVariableValue, TermType.PROPERTY_CONSTANT);

            case DATATYPE:
                return TermFactory.constant(theVariableValue, TermType.DATATYPE_CONSTANT);

            // Every type that relates classes, properties or individuals to one another maps to
            // the single META_PROPERTY term type.
            case CLASS_TO_CLASS:
            case PROPERTY_TO_PROPERTY:
            case PROPERTY_METACLASS:
            case CLASS_METACLASS:
            case IS_A:
            case INDIVIDUAL_TO_CLASS:
            case PROPERTY_TO_CLASS_OR_DATATYPE:
            case PROPERTY_TO_CLASS:
                return TermFactory.constant(theVariableValue, TermType.META_PROPERTY);

            default:
                throw new IllegalStateException("Invalid type for " + theVariable);
        }
    }

    /**
     * For example, translating ?x, ?y and then ?x again returns variables 0, 1 and then 0. Only
     * the first sighting appends to the two parallel lists.
     */
    Term getNextVariable(final QueryTerm theVariable) {
        Preconditions.checkArgument(theVariable.isVariable());
        Term result = mVarsMap.get(theVariable);
        if (result==null) {
            result = TermFactory.variable(mNextVariableIndex++);
            mVarsMap.put(theVariable, result);
            mBlackoutVars.add(result);
            mVars.add(theVariable);
        }
        return result;
    }
}
